/*
 * Answers SAML 2.0 HTTP-Redirect authentication requests for one service provider. init reads the
 * SP metadata file, collects its assertion consumer service locations and builds a
 * SecurityTokenService whose relying-party lookup knows only that SP's entity ID. doGet first logs
 * the user in with HTTP Basic credentials through a JAAS LoginContext, then inflates and processes
 * the SAMLRequest and pins its consumer URL to a listed one. It builds a Response carrying the
 * user's role and group principals and returns it as a self-submitting HTML form. init must run
 * before doGet, which reads the idp field and the consumerServices list it fills.
 */
package com.zallador.security.webapp;

import com.zallador.security.identity.api.IDPConfiguration;
import com.zallador.security.identity.api.KeyProvider;
import com.zallador.security.identity.api.RelyingPartyConfiguration;
import com.zallador.security.identity.api.SecurityTokenService;
import com.zallador.security.identity.api.SecurityTokenServiceException;
import com.zallador.security.identity.api.SecurityTokenServiceFactory;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.login.SagCredentials;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.opensaml.saml2.core.AuthnRequest;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.util.XMLHelper;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Example IdP endpoint on the IdP API of 008: it takes the AuthnRequest of an HTTP-Redirect
 * ({@code SAMLRequest}), logs the user in with HTTP Basic credentials against a JAAS realm, and
 * posts the signed Response with the user's roles and groups to the assertion consumer service the
 * AuthnRequest names if the SP metadata lists it, else to the first one listed. The SP it answers
 * is the one of the SP metadata file. Init parameters: {@code
 * identityUrl}, {@code keystore} ({@code sp} key for the SP, {@code idp} key signing, password
 * changeit), {@code spMetadata}, {@code realm}.
 */
