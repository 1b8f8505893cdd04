/*
 * Declares the contract for a SAML 2.0 single sign-on profile, which reports a profile identifier
 * and a protocol binding; the constants hold the standard SAML 2.0 URNs for browser SSO,
 * holder-of-key SSO, ECP, artifact and logout profiles.
 */
package com.zallador.security.saml2.profile;

public interface SamlSsoProfile {
    public static final String SAML2_WEBSSO_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:browser";

    public static final String SAML2_HOK_WEBSSO_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:holder-of-key:SSO:browser";

    public static final String SAML2_ECP_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:ecp";

    public static final String SAML2_ARTIFACT_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:artifact";

    public static final String SAML2_SLO_PROFILE_URI = "urn:oasis:names:tc:SAML:2.0:profiles:SSO:logout";

    public String getProfileId();

    public String getProtocolBinding();
}
