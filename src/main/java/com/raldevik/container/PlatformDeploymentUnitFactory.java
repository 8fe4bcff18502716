package com.raldevik.container;

import com.raldevik.container.impl.servlet.ServletDeploymentUnitFactory;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

/**
 * Creates the default deployment unit for the platform.
 */
public class PlatformDeploymentUnitFactory
{
	/**
	 * Creates a DeploymentUnit through the ServletDeploymentUnitFactory.
	 */
	public static DeploymentUnit createPlatformDefaultDeploymentUnit(
		ServletContext context)
		throws ServletException
	{
		// The context is registered on the servlet factory before createInstance() is called; a
		// ServletException from either step propagates.
		ServletDeploymentUnitFactory.setContext(context, null);
		return ServletDeploymentUnitFactory.createInstance();
	}
				
	private static boolean _apDoNotTranslate;
}
