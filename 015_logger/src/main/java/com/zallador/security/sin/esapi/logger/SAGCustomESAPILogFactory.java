/*
 * Supplies ESAPI loggers through a single lazily created factory that delegates to
 * SAGCustomESAPILog4JLogFactory. A Class request uses the class name as the logger name. Each call
 * returns a new Log4j logger, cast to the ESAPI interface, which works because
 * SAGCustomESAPILogger implements both.
 */
package com.zallador.security.sin.esapi.logger;

import org.owasp.esapi.LogFactory;
import org.owasp.esapi.Logger;
import org.owasp.esapi.reference.Log4JLogFactory;

/**
 * An implementation of the LogFactory interface using the Apache Log4j 2 logging API
 * (package org.apache.logging.log4j).
 */

public class SAGCustomESAPILogFactory implements LogFactory {
  /**
   * volatile lets the unlocked first check in getInstance see only a fully constructed instance.
   */
  private static volatile SAGCustomESAPILogFactory singletonInstance;
  SAGCustomESAPILog4JLogFactory factory;

  public static SAGCustomESAPILogFactory getInstance() {
        if ( singletonInstance == null ) {
            // The monitor is ESAPI's Log4JLogFactory class object, not this class, so creation
            // shares a lock with any other code that synchronizes on it.
            synchronized( Log4JLogFactory.class ) {
                if ( singletonInstance == null ) {         
                	singletonInstance = new SAGCustomESAPILogFactory(); 
                }
            }
        }
        return singletonInstance;
    }
  
  protected SAGCustomESAPILogFactory() {
    factory = new SAGCustomESAPILog4JLogFactory();
  }


    /**
     * {@inheritDoc}
     */
    public Logger getLogger( final Class clazz ) {
        // No logger is cached here, so two calls for the same class return two distinct logger
        // objects.
        return (Logger)factory.getLogger( clazz.getName() );
    }

    /**
     * {@inheritDoc}
     */
    public Logger getLogger( final String moduleName ) {
        return (Logger)factory.getLogger( moduleName );
    }

}
