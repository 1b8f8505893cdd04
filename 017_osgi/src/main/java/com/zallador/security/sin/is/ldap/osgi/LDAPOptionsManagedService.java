package com.zallador.security.sin.is.ldap.osgi;

import com.zallador.security.sin.is.ldap.Config;

import java.util.Dictionary;
import java.util.Enumeration;

import org.osgi.service.cm.ManagedService;

/**
 * Receives the LDAP options (PID com.zallador.security.ldap.pid) and puts each value, as a String,
 * into Config.
 */
public class LDAPOptionsManagedService implements ManagedService {

	@Override
	public void updated(Dictionary<String, ?> properties) {
		if (properties == null) {
			return;
		}
		for (Enumeration<String> keys = properties.keys(); keys.hasMoreElements();) {
			String key = keys.nextElement();
			Config.setProperty(key, String.valueOf(properties.get(key)));
		}
	}
}
