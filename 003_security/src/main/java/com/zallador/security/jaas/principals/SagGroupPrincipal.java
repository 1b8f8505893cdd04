package com.zallador.security.jaas.principals;

/**
 * A Group principal represents a set of users who are all members of a specific group.
 * <p>
 * <p>
 * <dl>
 *   <dt><b>Property Key</b></dt>
 *   <dd> <b>Property Value and Meaning</b> </dd>
 *   <dt>none.</dt>
 *   <dd> No predefined properties.</dd>
 * </dl>
 * <p>
 * <hr>
 * <p>
 *
 */
public class SagGroupPrincipal extends AbstractSagPrincipal {

	private static final long serialVersionUID = -2530990564009594245L;

   /*
    * (non-Javadoc)
    * @see com.zallador.security.jaas.principals.AbstractSagPrincipal#getType()
    */
	public String getType() {
		// equals compares this type, so a group and a role with the same qualified name are never
		// equal.
		return "GROUP_TYPE";
	}

}
