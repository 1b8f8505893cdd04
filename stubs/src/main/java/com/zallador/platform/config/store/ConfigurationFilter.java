/*
 * Stand-in for the maker's platform configuration filter service type, which cannot be had: the
 * platform's config loader passes each configuration through every registered filter before it
 * hands it to ConfigAdmin.
 */
package com.zallador.platform.config.store;

import java.util.Map;

public interface ConfigurationFilter {

    void modifyConfiguration(Map<String, Object> config);
}
