/*
 * Read-only view of a parsed security token: the user principal, the group and role principals,
 * the validity window bounded by notBefore and notAfter, a type string and string attributes.
 */
package com.zallador.security.identity;

import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Date;
import java.util.Map;

public interface SagSecurityToken {
    
    SagGroupPrincipal[] getSagGroupPrincipals();

    SagRolePrincipal[] getSagRolePrincipals();
    
    Date getNotBefore();
     
    Date getNotAfter();
     
    SagUserPrincipal getSagUserPrincipal();
        
    String toString();
        
    String getType();
    
    Map<String,String> getAttributes();
}
