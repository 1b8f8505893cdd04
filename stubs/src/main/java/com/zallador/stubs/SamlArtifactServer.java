/*
 * Stand-in for a SAML 1.1 identity provider with an artifact resolution endpoint, which cannot be
 * had. It is an HTTP server bound to 127.0.0.1: it signs users of a users file in, issues a type
 * 0x0001 artifact for the assertion it makes for them, and answers a SOAP samlp:Request for that
 * artifact with that assertion, once.
 */
package com.zallador.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Users file (properties): {@code <user>=<password>}. {@code POST /sso} (user, password, target)
 * redirects to {@code target?SAMLart=<artifact>}; {@code POST /resolve} is the SOAP artifact
 * resolution endpoint.
 */
public final class SamlArtifactServer {

    private static final String PROTOCOL = "urn:oasis:names:tc:SAML:1.0:protocol";

    private final Properties users = new Properties();
    private final Map<String, String[]> issued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private String issuer;
    private byte[] sourceId;

    /** Usage: SamlArtifactServer port usersFile */
    public static void main(String[] args) throws Exception {
        SamlArtifactServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("SAML 1.1 IdP stand-in on " + s.issuer);
    }

    public static SamlArtifactServer start(int port, String usersFile) throws Exception {
        SamlArtifactServer s = new SamlArtifactServer();
        try (InputStream in = new FileInputStream(usersFile)) {
            s.users.load(in);
        }
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.issuer = "http://127.0.0.1:" + s.server.getAddress().getPort() + "/";
        s.sourceId = MessageDigest.getInstance("SHA-1").digest(s.issuer.getBytes(StandardCharsets.UTF_8));
        s.server.createContext("/sso", s::sso);
        s.server.createContext("/resolve", s::resolve);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void sso(HttpExchange ex) throws IOException {
        Map<String, String> form = AppleDsServer.query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String user = form.get("user");
        String target = form.get("target");
        if (user == null || target == null || !users.getProperty(user, "").equals(form.get("password"))
                || form.get("password") == null) {
            answer(ex, 401, "text/plain", "unknown user or wrong password");
            return;
        }
        byte[] handle = new byte[20];
        random.nextBytes(handle);
        issued.put(HexFormat.of().formatHex(handle), new String[] {user, Instant.now().toString()});
        byte[] artifact = new byte[42];
        artifact[1] = 1;
        System.arraycopy(sourceId, 0, artifact, 2, 20);
        System.arraycopy(handle, 0, artifact, 22, 20);
        String art = Base64.getEncoder().encodeToString(artifact);
        ex.getResponseHeaders().add("Location", target + (target.contains("?") ? "&" : "?") + "SAMLart="
                + URLEncoder.encode(art, StandardCharsets.UTF_8));
        answer(ex, 302, "text/plain", art);
    }

    private void resolve(HttpExchange ex) throws IOException {
        String requestId = null;
        String statusCode = "samlp:Requester";
        String assertion = "";
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()));
            NodeList requests = doc.getElementsByTagNameNS(PROTOCOL, "Request");
            Element request = requests.getLength() == 1 ? (Element) requests.item(0) : null;
            NodeList artifacts = doc.getElementsByTagNameNS(PROTOCOL, "AssertionArtifact");
            if (request != null && request.getAttribute("RequestID").matches("[_A-Za-z][-._A-Za-z0-9]*")
                    && artifacts.getLength() == 1) {
                requestId = request.getAttribute("RequestID");
                byte[] art = Base64.getDecoder().decode(artifacts.item(0).getTextContent().trim());
                statusCode = "samlp:Success";
                if (art.length == 42 && art[0] == 0 && art[1] == 1
                        && Arrays.equals(Arrays.copyOfRange(art, 2, 22), sourceId)) {
                    String[] entry = issued.remove(HexFormat.of().formatHex(Arrays.copyOfRange(art, 22, 42)));
                    if (entry != null) {
                        assertion = assertion(entry[0], entry[1]);
                    }
                }
            }
        } catch (Exception e) {
            statusCode = "samlp:Requester";
        }
        String now = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
        String body = "<soap11:Envelope xmlns:soap11=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap11:Body>"
                + "<samlp:Response xmlns:samlp=\"" + PROTOCOL + "\" xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\""
                + " MajorVersion=\"1\" MinorVersion=\"1\" ResponseID=\"_" + id() + "\" IssueInstant=\"" + now + "\""
                + (requestId == null ? "" : " InResponseTo=\"" + requestId + "\"") + ">"
                + "<samlp:Status><samlp:StatusCode Value=\"" + statusCode + "\"/></samlp:Status>" + assertion
                + "</samlp:Response></soap11:Body></soap11:Envelope>";
        answer(ex, 200, "text/xml; charset=UTF-8", body);
    }

    private String assertion(String user, String authInstant) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        return "<saml:Assertion MajorVersion=\"1\" MinorVersion=\"1\" AssertionID=\"_" + id() + "\" Issuer=\""
                + issuer + "\" IssueInstant=\"" + now + "\"><saml:Conditions NotBefore=\"" + now.minusSeconds(60)
                + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\"/>"
                + "<saml:AuthenticationStatement AuthenticationMethod=\"urn:oasis:names:tc:SAML:1.0:am:password\""
                + " AuthenticationInstant=\"" + authInstant + "\"><saml:Subject><saml:NameIdentifier>" + escape(user)
                + "</saml:NameIdentifier><saml:SubjectConfirmation><saml:ConfirmationMethod>"
                + "urn:oasis:names:tc:SAML:1.0:cm:artifact</saml:ConfirmationMethod></saml:SubjectConfirmation>"
                + "</saml:Subject></saml:AuthenticationStatement></saml:Assertion>";
    }

    private String id() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void answer(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
