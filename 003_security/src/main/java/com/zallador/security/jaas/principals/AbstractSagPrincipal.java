package com.zallador.security.jaas.principals;

import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * Base class with the commmon functionality for most of the principals.
 */
public abstract class AbstractSagPrincipal implements SagPrincipal, Serializable {
	private static final long serialVersionUID = -9193920526895515193L;
// An escaped comma; a backslash starting it is not treated as the domain separator
	private String COMMA_ESCAPE_CHARACTER = "\\,";

	/** The name of the principal. */
	private String name = null;

	/** The domain name of the principal, may be null. */
	private String domain = null;

	/** The principal properties. */
	protected Properties properties = new Properties();
	
	/**
    * The logger.
    */
	private static Logger logger = LogMgr.getInstance().getLogger(AbstractSagPrincipal.class);
	
	public String getName() {
		return name;
	}

	/**
	 * Sets the name of the user. The name may contain both the domain name and the user name. The fullname will be
	 * decomposed in this case into domain and login name. May be called only once
	 *
	 * @param aName The new name value
	 */
	public void setName(String aName) {
		// The name may be set only once, and even a null argument throws after that. A null
		// argument on a first call leaves the name unset, so a later call can still set it.
		if (name != null) {
			logger.error("SINLME0119",name,aName);
			throw new IllegalArgumentException("Name cannot be overwritten:" + name + ", new attempted name: " + aName);
		}

		if (aName == null) {
			return;
		}
		int theInd = aName.indexOf('\\');
		if (-1 == theInd) {
			name = aName;
			return;
		}
		int escapeInd = aName.indexOf(COMMA_ESCAPE_CHARACTER);
		String newName = aName;
		boolean correctInd = (((-1 == escapeInd) || (theInd != escapeInd)) ? true : false);
		
		// Each pass drops text up to the escaped backslash. For "a\,b\c" the first backslash is
		// the escape at index 1, so the search continues in ",b\c" and finds the separator before
		// "c". If no backslash remains, the whole argument becomes the name: "a\,b" has no domain.
		while (!correctInd) {
			
			newName = newName.substring(theInd +1);
			theInd = newName.indexOf('\\');
			escapeInd = newName.indexOf(COMMA_ESCAPE_CHARACTER);
			correctInd = (((-1 == escapeInd) || (theInd != escapeInd)) ? true : false);
		}
		
			if (theInd >= 0) {			
				name = newName.substring(theInd + 1);
				// The name is a suffix of aName, so lastIndexOf finds it at the end, and the -1
				// drops the separator. For "a\,b\c" this gives domain "a\,b".
				domain = aName.substring(0, aName.lastIndexOf(name) - 1);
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
	 * Sets the domain attribute of the AbstractSagPrincipal object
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
		// Gives "domain\name", just the name without a domain, or an empty string when both are
		// null.
		StringBuffer theBuf = new StringBuffer();
		String domain = getDomain();
		if (domain != null) {
			theBuf.append(domain).append('\\');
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
		// properties can be null only after setProperties(null).
		if (properties != null) {
			return properties.propertyNames();
		}
		else {
			return null;
		}
	}

	/**
	 * @param properties the new properties
	 */
	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	/**
	 * Sets the property attribute of the AbstractSagPrincipal object
	 *
	 * @param aKey   The new property key
	 * @param aValue The new property value
	 */
	public void setProperty(String aKey, String aValue) {
		properties.setProperty(aKey, aValue);
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#getType()
	 */
	
	public abstract String getType();

	/**
	 * Returns the boolean value if the properties are writable. Default implementation always returns false.
	 *
	 * @return true if the properties are writable, false otherwise
	 */
	public boolean isPropertyWritable() {
		return false;
	}

	/**
	 * This method can be used to persist the principal properties. Default implementation always throws an
	 * UnsupportedOperationException.
	 *
	 * @throws SagGeneralSecurityException if the handler is not initialized, or an error occurred
	 */
	public void writeProperties() throws SagGeneralSecurityException {
		throw new UnsupportedOperationException();
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#equals(java.lang.Object)
	 */
	public boolean equals(Object object) {
		// Principals are equal when class, type and qualified name match. Properties are ignored,
		// which keeps this consistent with hashCode.
		boolean isOK = true;
		if (object == null) {
			isOK = false;
		}
		if (isOK && !(object instanceof AbstractSagPrincipal)) {
			isOK = false;
		}
		AbstractSagPrincipal that = null;
		try {
			that = (AbstractSagPrincipal) object;
		}
		catch (ClassCastException exc) {
			isOK = false;
		}
		if (isOK && !getType().equals(that.getType())) {
			isOK = false;
		}
		if (isOK && !getClass().equals(that.getClass())) {
			isOK = false;
		}
		if (getQualifiedName() != null && isOK && !getQualifiedName().equals(that.getQualifiedName())) {
			isOK = false;
		}
		return isOK;
	}

	/* (non-Javadoc)
	 * @see
com.zallador.security.jaas.interfaces.SagPrincipal#hashCode()
	 */
	public int hashCode() {
		return getQualifiedName().hashCode();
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
			theBuf.append('{');
			Set keys = properties.keySet();
			Iterator iter = keys.iterator();

			while(iter.hasNext()) {
				String setElement = (String)iter.next();
				// The value of a "credhandle" key, in any case, is never printed.
				if ((setElement).equalsIgnoreCase("credhandle")) {
					theBuf.append("(Password: present, but not shown)").append("; ");
				}
				else {
					theBuf.append(setElement).append('=');
					theBuf.append(properties.getProperty(setElement)).append("; ");
				}
			}
			theBuf.append('}');
			theBuf.append('\n');
		}
		return theBuf.toString();
	}
}
