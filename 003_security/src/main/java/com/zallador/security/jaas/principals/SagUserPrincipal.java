package com.zallador.security.jaas.principals;

import com.zallador.security.jaas.interfaces.IUserRepositoryManager;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

/**
 * <b> User principal. <br>
 * </b> This class represents instances of users. <br>
 * 
 */
public class SagUserPrincipal extends AbstractSagPrincipal {

	/**
	 * Fixed serialVersionUID keeps serialized principals readable across builds; changing it makes
	 * stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = -6915742704631963855L;

	/**
	 * <code>repositoryManager</code> the UserRepositoryManager that created the
	 * principal.
	 */
	private transient IUserRepositoryManager repositoryManager = null;

	/**
	 * <code>isAuthenticated</code> tells if the principal represents an
	 * authenticated user.
	 */
	private boolean isAuthenticated = false;

	/**
	 * Logger
	 */
	private static Logger logger = LogMgr.getInstance().getLogger(SagUserPrincipal.class);

	/**
	 * Returns the principal type.
	 */
	public String getType() {
		// RepositoryManagerUtils.isUserPrincipal compares LightWeightPrincipal types against this
		// exact literal, so the two must stay equal.
		return "USER_TYPE";
	}

	/**
	 * returns the UserRepositoryManager that created the principal.
	 * 
	 * @return <code>IUserRepositoryManager</code>
	 */
	public IUserRepositoryManager getRepositoryManager() {
		return repositoryManager;
	}

	/**
	 * set the UserRepositoryManager that created the principal.
	 * 
	 * @param aManager
	 */
	public void setRepositoryManager(IUserRepositoryManager aManager) {
		// The manager field is transient, so after deserialization this getter returns null until
		// it is set again; the authentication flag is serialized.
		this.repositoryManager = aManager;

		if (logger.isDebugEnabled()) {
			logger.debug("Repository manager set.");
		}
	}

	/**
	 * @param isAuthenticated
	 *            The isAuthenticated to set.
	 */
	public void setAuthenticated(boolean isAuthenticated) {
		this.isAuthenticated = isAuthenticated;

		if (logger.isDebugEnabled()) {
			logger.debug("Authentication flag set to: " + isAuthenticated);
		}
	}

	/**
	 * @return Returns the isAuthenticated.
	 */
	public boolean isAuthenticated() {
		return isAuthenticated;
	}
}
