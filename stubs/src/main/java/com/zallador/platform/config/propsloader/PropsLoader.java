/*
 * Stand-in for the maker's platform config loader, which cannot be had. It reads
 * <osgi.configuration.area>/com.zallador.platform.config.propsloader/<pid>.properties (a factory
 * configuration as <factoryPid>-<name>.properties), expands @url:osgi.configuration.area/<path> to
 * a file URL, passes each configuration through every ConfigurationFilter service and hands it to
 * ConfigAdmin. The folder is read again every second: files that are new or changed, and all of
 * them when a filter comes.
 */
package com.zallador.platform.config.propsloader;

import com.zallador.platform.config.store.ConfigurationFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.component.annotations.ReferenceCardinality;
import org.osgi.service.component.annotations.ReferencePolicy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component(immediate = true)
public class PropsLoader implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(PropsLoader.class);
    private static final String FOLDER = "com.zallador.platform.config.propsloader";
    private static final String URL_PREFIX = "@url:osgi.configuration.area/";

    @Reference
    private ConfigurationAdmin configAdmin;

    private final List<ConfigurationFilter> filters = new CopyOnWriteArrayList<>();
    private final Map<String, Long> loaded = new ConcurrentHashMap<>();
    private String area;
    private Thread poller;

    @Reference(cardinality = ReferenceCardinality.MULTIPLE, policy = ReferencePolicy.DYNAMIC)
    void addFilter(ConfigurationFilter filter) {
        filters.add(filter);
        loaded.clear();
    }

    void removeFilter(ConfigurationFilter filter) {
        filters.remove(filter);
    }

    @Activate
    void activate(BundleContext bc) {
        area = bc.getProperty("osgi.configuration.area");
        poller = new Thread(this, FOLDER);
        poller.setDaemon(true);
        poller.start();
    }

    @Deactivate
    void deactivate() {
        poller.interrupt();
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                File[] files = new File(new URL(area + FOLDER).getPath()).listFiles((d, n) -> n.endsWith(".properties"));
                for (File file : files == null ? new File[0] : files) {
                    if (!Long.valueOf(file.lastModified()).equals(loaded.get(file.getName()))) {
                        loaded.put(file.getName(), file.lastModified());
                        load(file);
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                LOG.error("Cannot read configurations", e);
            }
        }
    }

    private void load(File file) throws IOException {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        Map<String, Object> config = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            String value = props.getProperty(key);
            config.put(key, value.startsWith(URL_PREFIX) ? area + value.substring(URL_PREFIX.length()) : value);
        }
        String base = file.getName().substring(0, file.getName().length() - ".properties".length());
        int dash = base.indexOf('-');
        Configuration configuration;
        if (dash < 0) {
            configuration = configAdmin.getConfiguration(base, "?");
        } else {
            String factoryPid = base.substring(0, dash);
            configuration = configAdmin.getFactoryConfiguration(factoryPid, base.substring(dash + 1), "?");
            config.put(ConfigurationAdmin.SERVICE_FACTORYPID, factoryPid);
        }
        config.put(Constants.SERVICE_PID, configuration.getPid());
        for (ConfigurationFilter filter : filters) {
            filter.modifyConfiguration(config);
        }
        config.remove(Constants.SERVICE_PID);
        config.remove(ConfigurationAdmin.SERVICE_FACTORYPID);
        LOG.debug("Loading configuration {}", base);
        configuration.update(new Hashtable<>(config));
    }
}
