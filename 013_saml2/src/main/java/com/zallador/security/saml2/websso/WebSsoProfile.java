/*
 * Declares the sending side of web SSO: a profile that issues an SSO request through the servlet
 * request and response, with an overload whose WebSsoOptionsDto adjusts that request.
 */
package com.zallador.security.saml2.websso;

import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.profile.SamlSsoProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSsoProfile extends SamlSsoProfile {

    public void sendSsoRequest(HttpServletRequest request, HttpServletResponse response) throws SamlSsoException;

    public void sendSsoRequest(HttpServletRequest request, HttpServletResponse response, WebSsoOptionsDto requestOptions) throws SamlSsoException;

}
