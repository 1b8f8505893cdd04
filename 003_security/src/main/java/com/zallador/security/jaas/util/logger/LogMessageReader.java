/*
 * Resolves message keys to formatted text from the resources bundle, either through one lazily
 * loaded default bundle or through a cache of bundles per locale. Loggers call it to expand coded
 * error keys into readable messages.
 */
package com.zallador.security.jaas.util.logger;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class LogMessageReader {

  private static Logger logger = LogMgr.getInstance().getLogger(LogMessageReader.class);
  
  public static final String RESOURCES_NAME = "com.zallador.security.jaas.util.logger.resources";
  private static ResourceBundle defaultResources = null;
  private static Map<Locale, ResourceBundle> resourceBundles = new ConcurrentHashMap<>();
  
  
  /**
   * Loads the bundle on first use and keeps it until reload replaces it; if the bundle is absent,
   * the failure is logged and rethrown unchecked.
   */
  private static synchronized ResourceBundle getResources() {
    if (defaultResources == null) {
      try {
        defaultResources = ResourceBundle.getBundle(RESOURCES_NAME);
      } catch (MissingResourceException mre) {
        logger.error("SINLME0247", RESOURCES_NAME, mre);
        throw new RuntimeException(mre);
      }
    }

    return defaultResources;
  }

  /**
   * A MissingResourceException from getBundle is not caught here. Two threads may load the same
   * locale at once; the later put wins.
   */
  private static ResourceBundle getResources(Locale locale) {
    if (resourceBundles.containsKey(locale)) {
      return resourceBundles.get(locale);
    }

    ResourceBundle bundle = ResourceBundle.getBundle(RESOURCES_NAME, locale);
    resourceBundles.put(locale, bundle);
    return bundle;
  }

  /**
   * Drops the cached bundle so that the next lookup for that locale loads it again.
   */
  public void unloadBundle(Locale locale) {
    resourceBundles.remove(locale);
  }

  /**
   * Replaces only the default bundle; the per-locale cache entries used by getMessage(Locale, ...)
   * and getUnlocalizedMessage keep their old bundles. A null locale means the JVM default, and a
   * null loader means default class loading.
   */
  public static synchronized void reload(Locale locale, ClassLoader loader) {
    Locale theLocale = locale;
    if (locale == null) {
      theLocale = Locale.getDefault();
    }
    if (loader == null) {
      defaultResources = ResourceBundle.getBundle(RESOURCES_NAME, theLocale);
    } else {
      defaultResources = ResourceBundle.getBundle(RESOURCES_NAME, theLocale, loader);
    }
  }

  public static String getMessage(String key, Object... args) {
    ResourceBundle bundle = getResources();
    return getResource(bundle, key, args);
  }

  public static String getMessage(Locale locale, String key, Object... args) {
    ResourceBundle bundle = getResources(locale);
    return getResource(bundle, key, args);
  }

  /**
   * Uses the per-locale cache keyed by the JVM default locale, not the bundle that reload sets.
   */
  public static String getUnlocalizedMessage(String key, Object... args) {
    ResourceBundle bundle = getResources(Locale.getDefault());
    return getResource(bundle, key, args);
  }


  /**
   * A missing key returns the key itself, unformatted; a null key raises IllegalArgumentException,
   * which the catch does not handle. Example: a resource "Failed {0}" with the argument "login"
   * gives "Failed login".
   */
  public static String getResource(ResourceBundle bundle, String key, Object... args) {
    try {
      if (key == null)
        throw new IllegalArgumentException("Could not retrieve message resource. The given key argument is null.");
      String resource = bundle.getString(key);
      return MessageFormat.format(resource, args);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
