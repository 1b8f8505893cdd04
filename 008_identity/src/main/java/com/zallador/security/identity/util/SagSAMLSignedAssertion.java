/*
 * Mutable SagSecurityToken implementation. Its setters fill in the user, group and role
 * principals, the validity dates, a type tag and free-form string attributes. Its getters hand
 * back the stored references directly, without copying. It also records a lastValidationTime,
 * which the SagSecurityToken interface does not expose. No method validates its input, and two
 * public type strings are declared alongside the fields.
 */
package com.zallador.security.identity.util;

import com.zallador.security.identity.SagSecurityToken;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SagSAMLSignedAssertion implements SagSecurityToken {
    
    private SagUserPrincipal sagUserPrincipal;
    private SagGroupPrincipal[] sagGroupPrincipals;
    private SagRolePrincipal[] sagRolePrincipals;
    private Date notBefore;
    private Date notAfter;
    //Time of the last validation of this assertion
    private Date lastValidationTime;
    
    
    //Manually maintained collection of any attribute pairs
    private Map<String,String> attributes = new HashMap<String,String>(); 
    
    /**
     * Returned by getType and printed first by toString; it stays null until setType is called.
     */
    private String assertionType;
    
    public static String SAML1_TYPE = "SAG_Signed_SAML1.1_Assertion";
    public static String SAML2_TYPE = "SAG_Signed_SAML2_Assertion";
    
    @Override
    public SagUserPrincipal getSagUserPrincipal() {
        return sagUserPrincipal;
    }
    public void setSagUserPrincipal(SagUserPrincipal sagUserPrincipal) {
        this.sagUserPrincipal = sagUserPrincipal;
    }
    @Override
    public SagGroupPrincipal[] getSagGroupPrincipals() {
        // Returns the stored array itself, so changes the caller makes to it show through this
        // token.
        return sagGroupPrincipals;
    }
    public void setSagGroupPrincipals(SagGroupPrincipal[] sagGroupPrincipals) {
        this.sagGroupPrincipals = sagGroupPrincipals;
    }
    
    @Override
    public Date getNotBefore() {
        return notBefore;
    }
    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }
    @Override
    public Date getNotAfter() {
        return notAfter;
    }
    public void setNotAfter(Date notAfter) {
        this.notAfter = notAfter;
    }
    
    
    /**
     * Builds a semicolon-separated summary and needs a user principal to be set, because
     * getQualifiedName is called on it. With groups A and B the output reads "Type: T; User ID: u;
     * Groups: A, B, ; notBefore: ...", since each group name is followed by ", ". With no groups
     * that segment becomes a bare "; ". Roles and attributes are not printed.
     */
    @Override
    public String toString() {
        
        StringBuilder strB = new StringBuilder();
        
        strB.append("Type: ");
        strB.append(assertionType);
        strB.append("; ");
        
        strB.append("User ID: ");
        strB.append(this.getSagUserPrincipal().getQualifiedName());
        strB.append("; ");
        
        if(sagGroupPrincipals!=null && sagGroupPrincipals.length>0) {
        	strB.append("Groups: ");
        	for(int i=0; i<sagGroupPrincipals.length; i++) {
        		strB.append(sagGroupPrincipals[i].getName());
        		strB.append(", ");
        	}
        }
        	
        strB.append("; ");
        strB.append("notBefore: ");
        strB.append(notBefore);
        strB.append("; ");
        strB.append("notAfter: ");
        strB.append(notAfter);
        strB.append("; ");
        
        return strB.toString();
    }
	@Override
	public String getType() {
		return assertionType;
	}
	
    public void setType(String type) {
		this.assertionType = type;
	}
    public Date getLastValidationTime() {
        return lastValidationTime;
    }
    /**
     * Only stored; nothing in this class reads it back.
     */
    public void setLastValidationTime(Date lastValidationTime) {
        this.lastValidationTime = lastValidationTime;
    }
	@Override
	public SagRolePrincipal[] getSagRolePrincipals() {
		return this.sagRolePrincipals;
	}
	
	public void setSagRolePrincipals ( SagRolePrincipal[] sagRolePrincipal ) 
	{
		sagRolePrincipals = sagRolePrincipal;
	}
	@Override
	public Map<String, String> getAttributes() {
		return attributes;
	}
	/**
	 * Replaces the map reference, so later addAttribute and removeAttribute calls act on the
	 * caller's map, and passing null makes them throw NullPointerException.
	 */
	public void setAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	} 
	
	/**
	 * Overwrites any earlier value stored under the same key.
	 */
	public void addAttribute (String key, String value) 
	{
		attributes.put(key, value);
	}
	
	public void removeAttribute (String key) 
	{
		attributes.remove(key);
	}
}
