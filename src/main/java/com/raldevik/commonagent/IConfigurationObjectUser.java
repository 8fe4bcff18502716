package com.raldevik.commonagent;

/**
 *  Interface that advertises an object that can both be referred to by name and containing
 *  references to other named objects.
 */

public interface IConfigurationObjectUser extends Cloneable, IConfigurationObject, INamedConfigurationObjectUser {

}
