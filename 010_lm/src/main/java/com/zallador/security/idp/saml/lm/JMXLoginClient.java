package com.zallador.security.idp.saml.lm;

import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;

import java.util.Map;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

/**
 * An example client of JMXLoginServer: logs in with a user and password through a JAAS entry that
 * issues a SAML assertion (for example SAMLIssue20) and prints the assertion, then the principals
 * that the entry SAMLValidate reads from it; given the server's service URL, it connects with
 * {user, assertion} and prints the connection ID, which names the principals the server logged in.
 * Arguments: JAAS entry, user, password[, service URL].
 */
public class JMXLoginClient {

	static Subject login(String entry, SagCredentials credentials) throws Exception {
		LoginContext context = new LoginContext(entry, new SagCallbackHandler(credentials));
		context.login();
		return context.getSubject();
	}

	public static void main(String[] args) throws Exception {
		SagCredentials credentials = new SagCredentials();
		credentials.setUserName(args[1]);
		credentials.setPassword(args[2].toCharArray());
		String assertion = login(args[0], credentials).getPrivateCredentials(String.class).iterator().next();
		System.out.println(assertion);
		SagCredentials token = new SagCredentials();
		token.setDelegationToken(assertion);
		System.out.println(login("SAMLValidate", token));
		if (args.length > 3) {
			try (JMXConnector client = JMXConnectorFactory.connect(new JMXServiceURL(args[3]),
					Map.of(JMXConnector.CREDENTIALS, new String[] {args[1], assertion}))) {
				System.out.println("JMX connection: " + client.getConnectionId());
			}
		}
	}
}
