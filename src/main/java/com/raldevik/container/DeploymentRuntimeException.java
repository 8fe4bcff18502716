package com.raldevik.container;

import com.raldevik.util.RuntimeExceptionWithCause;

/**
 * This exception is thrown when a deployment fails with an unexpected
 * exception.
 */
public class DeploymentRuntimeException extends RuntimeExceptionWithCause
{
	public DeploymentRuntimeException()
	{
	}

	public DeploymentRuntimeException(String msg)
	{
		super(msg);
	}

	/**
	 * Carries the triggering exception as the cause, as createDefaultDeploymentUnit does for a
	 * URISyntaxException.
	 */
	public DeploymentRuntimeException(String msg, Throwable theCause)
	{
		super(msg, theCause);
	}
}
