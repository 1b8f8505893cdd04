package com.zallador.security.jaas.login;

import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.util.SINUtils;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This is class that holds all the credential information necessary to do a login using this login module.
 */
public class SagCredentials implements Serializable {
   /**
    * Fixed serial version. Changing it makes instances serialized earlier unreadable.
    */
   private static final long serialVersionUID = -2335303566410430144L;

   /**
    * Backslash followed by a comma. A backslash that starts this sequence belongs to the name and
    * does not separate the domain.
    */
   private String COMMA_ESCAPE_CHARACTER = "\\,";

   public static final String HASHED = "hashed";
   public static final String NONCE = "nonce";
   public static final String CREATEDTIME = "createdTime";

   private String userName = null;
   private String domainName = null;
   private char[] password = null;
   private byte[] iafToken = null;
   private byte[] samlArtifact = null;
   private byte[] siteMinder = null;
   private Map<String, Object> headerFields = null;
   
   // These properties cannot be serialized.
   private transient X509Certificate[] x509CertChain = null;
   /**
    * Like the field above, these read as null after deserialization. Of the four, only the
    * certificate chain is copied by getPublicCredentials() in the login module.
    */
   private transient Object servletRequest = null;
   private transient Object samlAssertion = null;
   private transient String delegationToken = null;

   /***
    * The extendedProperties map contains all information that was stored using SagCredential.setExtendedProperty().
    * */
   private Map<String, Object> extendedProperties = new ConcurrentHashMap<String, Object>();

   /**
    * Returns user name.
    *
    * @return user name.
    */
   public String getUserName() {
      return userName;
   }

   /**
    * Sets user name.
    *
    * @param theUserName or null value.
    */
   public void setUserName(String theUserName) {
      // A null name is ignored and keeps the previous user name.
      if (theUserName == null) {
         return;
      }

      // need to handle escaped names like <domain>\<escapedUserName>\<userName>
      int theInd = theUserName.indexOf('\\');
      // Without a backslash the domain is left as it was, not cleared.
      if (-1 == theInd) {
         this.userName = theUserName;
         return;
      }
      int escapeInd = theUserName.indexOf(COMMA_ESCAPE_CHARACTER);
      boolean correctInd;
      if ((-1 == escapeInd) || (theInd != escapeInd)) {
         correctInd = true;
      } else {
         correctInd = false;
      }
      String newName = theUserName;
      // Skips backslashes that start an escaped comma. Example: "a\,b\c" gives user "c" and domain
      // "a\,b".
      while (!correctInd) {
         newName = newName.substring(theInd + 1);
         theInd = newName.indexOf('\\');
         escapeInd = newName.indexOf(COMMA_ESCAPE_CHARACTER);
         if ((-1 == escapeInd) || (theInd != escapeInd)) {
            correctInd = true;
         } else {
            correctInd = false;
         }
      }

      // No real separator was found. Example: "x\,y" is kept whole as the user name, and the
      // domain is unchanged.
      if (theInd >= 0) {
         this.userName = newName.substring(theInd + 1);
         // Example: "DOM\alice" gives user "alice" and domain "DOM", the text before the last
         // occurrence of the user name minus the separator.
         domainName = theUserName.substring(0, theUserName.lastIndexOf(this.userName) - 1);
      } else {
         this.userName = theUserName;
      }
   }

   /**
    * returns the domain of the user in LDAP. Will be null if no domain was specifies.
    *
    * @return The Domain of the user in LDAP
    */
   public String getDomainName() {
      return domainName;
   }

   /**
    * sets the domain of the user in LDAP
    *
    * @param domainName
    */
   public void setDomainName(String domainName) {
      this.domainName = domainName;
   }

   /**
    * Returns user name with optional domain as a single string.
    *
    * @return empty string when both domain and user are not assigned.
    */
   public String getQualifiedName() {
      // Inverse of setUserName: domain "DOM" and user "alice" give "DOM\alice". Returns an empty
      // string when both are null.
      StringBuffer theBuf = new StringBuffer();

      if (getDomainName() != null) {
         theBuf.append(getDomainName()).append(SagPrincipal.DOMAIN_SEPARATOR);
      }
      if (getUserName() != null) {
         theBuf.append(getUserName());
      }

      return theBuf.toString();
   }

   /**
    * Returns password or null if none was specified.
    *
    * @return null when password was not assigned.
    */
   public char[] getPassword() {
      return SINUtils.clone(password);
   }

   /**
    * Sets password.
    *
    * @param thePassword char array containing password.
    */
   public void setPassword(char[] thePassword) {
      this.password = SINUtils.clone(thePassword);
   }

   /**
    * Returns IAF token or null if none was specified.
    *
    * @return null when IAF token was not assigned.
    */
   public byte[] getIafToken() {
      return SINUtils.clone(iafToken);
   }

   /**
    * Sets IAF token.
    *
    * @param theIAFToken byte array containing the IAF token.
    */
   public void setIafToken(byte[] theIAFToken) {
      this.iafToken = SINUtils.clone(theIAFToken);
   }

   /**
    * Returns Saml Artifact or null if none was specified.
    *
    * @return null when Saml Artifact was not assigned.
    */
   public byte[] getSamlArtifact() {
      return SINUtils.clone(samlArtifact);
   }

