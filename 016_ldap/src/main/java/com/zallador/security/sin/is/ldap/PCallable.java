/*
 * Abstract callback that takes one untyped argument and returns a Boolean.
 */
package com.zallador.security.sin.is.ldap;

public abstract class PCallable {
	public abstract Boolean call(Object data);
}
