package com.zallador.security.jaas.login.custom.apple;

import com.zallador.security.jaas.util.logger.LogMgr;
import com.zallador.security.jaas.util.logger.Logger;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

/**
 * This class implements a builder, capable of constructing various types of
 * authentication URLs. URL is built from the URL given at the configuration or
 * it is completely custom URL.
 *
 *
 */
public class AppleUrlCreator {

/**
  * String containing CVS revision ID of the class
  */
    public static final String rcsId = "$Id: AppleUrlCreator.java 152487 2010-09-13 14:17:51Z devuser $";

    /**
     * Debug output is always wrapped in isDebugEnabled() so the message string is built only when
     * debug logging is on.
     */
    private static Logger logger = LogMgr.getInstance().getLogger(AppleUrlCreator.class);

    private static final String COOKIE_PLACEHOLDER = "<cookie>";
    private static final String IP_MACHINE_PALCEHOLDER = "<ipMachine>";
    private static final String APP_ID_PALCEHOLDER = "<appID>";
    private static final String APP_ADMIN_PASS_PALCEHOLDER = "<appAdminPassword>";
    private static final String LOCAL_IP = "ip";

    private String appleCookie = null;
    private URL createdURL = null;
    AppleConfigProps appleConfigProps = null;
    HttpServletRequest servletRequest = null;

    /**
     * Constructor, initializing data members required for URL construction
     *
     * @param cookie
     *            SSO cookie associated with the request.
     * @param acp
     *            Apple configuration parameters, obtained from config/par file
     *            of the application
     * @param req
     *            HttpServletRequest which is the basis for this login module
     */
    public AppleUrlCreator(String cookie, AppleConfigProps acp, HttpServletRequest req)
            throws LoginException {
        if (logger.isDebugEnabled()) {
            logger.debug("enter AppleUrlCreator()");
        }

        // All three arguments are required. A null one fails before any field is set or any URL is
        // built.
        if (cookie == null || acp == null || req == null) {
            String errorMsg = "AppleUrlCreator could not be created. Invalid parameters.";
            logger.error("SINLME0228");
            throw new LoginException(errorMsg);
        }
        // These fields must be set before constructURL(), which reads all of them.
        this.appleCookie = cookie;
        this.appleConfigProps = acp;
        this.servletRequest = req;
        // Constructs URL based on all the data members
        constructURL();
        if (logger.isDebugEnabled()) {
            logger.debug("exit AppleUrlCreator()");
        }
    }

    /**
     * Gets the constructed URL
     *
     * @return Constructed URL
     */
    public URL getURL() {
        // Never null once the constructor returns, because every failure in constructURL() throws
        // instead of leaving the field unset.
        return this.createdURL;
    }

