package com.zallador.security.sin.esapi;

/**
 * Interface extended acc. ESAPI to a "default"(OWASP accepted) IEncoder interface
 */
public interface IEncoderExtended extends IEncoder {

	/**
     * @param input the text to encode for usage in a log
     * @return input encoded for logging
     */
    public String encodeForLog(String string);
}
