package com.raldevik.util.soa.utils;

/**
 * Marks the driver that hands the lifecycle of a deployment unit on to its
 * DeploymentUnitLifecycleListeners.
 */
public interface IDeploymentUnitLifecycleListener
{
}
