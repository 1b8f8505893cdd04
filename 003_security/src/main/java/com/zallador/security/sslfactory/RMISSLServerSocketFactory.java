package com.zallador.security.sslfactory;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;
import java.security.KeyStore;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Implements an RMI server socket factory with SSL.
 */
public class RMISSLServerSocketFactory implements RMIServerSocketFactory {
    public static final String rcsId = "$Id: RMISSLServerSocketFactory.java,v 1.2 2009/05/05 15:53:03 dir Exp $";
    
    private static Logger logger = LogMgr.getInstance().getLogger(RMISSLServerSocketFactory.class);
    private static String sslProtocol = "TLS";
    private InetAddress inetAddress = null;
    private SSLServerSocketFactory sslServerSockFactory = null;
    private boolean clientAuthentication = true;

    /**
     * Constructor.
     * @param keyStore The key store.
     * @param ksPassword The key store password.
     * @param trustStore The trust store.
     * @param authentication If true then client authentication will be performed on SSL connect,
     * @throws Exception In case of any SSL error.
     */
    public RMISSLServerSocketFactory(KeyStore keyStore, char[] ksPassword, KeyStore trustStore,boolean authentication) throws Exception {
	this(null,keyStore,ksPassword,trustStore,authentication);
    }

    /**
     * Constructor.
     * @param inetAddress The IP address.
     * @param keyStore The key store.
     * @param ksPassword The key store password.
     * @param trustStore The trust store.
     * @param authentication If true then client authentication will be performed on SSL connect,
     * @throws Exception In case of any SSL error.
     */
    public RMISSLServerSocketFactory(InetAddress inetAddress, KeyStore keyStore, char[] ksPassword,
				     KeyStore trustStore, boolean authentication)
	throws Exception {
        if(logger.isDebugEnabled())
	    logger.debug("enter RMISSLServerSocketFactory constructor:  clientAuthentication = "+authentication);

        this.inetAddress = inetAddress;
	clientAuthentication = authentication;

	try {
            SSLContext sslContext = javax.net.ssl.SSLContext.getInstance(sslProtocol);
            KeyManagerFactory keyMngrFactory = null;
            KeyManager[] theClientKM = null;
            TrustManager[] theTrustKM = null;
            keyMngrFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyMngrFactory.init(keyStore, ksPassword);
            theClientKM = keyMngrFactory.getKeyManagers();
            TrustManagerFactory trustMngrFactory = null;
            trustMngrFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustMngrFactory.init(trustStore);
            theTrustKM = trustMngrFactory.getTrustManagers();
            sslContext.init(theClientKM, theTrustKM, null);
            sslServerSockFactory = sslContext.getServerSocketFactory();
            if(logger.isDebugEnabled())
            	logger.debug("RMISSLServerSocketFactory constructor:  SSLSocketFactory is created successful");
	} 
	catch(Exception exc) {
	    logger.error("SINLME0150", exc.getMessage());
	    throw exc;
	}
    }

    public ServerSocket createServerSocket(int port) throws IOException {
    	if(logger.isDebugEnabled())
    		logger.debug("enter createServerSocket( "+port +")");
    	SSLServerSocket serverSocket = (SSLServerSocket) sslServerSockFactory.createServerSocket(port,
    			0,
    			inetAddress);
    	serverSocket.setNeedClientAuth(clientAuthentication);
    	if(logger.isDebugEnabled())
    		logger.debug("createServerSocket(): socket is created.");
    	return serverSocket;
    }
}
