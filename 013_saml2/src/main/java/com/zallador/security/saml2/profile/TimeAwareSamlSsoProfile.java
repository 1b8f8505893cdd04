/*
 * Extends the SSO profile contract with setters for two time limits.
 */
package com.zallador.security.saml2.profile;

public interface TimeAwareSamlSsoProfile extends SamlSsoProfile {

    public void setMaxDiffTime(int maxDiffTime);

    public void setMaxAssertionTime(int maxAssertionTime);

}
