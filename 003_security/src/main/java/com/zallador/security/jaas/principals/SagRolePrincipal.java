package com.zallador.security.jaas.principals;

/**
 * A Role principal represents a role.
 * <p>
 * <p>
 * <p>
 * <dl>
 *   <dt><b>Property Key</b></dt>
 *   <dd> <b>Property Value and Meaning</b> </dd>
 *   <dt>none</dt>
 *   <dd> No predefined properties.</dd>
 * </dl>
 * <p>
 * <hr>
 * <p>
 *
 */
public class SagRolePrincipal extends AbstractSagPrincipal {

	private static final long serialVersionUID = -4033789856285686334L;

   /*
    * (non-Javadoc)
    * @see com.zallador.security.jaas.principals.AbstractSagPrincipal#getType()
    */
	public String getType() {
		// equals compares this type string, so a role never equals another principal type with the
		// same name.
		return "ROLE_TYPE";
	}

}
