/*
 * At activation, writes a default properties file for the authorization configuration PID under
 * the OSGi configuration area, unless that file already exists. The file sets only the shiro
 * property that AuthorizationServiceImpl.activate requires. An existing file is never overwritten,
 * so edits made to it are kept.
 */
package com.zallador.security.authz.shiro.internal;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.eclipse.core.runtime.URIUtil;
import org.osgi.framework.BundleContext;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Immediate, so the check runs as soon as the component is satisfied; the component provides no
 * service.
 */
@Component(immediate = true)
public class ConfigInitializer {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigInitializer.class);

    @Activate
    public void checkConfigFile(BundleContext bc) throws Exception {

        String configArea = bc.getProperty("osgi.configuration.area");
        // Concatenated without a separator, so the area must end in a slash. For example,
        // file:/opt/app/configuration/ gives
        // file:/opt/app/configuration/com.zallador.platform.config.propsloader/com.zallador.security.authz.pid.properties.
        String path = configArea + "com.zallador.platform.config.propsloader/"
                + "com.zallador.security.authz.pid" + ".properties";

        // Converts the file URI string to a filesystem path.
        Path authzPropFile = URIUtil.toFile(URIUtil.fromString(path)).toPath();

        if (Files.exists(authzPropFile)) {
            LOG.debug("Found existing configuration at {}", path);
            return;
        }

        LOG.debug("Creating default configuration at {}", path);
        // Files.newOutputStream does not create missing parent directories, so if the propsloader
        // directory is absent this throws an IOException and activation fails.
        try (OutputStream fos = Files.newOutputStream(authzPropFile)) {
            Properties authzProps = new Properties();
            authzProps.setProperty(AuthorizationServiceImpl.PROP_SHIRO_URL, "@url:osgi.configuration.area/shiro.ini");
            // Properties.store escapes characters where needed and writes the header plus a
            // timestamp comment, so Properties.load reads the value back unchanged.
            authzProps.store(fos, "Default internal configuration");
        }
    }
}
