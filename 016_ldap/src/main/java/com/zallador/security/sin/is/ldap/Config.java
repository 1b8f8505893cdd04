/*
 * Holds process-wide settings in one static Hashtable and offers typed readers over its String
 * values. Callers store values with setProperty and read them through getProperty, getIntProperty,
 * getPositiveIntProperty or getBooleanProperty. Each typed reader takes the default first and the
 * key second, and returns that default when the value is missing or empty.
 */
package com.zallador.security.sin.is.ldap;

import java.util.Hashtable;

/**
 * Static property store backed by a Hashtable. Setting a null value
 * removes the key, since a Hashtable cannot hold null values.
 */

public class Config {

    /**
     * Shared by all callers; values read through the getters must have been stored as Strings,
     * otherwise the cast in getProperty fails.
     */
    private static final Hashtable<String,Object> props = new Hashtable<String, Object>();

    public static void setProperty(final String key, final Object value) {
          
      if (value == null) {
          props.remove(key);
          return;
      } 
        
      props.put(key, value);
    }

    public static String getProperty(final String defaultValue, final String key) {
        
      final String v = getProperty(key);
      
      if (v != null)
      {
        return v;
      }
      
      return defaultValue;
      
    }

    public static String getProperty(final String key) {
        
      return (String) props.get(key);
        
    }

    public static int getIntProperty(final int defaultValue, final String key) {
        
      final String v = getProperty(key);
      
      // A value of "abc" also yields the default, because the parse failure below leaves value
      // unchanged.
      if (v == null || v.length() < 1)
          {
        return defaultValue;
          }
      
      int value = defaultValue;

      try {
        value = Integer.parseInt(v.trim());
      }
      catch (final NumberFormatException nfe) {
        /* ignore - defaultValue remains */
      }   
      
      return value;
        
    }

    public static int getPositiveIntProperty(final int defaultValue, final String key) {
        
      final String v = getProperty(key);
      int value;
      
      if (v == null || v.length() < 1)
          {
        return defaultValue;
          }
      
      try {
        value = Integer.parseInt(v.trim());
        // Zero is accepted, so "-5" gives the default while "0" gives 0 and " 12 " gives 12 after
        // trimming.
        if( value < 0) {
            value = defaultValue; /* reject */
        }
      }
      catch (final NumberFormatException nfe) {
        value = defaultValue;
      }   
      
      return value;
        
    }

    public static boolean getBooleanProperty(final boolean defaultValue, final String key) {
        
      final String v = getProperty(key);
      boolean value = defaultValue;
      
      
      if (v == null || v.length() < 1)
          {
        return defaultValue;
          }
      
      // Matching ignores case and surrounding spaces, so " TRUE " gives true, while "yes" or "1"
      // keeps the default.
      if( v.trim().equalsIgnoreCase("true")) {
          value = true;
      } else if( v.trim().equalsIgnoreCase("false")) {
          value = false;
      }
      
      /*
       * All values not true or false fall back to the default
       */ 
      
      return value;
        
    }

}
