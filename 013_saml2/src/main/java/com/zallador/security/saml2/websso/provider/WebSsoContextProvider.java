package com.zallador.security.saml2.websso.provider;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;

import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Provides WebSso context.
 * For various deployment configuration customers may have, it is responsible to provide WebSsoConfigContext to WebSso
 * client SDK.
 */
public interface WebSsoContextProvider {

  /**
   * Get configured WebSsoConfigContext.
   * This should cover build operation and defined configuration reading.
   *
   * @return webssoContext
   * @throws SamlSsoConfigException
   */
  WebSsoConfigContext getWebSsoConfigContext() throws SamlSsoConfigException;

  /**
   * Set parameters of this provider.
   * This can be used in context of wrapping contexts where we do not want to specify type but rather find within the
   * context (e.g. Spring) - here in order to initialize that we might need.
   *
   * @param parameters
   */
  void setParameters(Map<String, String> parameters);

  /**
   * Observe ServletContext. May be useful for Spring Framework and other managed environments.
   *
   * @param servletContext
   */
  void setServletContext(ServletContext servletContext);

}
