package com.zallador.security.saml2.websso.provider;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;
import com.zallador.security.saml2.websso.WebSsoConfigContextFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Get WebSsoConfig Contexts from the configuration file pointed by provided URL.
 * 
 * The constructor takes configuration file URL as parameter, or web.xml file can be used providing URL in it.
 */
public class UrlWebSsoContextProvider implements WebSsoContextProvider {

  private static Logger log = LoggerFactory.getLogger(UrlWebSsoContextProvider.class);

  /**
   * Name of the parameter in web.xml file containing the URL to the WebSSO configuration file.
   * 
   *  <init-param>
   *   <param-name>webssoConfigUrl</param-name>
   *   <param-value>webssoConfigUrl</param-value>
   *  </init-param>
   */
  public static final String WEBSSO_CONFIG_URL = "webssoConfigUrl";

  private URL webssoConfigUrl;

  public UrlWebSsoContextProvider() {
    // empty, configuration will happen in setParameters
  }

  public UrlWebSsoContextProvider(URL webssoConfigUrl) {
    if (webssoConfigUrl == null) {
      throw new IllegalArgumentException("webssoConfigUrl cannot be null");
    }
    this.webssoConfigUrl = webssoConfigUrl;
  }

  @Override
  public WebSsoConfigContext getWebSsoConfigContext() throws SamlSsoConfigException {

    Properties props = new Properties();
    try {
      // A null URL means neither the constructor nor setParameters supplied one.
      if (webssoConfigUrl == null) {
        throw new SamlSsoConfigException("webSSO context configuration url cannot be null");
      }
      // The stream is closed even when load fails.
      try (InputStream in = webssoConfigUrl.openStream()) {
        props.load(in);
      }
    } catch (IOException e) {
      throw new SamlSsoConfigException(String.format("Cannot read webSSO context configuration url: '%s'",
          webssoConfigUrl), e);
    }

    // still need Map for webSSO context configuration factory TODO: rewrite
    Map<String, Object> configMap = new HashMap<String, Object>();

    // The key cast holds because Properties.load only stores String keys.
    for (Map.Entry<Object, Object> entry : props.entrySet()) {
      configMap.put((String) entry.getKey(), entry.getValue());
    }

    log.debug("Creating webSSO context using configuration URL: '{}'", webssoConfigUrl);
    return WebSsoConfigContextFactory.createWebSsoConfigContext(configMap);
  }

  @Override
  public void setParameters(Map<String, String> parameters) {

    // If the key is missing, the URL is left unchanged. A null map throws NullPointerException.
    if (parameters.get(WEBSSO_CONFIG_URL) != null) {
      
      try {
        // Only one URL may be set, either by the constructor or by an earlier call. A second one
        // raises IllegalStateException, which the catch below does not intercept.
        if (webssoConfigUrl != null) {
          throw new IllegalStateException("webssoConfigUrl has been already set");
        }
        // A value with no protocol, e.g. /etc/websso.properties, throws MalformedURLException. It
        // is then retried as a file path, giving file:/etc/websso.properties.
        webssoConfigUrl = new URL(parameters.get(WEBSSO_CONFIG_URL));
      } catch (MalformedURLException e) {
        log.debug("Provided " + WEBSSO_CONFIG_URL + " is not valid URL: '{}', try as a file",
            parameters.get(WEBSSO_CONFIG_URL));
        // try file
        try {
          webssoConfigUrl = new File(parameters.get(WEBSSO_CONFIG_URL)).toURI().toURL();
        } catch (MalformedURLException e1) {
          log.debug("Provided " + WEBSSO_CONFIG_URL + " is not valid URL or File", e1);
          throw new IllegalArgumentException(WEBSSO_CONFIG_URL + " is not valid URL", e1);
        }
      }
    }

  }

  @Override
  public void setServletContext(ServletContext servletContext) {
    // observe the servletContext and react (e.g. search for WebApplicationContext in Spring Framework)

  }

}
