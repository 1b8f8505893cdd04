package com.zallador.security.sin.esapi;

/**
 * Factory Class implementation to get access to either "default"(OWASP accepted) or extended Validator and Encoder Interfaces
 */
public interface ISanitizationFactory {

	/**
	 * Every getter can throw ConfigurationException, because building a service may first have to
	 * load the ESAPI configuration.
	 */
	public IValidator getValidator()throws ConfigurationException;
	public IValidatorExtended getValidatorExtended()throws ConfigurationException;
	public IEncoder getEncoder()	throws ConfigurationException;
	public IRandomizer getRandomizer()	throws ConfigurationException;
	public IEncoderExtended getEncoderExtended() throws ConfigurationException;

}
