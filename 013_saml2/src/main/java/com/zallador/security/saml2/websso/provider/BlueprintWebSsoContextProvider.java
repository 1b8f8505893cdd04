package com.zallador.security.saml2.websso.provider;

import com.zallador.security.jaas.util.logger.LogMessageReader;
import com.zallador.security.saml2.SamlSsoConfigException;
import com.zallador.security.saml2.websso.WebSsoConfigContext;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.blueprint.container.BlueprintContainer;
import org.osgi.service.blueprint.reflect.BeanMetadata;
import org.osgi.service.blueprint.reflect.ComponentMetadata;
import org.osgi.util.tracker.ServiceTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Blueprint implementation of <code>WebSsoContextProvider</code>. Finds configured bean containing web-sso
 * configuration context. The configured bean must be the instance of
 * <code>com.zallador.security.saml2.websso.WebSsoConfigContext</code>or instance of
 * <code>WebSsoContextProvider</code> or be activated lazily (activation="lazy" or -- default-activation="lazy") and
 * provide the <code>WebSsoConfigContext</code> either as a type of service or declare<code>WebSsoContextProvider</code>
 * as an implementation and thus <code>WebSsoContextProvider</code> be registered as a service and used later to obtain
 * <code>WebSsoConfigContext</code>.
 * 
 * WebSSO context provider may have optional parameter
 * <code>blueprintServiceTimeout</code>. This the maximum time Blueprint Service waits for, before it returns in milliseconds.
 */
public class BlueprintWebSsoContextProvider implements WebSsoContextProvider {

    /* logger */
    private static Logger log = LoggerFactory.getLogger(BlueprintWebSsoContextProvider.class);

    public static final String ATTRIBUTE_BUNDLE_CONTEXT = "osgi-bundlecontext";

    // parameter name of the blueprint service timeout
    public static final String BLUEPRINT_SERVICE_TIMEOUT = "blueprintServiceTimeout";

    // blueprint service timeout is 10 seconds
    public static final long DEFAULT_BLUEPRINT_SERVICE_TIMEOUT = 10000L;

    /**
     * Taken from the servlet context in setServletContext, so that method must run before
     * getWebSsoConfigContext.
     */
    private BundleContext bundleContext;

    // Set optional configurable parameter to default
    private long blueprintServiceTimeout = DEFAULT_BLUEPRINT_SERVICE_TIMEOUT;

