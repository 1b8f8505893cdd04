package com.zallador.security.idp.saml.lm;

import com.zallador.security.sslfactory.RMISSLClientSocketFactory;
import com.zallador.security.sslfactory.RMISSLServerSocketFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Starts the JDK's JMX connector server on 127.0.0.1 with SSL RMI sockets, authenticating each
 * client through a JAAS entry (for example one running JMXDelegatedAuthLoginModule, which takes a
 * SAML assertion as the password). Arguments: port, JAAS entry, SSL keystore (JKS), its password.
 */
public class JMXLoginServer {

	public static JMXConnectorServer start(int port, String loginEntry, String keystore, char[] password)
			throws Exception {
		KeyStore keyStore = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password);
		}
		Map<String, Object> env = new HashMap<String, Object>();
		env.put("jmx.remote.x.login.config", loginEntry);
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
				new RMISSLServerSocketFactory(InetAddress.getLoopbackAddress(), keyStore, password, keyStore, false));
		env.put(RMIConnectorServer.RMI_CLIENT_SOCKET_FACTORY_ATTRIBUTE, new RMISSLClientSocketFactory(null, null, null));
		JMXConnectorServer server = JMXConnectorServerFactory.newJMXConnectorServer(
				new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + port), env, ManagementFactory.getPlatformMBeanServer());
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		JMXConnectorServer server = start(Integer.parseInt(args[0]), args[1], args[2], args[3].toCharArray());
		System.out.println("JMX connector server (credentials {user, SAML assertion}): " + server.getAddress());
		Thread.currentThread().join();
	}
}
