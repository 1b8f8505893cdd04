/*
 * Declares the receiving side of web SSO: a time-aware profile that turns an SSO response in the
 * servlet request into a WebSsoCredentialDto, with an overload that also takes the response. The
 * constants give endpoint paths for standard and holder-of-key SSO.
 */
package com.zallador.security.saml2.websso;

import com.zallador.security.saml2.SamlSsoException;
import com.zallador.security.saml2.profile.TimeAwareSamlSsoProfile;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface WebSsoProfileConsumer extends TimeAwareSamlSsoProfile {

    public static final String WEBSSO_URL = "/saml/SSO";

    public static final String WEBSSO_HOK_URL = "/saml/HoKSSO";

    public WebSsoCredentialDto proccessSsoResponse(HttpServletRequest request) throws SamlSsoException;

    public WebSsoCredentialDto proccessSsoResponse(HttpServletRequest request, HttpServletResponse response) throws SamlSsoException;

    public String getProfileUrl();
}
