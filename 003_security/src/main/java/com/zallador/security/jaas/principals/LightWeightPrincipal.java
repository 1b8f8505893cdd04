package com.zallador.security.jaas.principals;

import com.zallador.security.jaas.interfaces.SagPrincipal;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Lightweight principal with a configurable type and properties.
 */
public class LightWeightPrincipal implements SagPrincipal, Serializable {
	
   private static final long serialVersionUID = -8811082340668982482L;

    /** The name of the principal. */
	private String name = null;
	
   /** The domain name of the principal, may be null. */
	private String domain = null;
	private String type = null;
	
   /** The principal properties. */
	protected Properties properties = null;


	
	
	/**
	 * A null argument is replaced by an empty set, so the constructor never leaves properties
	 * null.
	 */
	public LightWeightPrincipal(String aType, Properties props) {
		type = aType;
		if( props != null) properties = props; 
		else properties = new Properties();
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getName()
	 */
   
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the user. The name may contain both the domain name and the user name. The fullname will be
	 * decomposed in this case into domain and login name.
	 *
	 * @param aName The new name value
	 */
	public void setName(String aName) {
		if (aName == null) {
			return;
		}
		// Only the first backslash splits, with no "\," escape handling. "a\b\c" gives domain "a"
		// and name "b\c". A later name without a backslash keeps the earlier domain.
		final int theInd = aName.indexOf('\\');
		if (theInd >= 0) {
			name = aName.substring(theInd + 1);
			domain = aName.substring(0, theInd);
		}
		else {
			name = aName;
		}
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getDomain()
	 */
   
	public String getDomain() {
		return domain;
	}

	/**
	 * Sets the domain attribute of the LightWeightPrincipal object
	 *
	 * @param aDomain The new domain value
	 */
	public void setDomain(String aDomain) {
		domain = aDomain;
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getQualifiedName()
	 */
	
	public String getQualifiedName() {
		StringBuffer theBuf = new StringBuffer();
		if (getDomain() != null) {
			theBuf.append(getDomain()).append('\\');
		}

		if (getName() != null) {
			theBuf.append(getName());
		}
		return theBuf.toString();
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getPropertyAttribute(java.lang.String)
	 */
	
	public String getPropertyAttribute(String aKey) {
		return properties.getProperty(aKey);
	}
	
	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getPropertyKeys()
	 */	
	
	public Enumeration getPropertyKeys() {
		return properties.propertyNames();
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getType()
	 */
	
	public String getType() {
		return type;
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		boolean isOK = true;
		if (object == null) {
			isOK = false;
		}
		if (isOK && !(object instanceof LightWeightPrincipal)) {
			isOK = false;
		}
		LightWeightPrincipal that = isOK ? (LightWeightPrincipal) object : null;
		if (isOK && !getType().equals(that.getType())) {
			isOK = false;
		}
		if (isOK && !getClass().equals(that.getClass())) {
			isOK = false;
		}
		if (isOK && !(getName() == null ? that.getName() == null : getName().equals(that.getName()))) {
			isOK = false;
		}
		if (isOK && !(getDomain() == null ? that.getDomain() == null : getDomain().equals(that.getDomain()))) {
			isOK = false;
		}
		return isOK;
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#hashCode()
	 */
	public int hashCode() {
		return getName() == null ? 0 : getName().hashCode();
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#toString()
	 */
	public String toString() {
		StringBuffer theBuf = new StringBuffer(64);
		theBuf.append("Principal name: ");
		theBuf.append(getQualifiedName()).append('\n');
		theBuf.append("Principal type: ");
		theBuf.append(getType()).append('\n');
		if (properties != null) {
			theBuf.append("Properties: ");
			theBuf.append(properties.toString()).append('\n');
		}
		return theBuf.toString();
	}
}
