package com.zallador.security.jaas.login.custom.apple;

import java.io.InputStream;

import javax.security.auth.login.LoginException;

/**
 * Abstract interface used for parser implementations for parsing
 * recieved content from Digital Server/
 *
 */
public interface IContentParser {
    /**
     * Main parsing method. Parser implementations must implemet this method.
     *
     * @param contentStream
     *            The content stream to parse
     */
    public void parseContent(InputStream contentStream) throws LoginException;
}
