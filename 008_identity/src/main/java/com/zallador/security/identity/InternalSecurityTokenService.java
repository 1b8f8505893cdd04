/*
 * Declares the operations for issuing and reading internal security assertions as strings, with
 * failures reported through SagGeneralSecurityException. The caller can identify the user in
 * several ways: by a user ID plus group names with optional attribute maps, by SagCredentials, by
 * an array of SagPrincipal objects, or by a JAAS Subject. parseAssertion goes the other way and
 * turns an assertion string, a Subject or SagCredentials into a SagSecurityToken. The constants
 * name the attributes and prefixes that callers share.
 */
package com.zallador.security.identity;

import com.zallador.security.jaas.interfaces.SagPrincipal;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGeneralSecurityException;

import java.util.Map;

import javax.security.auth.Subject;

public interface InternalSecurityTokenService {

  /**
   * Interface fields are implicitly public, static and final, so these four are shared constants
   * whether or not they say public.
   */
  public  String GROUP_ATTR_NAME = "Groups";
  public  String ROLE_PREFIX = "RoleName:";
  public  String PERMISSIONS_PROPERTY = "permissions";
  /**
   * Declared without the public modifier, but as an interface field it is exactly as public,
   * static and final as the three above.
   */
  String USEONCE_ATTR_NAME = "UseOnce";

  public  String issueSSOAssertion(String userId,String[] personalGroupNames)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(String userId,String[] personalGroupNames,Map<String, String> attrMap)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(String userId,String[] personalGroupNames, Map<String,String> attrMap, Map<String,String> internalAttrMap)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(SagCredentials sagCred)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(SagPrincipal[] sagPrincipalArray)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(SagPrincipal[] sagPrincipalArray,Map<String, String> attrMap)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(Subject subject)
      throws SagGeneralSecurityException;

  public  String issueSSOAssertion(Subject subject, Map<String,String> attrMap)
      throws SagGeneralSecurityException;

  /**
   * issueAssertion mirrors issueSSOAssertion overload for overload, taking the same eight
   * parameter shapes.
   */
  public  String issueAssertion(String userId,String[] personalGroupNames)
      throws SagGeneralSecurityException;

  public String issueAssertion(String userId,String[] personalGroupNames,Map<String, String> attrMap)
      throws SagGeneralSecurityException;

  public  String issueAssertion(String userId,String[] personalGroupNames, Map<String,String> attrMap, Map<String,String> internalAttrMap)
      throws SagGeneralSecurityException;

  public  String issueAssertion(SagCredentials sagCred)
      throws SagGeneralSecurityException;

  public  String issueAssertion(SagPrincipal[] sagPrincipalArray)
      throws SagGeneralSecurityException;

  public  String issueAssertion(SagPrincipal[] sagPrincipalArray,Map<String, String> attrMap)
      throws SagGeneralSecurityException;

  public  String issueAssertion(Subject subject)
      throws SagGeneralSecurityException;

  public  String issueAssertion(Subject subject, Map<String,String> attrMap)
      throws SagGeneralSecurityException;

  /**
   * Three overloads read a token back from an assertion string, from a Subject or from
   * SagCredentials.
   */
  public SagSecurityToken parseAssertion(String assertionString)
      throws SagGeneralSecurityException;

  public SagSecurityToken parseAssertion(Subject subject)
      throws SagGeneralSecurityException;

  public SagSecurityToken parseAssertion(SagCredentials sagCred)
      throws SagGeneralSecurityException;

}