    /**
     * Construct URL from the data comming from config file or custom and
     * stores it as the URL used for contacting the DS server for validation
     * of the cookie
     */
    private void constructURL() throws LoginException {

        if (logger.isDebugEnabled()) {
            logger.debug("enter constructURL()");
        }
        StringBuffer resultURL = null;
        String authURL = this.appleConfigProps.getAuthenticationURL();
        String authURLCustom = this.appleConfigProps.getAuthenticationURLCustom();

        // At least one form is required. When both are set, auth_url wins and auth_url_custom is
        // ignored.
        if ((authURL == null) && (authURLCustom == null)) {
            String errorMsg = "constructURL: Neither auth_url ,nor auth_url_custom is specified!";
            logger.error("SINLME0229", new Object[]{"auth_url","auth_url_custom"});
            throw new LoginException(errorMsg);
        }
        String adminPass = this.appleConfigProps.getApplicationAdminPassword();

        // The admin password is required by both forms. It goes into the URL without encoding;
        // only the cookie is encoded.
        if (adminPass == null) {
            String errorMsg = "constructURL: appAdminPassword is required!";

            logger.error("SINLME0230", new Object[]{"appAdminPassword"});
            throw new LoginException(errorMsg);
        }

        if (authURL != null) {
            if (logger.isDebugEnabled()) {
                logger.debug("constructURL: auth_url is specified.");
            }
            // Without the <appID> placeholder, the URL must already hold the text "appID"
            // anywhere. This is a plain substring check.
            if (authURL.contains(APP_ID_PALCEHOLDER)) {
                if (this.appleConfigProps.getApplicationID() == null) {
                    String errorMsg = "appID is not specified as config property.";
                    logger.error("SINLME0231", new Object[]{"appID"});
                    throw new LoginException(errorMsg);
                }

                authURL = authURL.replace(APP_ID_PALCEHOLDER, this.appleConfigProps
                        .getApplicationID());
            } else {
                if (!authURL.contains("appID")) {
                    String errorMsg = "appID is not specified in the URL.";
                    logger.error("SINLME0232", new Object[]{"appID"});
                    throw new LoginException(errorMsg);

                }
            }

            // Placeholders are handled in a fixed order: <ipMachine>, <appAdminPassword>,
            // <cookie>. Each must appear, and replace() fills every occurrence.
            if (!authURL.contains(IP_MACHINE_PALCEHOLDER)) {
                String errorMsg = "<ipMachine> could not be fund in the URL";
                logger.error("SINLME0233", new Object[]{"<ipMachine>"});
                throw new LoginException(errorMsg);
            }
            authURL = authURL.replace(IP_MACHINE_PALCEHOLDER, getRemoteIP());
            if (!authURL.contains(APP_ADMIN_PASS_PALCEHOLDER)) {
                String errorMsg = "<appAdminPassword> could not be found in the URL";
                logger.error("SINLME0234", new Object[]{"<appAdminPassword>"});
                throw new LoginException(errorMsg);
            }
            authURL = authURL.replace(APP_ADMIN_PASS_PALCEHOLDER, adminPass);

            if (!authURL.contains(COOKIE_PLACEHOLDER)) {
                String errorMsg = "<cookie> could not be found in the URL";
                logger.error("SINLME0235", new Object[]{"<cookie>"});
                throw new LoginException(errorMsg);
            }

            // Only the cookie is URL-encoded; for example "a b+c" becomes "a+b%2Bc".
            authURL = authURL.replace(COOKIE_PLACEHOLDER, encodeQueryValue(this.appleCookie));
            try {
                // The URL is parsed here only to read the func list. The final URL object is built
                // again after the branches.
                URL currentURL = new URL(authURL);
                String func = AppleCommonTools.getQueryElemFromURL("&func=", currentURL);
                String newFuncs = AppleCommonTools.addRequieredFunc(func, this.appleConfigProps
                        .getRequiredFuncs());
                if (logger.isDebugEnabled()) {
                    logger.debug("constructURL: Extracted func list=" + func + " New func list="
                            + newFuncs);
                }
                // replace() swaps the extracted func text only where it follows "&func=". A URL
                // without a func parameter gets one.
                if (func == null) {
                    authURL = authURL + AppleCommonConstants.FUNC_URL_QUERY_FIELD + newFuncs;
                } else {
                    authURL = authURL.replace("&func=" + func, "&func=" + newFuncs);
                }
                resultURL = new StringBuffer(authURL);
            } catch (MalformedURLException ex) {
                String errorMsg = "Cannot create url from auth_url" + ex;
                logger.error("SINLME0236", new Object[]{"auth_url" + ex});
                throw new LoginException(errorMsg);
            }

        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("constructURL: auth_url_custom is specified.");
            }
            if (this.appleConfigProps.getApplicationID() == null) {
                String errorMsg = "appID configuration parameter is not specified.";
                logger.debug(errorMsg);
                throw new LoginException(errorMsg);
            }
            // For a base of "<base>", this yields
            // "<base>?appID=A&appAdminPassword=P&ip=<remote>&func=F&cookie=<encoded>". The func
            // list is taken as configured, with no required funcs merged in.
            resultURL = new StringBuffer(authURLCustom);

            // Both "x" and "x?" lead to "x?appID=...". appID must come first because every later
            // element starts with "&".
            if (!authURLCustom.endsWith("?")) {
                resultURL.append("?");
            }

            // append appID
            resultURL.append("appID");
            resultURL.append("=");
            resultURL.append(this.appleConfigProps.getApplicationID());

            // append appAdminPassword
            addQueryElement(resultURL, "appAdminPassword", adminPass);

            // append ip (always IP of client machine)
            addQueryElement(resultURL, LOCAL_IP, getRemoteIP());

            // append func
            addQueryElement(resultURL, "func", this.appleConfigProps.getFuncList());

            // append cookie
            addQueryElement(resultURL, "cookie", encodeQueryValue(appleCookie));
        }
        try {
            // Any exception is wrapped as LoginException, so callers only deal with that type.
            this.createdURL = new URL(resultURL.toString());
        } catch (Exception mue) {
            String errorMessage = "Can not create URL " + mue;
            logger.error("SINLME0250", mue);
            throw new LoginException(errorMessage);
        }

        if (logger.isDebugEnabled()) {
            logger.debug("exit constructURL()");
        }
    }

    /**
     * Add query element (field-value) combination to the preconstructed URL
     *
     * @param resultURL
     *            Preconstructed URL
     * @param field
     *            Query element of the URL
     * @param value
     *            Value associated with the query element field
     */
    private void addQueryElement(StringBuffer resultURL, String field, String value) {
        // The leading "&" assumes at least one parameter has already been appended after "?".
        resultURL.append("&");
        resultURL.append(field);
        resultURL.append("=");
        resultURL.append(value);
    }

    /**
     * Encodes a value for use inside the query part of the URL
     *
     * @param value
     *            Value to encode
     * @return URL-encoded value
     */
    private String encodeQueryValue(String value) throws LoginException {
        try {
            // UTF-8 is a charset every Java platform must support, so this catch is not expected
            // to run.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new LoginException("Can not encode URL value " + e);
        }
    }

    /**
     * Obtains requester's IP address
     *
     * @return Remote IP address
     */
    private String getRemoteIP() {
        String ipAddr = null;
        // This is the address of the client or the last proxy that sent the request, with no
        // forwarding headers consulted.
        ipAddr = this.servletRequest.getRemoteAddr();
        if (logger.isDebugEnabled()) {
            logger.debug("getRemoteIP: IP=" + ipAddr);
        }
        return ipAddr;
    }
}
