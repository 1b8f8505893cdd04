/*
 * Opens plain, unencrypted sockets for RMI. It ignores the host named by the caller and always
 * connects to the host fixed at construction. equals and hashCode depend only on that host, so two
 * factories for the same host count as equal.
 */
package com.zallador.security.sslfactory;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;

public class SAGRMIClientSocketFactory implements RMIClientSocketFactory, Serializable {

	private static final long serialVersionUID = -4903566541410147331L;

	private final String correctHost;

	public SAGRMIClientSocketFactory(String correctHost) {
		this.correctHost = correctHost;
	}

	/**
	 * The host argument is unused; only the port is taken from the caller.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		return new Socket(correctHost, port);
	}

	@Override
	public int hashCode() {
		return correctHost.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof SAGRMIClientSocketFactory) {
			SAGRMIClientSocketFactory other = (SAGRMIClientSocketFactory) obj;
			return this.correctHost == null ? other.correctHost == null
					: this.correctHost.equals(other.correctHost);
		} else {
			return false;
		}
	}

}