    @Override
    public WebSsoConfigContext getWebSsoConfigContext() throws SamlSsoConfigException {
        Bundle wab = bundleContext.getBundle();
        String symbolicName = wab.getSymbolicName();
        log.debug("Obtaining WebSSOConfigContext for bundle: {}_{}", symbolicName, wab.getVersion());

        // creating service tracker with predicate symbolicName and BlueprintContainer service
        WebSsoConfigContext webssoContext = null;

        // Only a BlueprintContainer registered under this bundle's own symbolic name is tracked.
        ServiceTracker<BlueprintContainer, BlueprintContainer> tracker = createBlueprintContainerTracker(symbolicName);
		tracker.open();
		try {
			// waiting for service synchronously
			BlueprintContainer blueprintContainer = null;
			try {
				// The timeout is in milliseconds and 0 waits without limit. A null result means no
				// container appeared in time.
				blueprintContainer = tracker.waitForService(blueprintServiceTimeout);
				if (blueprintContainer != null) {
					Set<String> compIds = blueprintContainer.getComponentIds();
					for (String compId : compIds) {
						ComponentMetadata compMetadata = blueprintContainer.getComponentMetadata(compId);
						if (!(compMetadata instanceof BeanMetadata))
							continue;
						BeanMetadata beanMetadata = (BeanMetadata) compMetadata;
						// Lazy beans are checked before getComponentInstance below, because that
						// call would activate them. A lazy bean whose class or factory method
						// cannot yield a config context or provider is skipped without being
						// created. Eager beans are not checked.
						if (beanMetadata.getActivation() == BeanMetadata.ACTIVATION_LAZY) {
							// lazy activation detected check that class
							// implements WebSsoConfigContext
							log.debug("Lazy activation for bean {} detected. Start to introspect the class {}", compId,
									beanMetadata.getClassName());
							if (beanMetadata.getClassName() != null) {
								// Load the bean class and introspect it
								try {
									// The class is resolved through the web bundle, not through
									// this provider's own bundle.
									Class<?> beanClass = wab.loadClass(beanMetadata.getClassName());
									// checking if there's the factory method
									if (beanMetadata.getFactoryMethod() != null) {
										log.debug(
												"A factrory method detected for bean {}. Searching for method {}",
												compId, beanMetadata.getFactoryMethod());
										// Checking the return type of the
										// factory method
										Method methods[] = beanClass.getMethods();
										Method applicableMethod = null;
										// The first public method with the factory method's name
										// and an applicable return type is taken. Overloads
										// returning other types are passed over.
										for (Method method : methods) {
											if (method.getName()
													.equals(beanMetadata.getFactoryMethod())) {
												if (isApplicable(method.getReturnType())) {
													applicableMethod = method;
													break;
												}
											}
										}
										if (applicableMethod == null) {
											log.debug("Preventing lazy activation for bean: {}", compId);
											continue; // skip this bean
										} else {
											log.debug(
													"An applicable method with name: {} and return type: {} has been found ",
													applicableMethod.getName(), applicableMethod.getReturnType()
															.getName());
										}
									} else {

										if (!isApplicable(beanClass)) {
											log.debug("Prevent lazy activation for bean: {}", compId);
											continue; // skip this bean
										} else {
											log.debug("An applicable bean with id:{} and class: {} has been found",
													compId, beanClass.getName());
										}
									}
								} catch (ClassNotFoundException e) {
									// An unloadable class does not skip the bean. It falls through
									// and is instantiated below.
									log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0015",
											new Object[] { beanMetadata.getClassName(), compId }));
								}

							}
						}

						// getting the bean itself
						Object bean = blueprintContainer.getComponentInstance(compId);
						if (bean instanceof WebSsoConfigContext) {
							webssoContext = (WebSsoConfigContext) bean;
							break;
						} else if (bean instanceof WebSsoContextProvider) {
							// A nested provider is asked directly, and its exceptions propagate
							// unchanged.
							webssoContext = ((WebSsoContextProvider) bean).getWebSsoConfigContext();
							break;
						}
					}

				} else {
					// we have to throw exception here, and say that we do not
					// have proper timeout
					log.debug(
							"Cannot obtain blueprint container service using fileter OBJECTCLASS={} and Bundle-SymbolicName={} and timeout={}",
							new Object[] { BlueprintContainer.class.getName(), symbolicName, blueprintServiceTimeout });

					throw new SamlSsoConfigException("Cannot obtain blueprint container service");
				}
				if (webssoContext == null) {
					throw new SamlSsoConfigException(String.format(
							"Cannot find any configured bean which is instance of '%s' or '%s' type",
							WebSsoConfigContext.class.getName(), WebSsoContextProvider.class.getName()));
				}
			} catch (InterruptedException e) {
				// On interrupt the interrupt flag is restored and the method fails.
				log.debug(e.getMessage());
				Thread.currentThread().interrupt();
				throw new SamlSsoConfigException("Interrupted while waiting for blueprint container service");
			}
			return webssoContext;
		} finally {
			// the tracker must be closed any case
			tracker.close();
		}
    }

    private boolean isApplicable(Class<?> clazz) {
        return WebSsoConfigContext.class.isAssignableFrom(clazz)
                || WebSsoContextProvider.class.isAssignableFrom(clazz);
    }

    private ServiceTracker<BlueprintContainer, BlueprintContainer> createBlueprintContainerTracker(String name) {
        try {
            // For symbolic name "my.web" the filter is
            // (&(objectClass=org.osgi.service.blueprint.container.BlueprintContainer)(Bundle-SymbolicName=my.web)).
            return new ServiceTracker<BlueprintContainer, BlueprintContainer>(bundleContext,
                    bundleContext.createFilter("(&(" + Constants.OBJECTCLASS
                            + "=" + BlueprintContainer.class.getName() + ")(" + Constants.BUNDLE_SYMBOLICNAME + "="
                            + name + "))"), null);
        } catch (InvalidSyntaxException e) {
            throw new RuntimeException("Unexpected error", e);
        }

    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        // catching blueprintServiceTimeout parameter here
        String timeoutValue = parameters.get(BLUEPRINT_SERVICE_TIMEOUT);
        if (timeoutValue != null) {
            try {
                log.debug("Configured service timeout is: {}", timeoutValue);
                // Negative values fall back to 10000 ms, while 0 is kept and makes the tracker
                // wait without limit. A non-numeric value leaves the previous timeout in place.
                this.blueprintServiceTimeout = Long.parseLong(timeoutValue);
                if (blueprintServiceTimeout < 0) {
                    log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0016",
                            new Object[] { DEFAULT_BLUEPRINT_SERVICE_TIMEOUT }));
                    blueprintServiceTimeout = DEFAULT_BLUEPRINT_SERVICE_TIMEOUT;
                }
            } catch (NumberFormatException e) {
                // proper parameter not configured, using default
                log.warn(LogMessageReader.getUnlocalizedMessage("SINSOW0017",
                        new Object[] { BLUEPRINT_SERVICE_TIMEOUT, timeoutValue, DEFAULT_BLUEPRINT_SERVICE_TIMEOUT }));

            }

        }

    }

    @Override
    public void setServletContext(ServletContext servletContext) {
        // The bundle context must be published under "osgi-bundlecontext". Without it the provider
        // cannot look anything up, so setup fails at once.
        bundleContext = (BundleContext) servletContext.getAttribute(ATTRIBUTE_BUNDLE_CONTEXT);
        if (bundleContext == null) {
            throw new IllegalStateException("BundleContext is not present in the servlet context uder attribute : "
                    + ATTRIBUTE_BUNDLE_CONTEXT);
        }
    }
}