public class IdpServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * Built once in init and then shared by every request; transient, so it stays out of the
     * servlet's serialized form.
     */
    private transient SecurityTokenService idp;
    private String realm;
    /**
     * Locations in metadata document order. Entry 0 is the fallback in doGet, so if this list is
     * empty, every request whose URL is not listed gets a 400.
     */
    private final List<String> consumerServices = new ArrayList<String>();

    @Override
    public void init() throws ServletException {
        realm = getInitParameter("realm");
        try {
            // The factory is namespace-aware, which getElementsByTagNameNS below needs; without it
            // that lookup would match nothing.
            Element sp = DocumentBuilderFactory.newDefaultNSInstance().newDocumentBuilder()
                    .parse(new File(getInitParameter("spMetadata"))).getDocumentElement();
            String spEntityId = sp.getAttribute("entityID");
            // Collects every AssertionConsumerService in the tree, whatever its binding or index.
            NodeList services = sp.getElementsByTagNameNS("urn:oasis:names:tc:SAML:2.0:metadata", "AssertionConsumerService");
            for (int i = 0; i < services.getLength(); i++) {
                consumerServices.add(((Element) services.item(i)).getAttribute("Location"));
            }
            // Every getter returns null; the consumer URL is enforced on the AuthnRequest in doGet
            // instead.
            RelyingPartyConfiguration relyingParty = new RelyingPartyConfiguration() {
                @Override
                public X509Certificate[] getSignatureVerificationCertificates() {
                    // the redirect binding signs the query string, not the request XML
                    return null;
                }

                @Override
                public String getSignatureAlgorithm() {
                    return null;
                }

                @Override
                public URL getAssertionConsumerServiceURL() {
                    // the one of the AuthnRequest, chosen in doGet
                    return null;
                }
            };
            // One password opens both the JKS keystore and the key stored under the alias idp.
            char[] password = "changeit".toCharArray();
            KeyProvider keys = new KeyProvider(new File(getInitParameter("keystore")).toURI().toURL(), password, "JKS", "idp", password);
            // The lookup returns the relying-party configuration only for the metadata's entityID;
            // any other entity ID gets null.
            idp = SecurityTokenServiceFactory.getInstance().createSecurityTokenService(
                    new IDPConfiguration(new URL(getInitParameter("identityUrl")), 300000, keys),
                    entityId -> spEntityId.equals(entityId) ? relyingParty : null);
        } catch (Exception e) {
            // Any failure here fails the servlet's init, so no request is served with a half-built
            // configuration. Examples are a missing init parameter, unparsable metadata, a
            // malformed URL or an unreadable keystore.
            throw new ServletException("Cannot read the IdP configuration", e);
        }
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Null when the header is absent or malformed, which leads to the same 401 as a rejected
        // login.
        SagCredentials credentials = basicCredentials(request.getHeader("Authorization"));
        Subject user = null;
        if (credentials != null) {
            try {
                LoginContext login = new LoginContext(realm, new SagCallbackHandler(credentials));
                login.login();
                user = login.getSubject();
            } catch (LoginException e) {
                // A rejected password and missing credentials both leave user null, so both are
                // answered below with one challenge.
                user = null;
            }
        }
        if (user == null) {
            // The challenge lets a browser prompt for credentials and repeat the request.
            response.setHeader("WWW-Authenticate", "Basic realm=\"IdP\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
            return;
        }
        try {
            // The MIME decoder tolerates line breaks in the parameter. A missing SAMLRequest
            // (null) or invalid Base64 throws a RuntimeException, which ends in the 400 below.
            byte[] deflated = Base64.getMimeDecoder().decode(request.getParameter("SAMLRequest"));
            // Inflater(true) reads raw DEFLATE data with no zlib header or checksum, as the
            // Redirect binding sends it.
            String xml = new String(new InflaterInputStream(new ByteArrayInputStream(deflated), new Inflater(true)).readAllBytes(),
                    StandardCharsets.UTF_8);
            AuthnRequest authnRequest = idp.processAuthnRequest(xml);
            if (!consumerServices.contains(authnRequest.getAssertionConsumerServiceURL())) {
                authnRequest.setAssertionConsumerServiceURL(consumerServices.get(0));
            }
            // Each role name maps to itself. The LinkedHashMap keeps principal iteration order,
            // and duplicate names collapse into one entry.
            Map<String, String> roles = new LinkedHashMap<String, String>();
            for (Principal role : user.getPrincipals(SagRolePrincipal.class)) {
                roles.put(role.getName(), role.getName());
            }
            String[] groups = user.getPrincipals(SagGroupPrincipal.class).stream().map(Principal::getName).toArray(String[]::new);
            Response answer = idp.generateResponse(null, credentials.getUserName(), roles, groups, null, authnRequest);
            // The POST binding carries the Response as plain Base64 of the XML, with no deflate
            // step.
            String samlResponse = Base64.getEncoder().encodeToString(XMLHelper.nodeToString(answer.getDOM()).getBytes(StandardCharsets.UTF_8));
            String relayState = request.getParameter("RelayState");
            response.setContentType("text/html;charset=UTF-8");
            // The onload handler submits the form at once to the Response's destination; the
            // noscript button lets a user without JavaScript continue.
            response.getWriter().print("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\""
                    + answer.getDestination() + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + samlResponse + "\"/>"
                    + (relayState == null ? "" : "<input type=\"hidden\" name=\"RelayState\" value=\""
                            + relayState.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"/>")
                    + "<noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>");
        } catch (SecurityTokenServiceException | RuntimeException e) {
            // Token service rejections and runtime errors such as bad Base64, a missing parameter
            // or an empty consumer list all become a 400 carrying the exception message.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
        }
    }

    /**
     * The user name and password of a Basic Authorization header, or null.
     */
    private static SagCredentials basicCredentials(String authorization) {
        // The scheme match is case-sensitive, so a header starting with "basic " yields null.
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String decoded;
        try {
            // The substring after six characters drops "Basic ", and trim drops stray whitespace
            // before decoding.
            decoded = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Only the first colon splits the pair, so passwords may contain colons. "bob:a:b" gives
        // user bob and password "a:b", and "x:" gives user x with an empty password.
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        SagCredentials credentials = new SagCredentials();
        credentials.setUserName(decoded.substring(0, colon));
        credentials.setPassword(decoded.substring(colon + 1).toCharArray());
        return credentials;
    }
}
