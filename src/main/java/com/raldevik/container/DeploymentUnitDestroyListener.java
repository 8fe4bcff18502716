package com.raldevik.container;

/**
 * Listen for destruction of a DeploymentUnit.  This is registered with a
 * DeploymentUnit.
 */
public interface DeploymentUnitDestroyListener
{
	/**
	 * A container is terminating the deployment.
	 */
		void destroy(DeploymentUnit pDeploymentUnit);
}
