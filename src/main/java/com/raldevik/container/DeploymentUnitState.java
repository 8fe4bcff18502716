package com.raldevik.container;

/**
 * A set of fixed instances with a private constructor, so states are compared by identity with ==.
 */
public class DeploymentUnitState
{
	private final String name;

	private static int nextOrdinal = 0;

	/**
	 * Ordinals follow declaration order, UNINITIALIZED 0 through DESTROYED 4; reordering the
	 * constants changes compareTo.
	 */
	private final int ordinal = DeploymentUnitState.nextOrdinal++;
		
	private DeploymentUnitState(final String name)
	{
		this.name = name;
	}

	public String toString()
	{
			return name;
	}
			
	/**
	 * Not declared through Comparable; passing anything but a DeploymentUnitState throws
	 * ClassCastException.
	 */
	public int compareTo(Object o)
	{
			return ordinal - ((DeploymentUnitState) o).ordinal;
	}
		
	public static final DeploymentUnitState UNINITIALIZED = new DeploymentUnitState("UNINITIALIZED");
	// One of the viewObjects have been registered.					
	public static final DeploymentUnitState INITED = new DeploymentUnitState("INITED");
        // viewObjectDestroy has been called, and the app might become suspended.
	public static final DeploymentUnitState PAUSED = new DeploymentUnitState("PAUSED");
	// A view object was initialized again after the app was paused.
	public static final DeploymentUnitState RESUMED = new DeploymentUnitState("RESUMED");
	// destroy called on all callbacks.
	public static final DeploymentUnitState DESTROYED = new DeploymentUnitState("DESTROYED");
}