   /**
    * Sets Saml Artifact.
    *
    * @param theSamlArtifact byte array containing the SAML artifact.
    */
   public void setSamlArtifact(byte[] theSamlArtifact) {
      this.samlArtifact = SINUtils.clone(theSamlArtifact);
   }

   /**
    * Returns SiteMinder or null if none was specified.
    *
    * @return null when SiteMinder was not assigned.
    */
   public byte[] getSiteMinder() {
      return SINUtils.clone(siteMinder);
   }

   /**
    * Sets SiteMinder.
    *
    * @param theSiteMinder byte array containing the SiteMinder data.
    */
   public void setSiteMinder(byte[] theSiteMinder) {
      this.siteMinder = SINUtils.clone(theSiteMinder);
   }

   /**
    * Returns SAML assertion or null if none was specified.
    *
    * @return null if none was assigned.
    */
   public Object getSamlAssertion() {
      return samlAssertion;
   }

   /**
    * Sets SAML assertion.
    *
    * @param thSamlAssertion SAML assertion object.
    */
   public void setSamlAssertion(Object thSamlAssertion) {
      this.samlAssertion = thSamlAssertion;
   }

   /**
    * Returns certificate chain or null if none was specified.
    *
    * @return null if certificate chain was not assigned.
    */
   public X509Certificate[] getX509CertChain() {
      // Returned and stored as the same array reference, unlike the byte and char fields, which
      // pass through SINUtils.clone.
      return x509CertChain;
   }

   /**
    * Sets X509 certificate chain.
    *
    * @param theX509CertChain array of certificates.
    */
   public void setX509CertChain(X509Certificate[] theX509CertChain) {
      this.x509CertChain = theX509CertChain;
   }

   /**
    * Returns servlet request or null if none was specified.
    *
    * @return servlet request object or null.
    */
   public Object getServletRequest() {
      return servletRequest;
   }

   /**
    * Sets servlet request to use for authentication.
    *
    * @param theServletRequest servlet request to use for authentication.
    */
   public void setServletRequest(Object theServletRequest) {
      this.servletRequest = theServletRequest;
   }

   /**
    * Returns all HTTP header items for the servlet request obtained in <code>getServletRequest()</code>.
    *
    * @return null when no header values was retrieved from the servlet request.
    */
   public Map<String, Object> getHeaderFields() {
      return headerFields;
   }

   /**
    * Sets all extracted HTTP header fields of the servlet request.
    *
    * @param theHeaderFields header field names and their corresponding values from HTPP request.
    */
   public void setHeaderFields(Map<String, Object> theHeaderFields) {
      this.headerFields = theHeaderFields;
   }

   /**
    * Returns delegation token or null when not set.
    *
    * @return delegation token.
    */
   public String getDelegationToken() {
      return delegationToken;
   }

   /**
    * Sets a delegation token to use for authentication.
    *
    * @param theDelegationToken delegation token to use.
    */
   public void setDelegationToken(String theDelegationToken) {
      this.delegationToken = theDelegationToken;
   }

   /**
    * Returns the keys of all extended properties.
    *
    * @return set of specified extended properties
    */
   public Set<String> getExtendedPropertyKeys() {
      // Live view of the concurrent map, so removing a key from it removes the property. Iteration
      // does not fail on concurrent changes.
      return extendedProperties.keySet();
   }

   /**
    * Returns extended property for the specified key.
    *
    * @param theKey
    * @return null if none exists.
    */
   public Object getExtendedProperty(String theKey) {
      // A null key throws NullPointerException from ConcurrentHashMap.
      return extendedProperties.get(theKey);
   }

   /**
    * Allows to store any additional user credential information that can be then used by custom login module.
    *
    * @param theKey
    * @param theValue
    */
   public void setExtendedProperty(String theKey, Object theValue) {
      // ConcurrentHashMap rejects null keys and values with NullPointerException, so a property
      // cannot be set to null. Use removeExtendedProperty instead.
      extendedProperties.put(theKey, theValue);
   }

   /**
    * Checks if this credentials instance defines specified property
    *
    * @param theKey
    * @return true if property is present
    */
   public boolean hasExtendedProperty(String theKey) {
      return extendedProperties.containsKey(theKey);
   }

   /**
    * Removes the extended property with the specified key.
    *
    * @param theKey
    */
   public void removeExtendedProperty(String theKey) {
      extendedProperties.remove(theKey);
   }

   @Override
   public String toString() {
      // This text is what the login module's debug logs print. Password, IAF token and delegation
      // token are only marked present. User, domain, first certificate subject and every extended
      // property value appear in full.
      StringBuilder theSB = new StringBuilder();
      if (getUserName() != null) {
         theSB.append("UserName: ").append(getUserName()).append(';');
      }
      if (getDomainName() != null) {
         theSB.append("DomainName: ").append(getDomainName()).append(';');
      }
      if (getPassword() != null) {
         theSB.append("Password: present, but not shown").append(';');
      }
      if (getX509CertChain() != null) {
         theSB.append("X509CertChain DName first cert: ").append(getX509CertChain()[0].getSubjectDN().getName())
               .append(';');
      }
      if (getIafToken() != null) {
         theSB.append("IAFToken: present, but not shown").append(';');
      }
      if (getDelegationToken() != null) {
         theSB.append("DelegationToken: present, but not shown").append(';');
      }
      if (extendedProperties.size() > 0) {
         theSB.append("Extended properties: ").append(extendedProperties.toString()).append(';');
      }

      return theSB.toString();
   }
}
