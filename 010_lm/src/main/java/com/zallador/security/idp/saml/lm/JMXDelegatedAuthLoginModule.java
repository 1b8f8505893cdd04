/*
 * Lets a JMX login carry a SAML delegation assertion in the password field. authenticate parses
 * the password as XML. Text that is not well-formed XML is treated as an ordinary password, and
 * the module returns false. Well-formed XML is validated by AssertionUtil.useAssertion with the
 * module options and stored in the inherited sagSecToken. commit reuses the parent validator's
 * commit, which builds the subject's principals from that token, and abort and logout only drop
 * the token.
 */
package com.zallador.security.idp.saml.lm;

import com.zallador.security.idp.saml.lm.util.AssertionUtil;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.security.auth.login.LoginException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class JMXDelegatedAuthLoginModule extends SAMLAssertValidatorLoginModule {

    private static Logger logger = LogMgr.getInstance().getLogger(JMXDelegatedAuthLoginModule.class);

    @Override
    public boolean abort() throws LoginException {
        logger.debug("Aborting login");

        // Dropping the token means a commit on this instance after abort has nothing to add.
        sagSecToken = null;
        return true;
    }

    @Override
    public boolean logout() throws LoginException {
        logger.debug("Logging out");

        sagSecToken = null;
        return true;
    }

    @Override
    protected void initConfiguration() {
        logger.debug("initConfiguration() : No properties to be set.");
    }

    @Override
    public boolean commit() throws LoginException {
        logger.debug("enter commit()");
        // The parent commit turns sagSecToken into user, group and role principals, and returns
        // false when authenticate stored no token.
        return super.commit();
    }

    @Override
    protected boolean authenticate(SagCredentials userCreds) throws LoginException {
        logger.debug("enter authenticate(SagCredentials). SagCredentials: " + userCreds);

        // Cleared first so that a token from an earlier attempt never survives a failed or non-XML
        // login.
        sagSecToken = null;
        if (userCreds == null) {
            logger.debug("authenticate: SagCredentials is empty. The LoginModule returns FALSE.");
            return false;
        }
        String token = null;

        char[] pass = userCreds.getPassword();

        if (pass != null) {
            // isPassword starts true and flips to false only when the whole value parses as XML,
            // so any failure below leaves it true.
            token = new String(pass);
            boolean isPassword = true;
            try {
                // The parsed Document is discarded, because the parse only checks that the value
                // is well-formed XML and the raw string is what gets validated later.
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // The password field is untrusted input; reject DTDs to prevent external entity resolution
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                DocumentBuilder parser = factory.newDocumentBuilder();
                // The handler only logs, and the outcome depends on whether parse returns
                // normally.
                parser.setErrorHandler(new ErrorHandler() {

                    public void warning(SAXParseException exception) throws SAXException {
                        logger.debug("Warning parsing xml", exception);
                    }

                    public void fatalError(SAXParseException exception) throws SAXException {
                        logger.debug("Credential is not XML document.");
                        logger.debug("authenticate: "
                                + "Delegation token presented in the password field is not vaild XML document.");
                    }

                    public void error(SAXParseException exception) throws SAXException {
                        logger.debug("Error parsing xml", exception);
                    }
                });
                // For example, a password of "secret" fails here with a SAXException and stays a
                // plain password, while "<a/>" parses and goes on to assertion validation.
                parser.parse(new ByteArrayInputStream(token.getBytes("UTF-8")));
                isPassword = false;
            } catch (ParserConfigurationException pce) {
                // This path is also reached if the factory does not support the doctype feature
                // set above, and then every password is treated as plain.
                logger.debug("The password field is not XML document. The login module should be ignored. "
                        + "Please ignore next exception trace.");
                logger.debug("Exception in XML parsing: ", pce);
            } catch (SAXException saxe) {
                logger.debug("The password field is not XML document. The login module should be ignored. "
                        + "Please ignore next exception trace.");
                logger.debug("Exception in XML parsing: ", saxe);
            } catch (IOException ioe) {
                logger.debug("The password field is not XML document. The login module should be ignored. "
                        + "Please ignore next exception trace.");
                logger.debug("Exception in XML parsing: ", ioe);
            } catch (Exception exc) {
                logger.debug("The password field is not XML document. The login module should be ignored. "
                        + "Please ignore next exception trace.");
                logger.debug("Exception in XML parsing: ", exc);
            }
            // Only well-formed XML reaches this point, and from here the module either succeeds or
            // throws, never returning false.
            if (!isPassword) {
                logger.debug("Value of the password field is more like SAML assertion.");
                try {
                    this.sagSecToken = AssertionUtil.useAssertion(token, this.options);
                } catch (Exception exc) {
                    logger.error("SINLME0030", exc);
                    // Validation failures become a LoginException carrying the cause's text,
                    // unlike the non-XML case, which returns false.
                    throw new LoginException("Assertion validation error " + exc.toString());
                }
                if (this.sagSecToken != null) {
                    logger.debug("authenticate: " + this.sagSecToken);
                    logger.debug("leave authenticate(SagCredentials)");
                    logger.debug("The LoginModule returns TRUE.");
                    return true;
                }
                // A well-formed document that useAssertion maps to no token is reported as an
                // error rather than treated as a plain password.
                logger.error("SINLME0031");
                throw new LoginException("Assertion is null.");
            }
            logger.debug("Value of the password field is not XML document." + " The login module returns FALSE.");
            return false;
        }
        // Reached when getPassword() returned null, so there is nothing to inspect.
        logger.debug("authenticate: "
                + "Delegation token is not presented in the password field. This field is empty. "
                + "The LoginModule returns FALSE.");
        return false;
    }
}
