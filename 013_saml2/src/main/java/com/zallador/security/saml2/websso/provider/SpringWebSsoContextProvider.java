package com.zallador.security.saml2.websso.provider;

import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;

import java.util.Map;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;

/**
 * Provides {@link WebSsoConfigContext} which is already configured inside Spring application.
 * <p>
 * It is assumed and need that Spring context is configured in Web Application using Spring *Listener Configure Context
 * or other way e.g. specific Servlet initialization based on WebApplicationContext.
 * <p>
 * It is expected that a Bean is configured in Spring for {@link WebSsoConfigContext} in the same Spring Context.
 */
public class SpringWebSsoContextProvider implements WebSsoContextProvider {

  private static Logger log = LoggerFactory.getLogger(SpringWebSsoContextProvider.class);

  /**
   * Constant from {@link org.springframework.web.context.WebApplicationContext} defining attribute in
   * {@link ServletContext} under which current Spring Web Application Context is stored.
   */
  public static final String ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE =
      "org.springframework.web.context.WebApplicationContext.ROOT";

  private BeanFactory beanFactory;

  @Override
  public WebSsoConfigContext getWebSsoConfigContext() throws SamlSsoConfigException {

    WebSsoConfigContext webssoContext = null;
    try {
      webssoContext = beanFactory.getBean(WebSsoConfigContext.class);
    } catch (NoSuchBeanDefinitionException e) {
      webssoContext = null;
    }

    // Falls back to another provider bean in the same Spring context.
    if (webssoContext == null) {
      // let's try getting WebSsoContextProvider that can provide us with appContext
      WebSsoContextProvider provider = null;
      try {
        provider = beanFactory.getBean(WebSsoContextProvider.class);
      } catch (NoSuchBeanDefinitionException e) {
        provider = null;
      }
      if (provider != null) {
        webssoContext = provider.getWebSsoConfigContext();
      }
    }

    // Neither lookup gave a context, so callers get a config exception instead of null.
    if (webssoContext == null) {
      log.debug("Coundnot find bean of type WebSsoConfigContext or WebSsoContextProvider");
      throw new SamlSsoConfigException("Coundnot find bean of type WebSsoConfigContext or WebSsoContextProvider");
    }

    return webssoContext;
  }

  @Override
  public void setParameters(Map<String, String> parameters) {
    // no parameters are needed observe Spring context

  }

  @Override
  public void setServletContext(ServletContext servletContext) {

    // Based on ContextLoaderListener (org.springframework.web.context.ContextLoaderListener)
    if (servletContext.getAttribute(ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE) == null) {
      // Fails at setup, so a missing Spring context shows up here rather than at the first lookup.
      throw new IllegalStateException(
          "No WebApplicationContext found: no ContextLoaderListener registered? Usinig attribute: "
              + ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
    }

    // The cast holds because Spring stores its root WebApplicationContext, which is a BeanFactory,
    // under this attribute. This method must run before getWebSsoConfigContext, which uses
    // beanFactory without a null check.
    beanFactory = (BeanFactory) servletContext.getAttribute(ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
  }

}
