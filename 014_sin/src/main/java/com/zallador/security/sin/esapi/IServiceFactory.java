package com.zallador.security.sin.esapi;

/**
 * Factory Class implementation to get access to either "default"(OWASP accepted) or extended Validator and Encoder Interfaces
 */

public interface IServiceFactory
{
    /**
     * Same methods as ISanitizationFactory. ServiceFactory implements this interface, while
     * SanitizationFactory implements the other.
     */
    public IValidator getValidator()throws ConfigurationException;
    public IValidatorExtended getValidatorExtended()throws ConfigurationException;
    public IEncoder getEncoder()    throws ConfigurationException;
    public IRandomizer getRandomizer()    throws ConfigurationException;
    public IEncoderExtended getEncoderExtended() throws ConfigurationException;
}
