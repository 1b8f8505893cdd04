/*
 * Starts the JMX connector server with the JAAS entry JMXLogin, using the issuer keystore from the
 * directory of SAMLAssertLoginModulesTest. It then checks that a plain password is refused, and
 * that a SAML 2.0 assertion issued by SAMLAssertLoginModulesTest lets alice connect. The server is
 * stopped in a finally block.
 */
package com.zallador.security.idp.saml.lm;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;

import org.junit.jupiter.api.Test;

/**
 * A JMX client logs in to the SSL RMI connector server with {user, SAML assertion}; the JAAS entry
 * JMXLogin runs JMXDelegatedAuthLoginModule.
 */
class JMXDelegatedAuthLoginModuleTest {

    @Test
    void assertionLogsInAndPlainPasswordIsRefused() throws Exception {
        String dir = SAMLAssertLoginModulesTest.DIR;
        // Port 0 leaves the choice of port to the system; clients connect through
        // server.getAddress().
        JMXConnectorServer server = JMXLoginServer.start(0, "JMXLogin", dir + "/issuer.jks", "changeit".toCharArray());
        try {
            // A plain password is refused with a SecurityException.
            assertThrows(SecurityException.class, () -> JMXConnectorFactory.connect(server.getAddress(),
                    Map.of(JMXConnector.CREDENTIALS, new String[] {"alice", "secret"})));

            String assertion = SAMLAssertLoginModulesTest.issue("2.0");
            try (JMXConnector client = JMXConnectorFactory.connect(server.getAddress(),
                    Map.of(JMXConnector.CREDENTIALS, new String[] {"alice", assertion}))) {
                assertTrue(client.getMBeanServerConnection().getMBeanCount() > 0);
                // The connection ID must name the user the server logged in.
                assertTrue(client.getConnectionId().contains("alice"), client.getConnectionId());
            }
        } finally {
            server.stop();
        }
    }
}
