package com.raldevik.container;

/**
 * Interface that gets notified when the AP application is destroyed 
 * i.e. when the DeploymentUnit is destroyed.
 */
public interface APApplicationLifecycleEventListener 
{
		/**
		 * This method is called when the AP application is being destroyed.
		 */
		public void applicationDestroyed() throws Exception;
}
