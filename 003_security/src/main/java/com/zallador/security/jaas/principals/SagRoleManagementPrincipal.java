package com.zallador.security.jaas.principals;

import com.zallador.security.jaas.interfaces.IRoleManager;

/**
 * A principal carrying a role manager.
 * <p>
 * <p>
 * <p>
 * <dl>
 *   <dt><b>Property Key</b></dt>
 *   <dd> <b>Property Value and Meaning</b> </dd>
 *   <dt>none.</dt>
 *   <dd> this property is not used.</dd>
 * </dl>
 * <p>
 * <p>
 * <p>
 * <hr>
 * <p>
 *
 * @deprecated
 */
@Deprecated
public class SagRoleManagementPrincipal extends AbstractSagPrincipal {

	private static final long serialVersionUID = -7498939104484660939L;

	/** The role manager associated to the principal. */
	private transient IRoleManager roleManager = null;


	/**
	 * Creates a new principal with the specified role manager.
	 *
	 * @param aManager The role manager
	 */
	public SagRoleManagementPrincipal(IRoleManager aManager) {
		// The field is transient, so after deserialization getRoleManager returns null. It is also
		// not part of equals or hashCode.
		roleManager = aManager;
	}


	/*
	 * (non-Javadoc)
	 * @see com.zallador.security.jaas.principals.AbstractSagPrincipal#getType()
	 */
	public String getType() {
		return "ROLE_MANAGEMENT_TYPE";
	}

	/**
	 * Returns the role manager.
	 *
	 * @return the role manager
	 */
	public IRoleManager getRoleManager() {
		return roleManager;
	}
}
