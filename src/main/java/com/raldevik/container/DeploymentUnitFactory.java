package com.raldevik.container;

import com.raldevik.container.impl.TestDeploymentUnitFactory;
import com.raldevik.util.text.TextManager;

import java.net.URISyntaxException;

/**
 * Holds one process-wide factory registered by the hosting container; inContainer() reports
 * whether a non-null factory has been set.
 */
public abstract class DeploymentUnitFactory
{
	protected DeploymentUnit m_unit;

	/**
	 * Static and unsynchronized: the last setFactory call wins, and setting null makes
	 * inContainer() false again.
	 */
	protected static DeploymentUnitFactory m_factory;

	/**
	 * Intended creationExceptions be set by subclasses so one is thrown
	 * by getInstance.
	 */
	protected RuntimeException creationException;
	
	private static TextManager errors = Package.errors;
	
	protected DeploymentUnitFactory()
	{
	}
	
	public static boolean inContainer()
	{
		return m_factory != null;
	}
	
	/**
	 * Get the registered factory; throws if no container has registered one.
	 */
	public static DeploymentUnitFactory getFactory()
	{
		if (m_factory == null)
		{
			throw new DeploymentRuntimeException("no container");
		}
		
		return m_factory;
	}
	
	protected static void setFactory(DeploymentUnitFactory factory)
	{
		m_factory = factory;
	}
	
	public DeploymentUnit getInstance()
	{
		// A recorded creation failure takes precedence over the unit, so every call throws the
		// same exception instead of returning m_unit.
		if (creationException != null)
		{
			throw creationException;
		}
		
		return m_unit;
	}
	
	/**
	 * Creates a deployment unit for use outside a container.
	 *
	 * @see com.raldevik.container.impl.TestDeploymentUnitFactory#createInstance()
	 */
	public static DeploymentUnit createDefaultDeploymentUnit()
	{
		try
		{
			// The checked URISyntaxException is wrapped so callers need not declare it.
			return TestDeploymentUnitFactory.createInstance();
		}
		catch (URISyntaxException e)
		{
			throw new DeploymentRuntimeException(
				errors.getText(
					"deploy-Runtime-Exception",
					new Object[]{e.toString()}),
				e);
		}
	}
	
}
