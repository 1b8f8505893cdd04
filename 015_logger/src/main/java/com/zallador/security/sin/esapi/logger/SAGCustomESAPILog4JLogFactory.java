/*
 * Builds a new SAGCustomESAPILogger in the current Log4j LoggerContext on every call, with no
 * caching.
 */
package com.zallador.security.sin.esapi.logger;

import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.LoggerContext;

public class SAGCustomESAPILog4JLogFactory {
    public Logger getLogger(final String name) {
        return new SAGCustomESAPILogger(LoggerContext.getContext(), name, null);
    }
}
