package com.zallador.security.identity.api;

import java.net.URL;
import java.util.Map;

import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;

/**
 * Both generateResponse forms return an OpenSAML Response and report failures as
 * SecurityTokenServiceException.
 */
public interface SecurityTokenService {
    
  /**
   * Group and role names come in two spellings: short names matching InternalSecurityTokenService,
   * and claim-type URIs used only as identifiers.
   */
  public static final String STS_SECURITY_GROUP_ATTR_NAME = "Groups";
  public static final String STS_SECURITY_FULLY_QUALIFIED_GROUP_ATTR_NAME = "http://schemas.xmlsoap.org/claims/Group";
  /**
   * The short role name ends with a colon, the same as ROLE_PREFIX in
   * InternalSecurityTokenService.
   */
  public static final String STS_SECURITY_ROLE_ATTR_NAME = "RoleName:";
  public static final String STS_SECURITY_FULLY_QUALIFIED_ROLE_ATTR_NAME = "http://schemas.microsoft.com/ws/2008/06/identity/claims/role";
  
  /**
   * Processes an incoming SAML AuthnRequest given as XML
   * @param authnRequestXml
   * @return AuthnRequest - the parsed request
   */
  public abstract AuthnRequest processAuthnRequest(String authnRequestXml)
      throws SecurityTokenServiceException;

  /**
   * Generates a signed SAML response that carries only a status and no assertion.
   * @param assertionConsumerUrl
   * @param authnRequestId
   * @param statusCode
   * @param statusMessage
   * @param statusDetail
   * @return
   * @throws SecurityTokenServiceException
   */
  public abstract Response generateResponse(java.net.URL assertionConsumerUrl ,
      java.lang.String authnRequestId, java.lang.String statusCode,
      java.lang.String statusMessage, java.lang.String statusDetail)
      throws SecurityTokenServiceException;
  
  /***
   * Generates a SAML response with the attributes and roles included in a signed SAML assertion
   * @param recipient
   * @param userId
   * @param roles
   * @param groups
   * @param attributes
   * @param request
   * @return
   */

  Response generateResponse(URL recipient, String userId,
      Map<String, String> roles, String[] groups, Map<String, String[]> attributes, AuthnRequest request)
      throws SecurityTokenServiceException;

}
