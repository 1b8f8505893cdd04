package com.zallador.security.saml2;

/**
 * An exception to indicate some issue with the SAML SSO configuration.
 *
 */
public class SamlSsoConfigException extends SamlSsoException {

	private static final long serialVersionUID = 8626709573626207454L;

	/**
	 * Only a cause is given here, so the message becomes the cause's toString(), as with
	 * Throwable(Throwable).
	 */
	public SamlSsoConfigException(Throwable cause) {
		super(cause);
	}

	public SamlSsoConfigException(String message, Throwable cause) {
	    super(message, cause);
	}

	public SamlSsoConfigException(String message) {
		super(message);
	}

}
