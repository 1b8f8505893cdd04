/*
 * Checks the Apple DS login pieces one at a time. A response body goes through the content parser,
 * and the test compares the principal it builds, that principal's properties and its groups. Every
 * status other than success, and each malformed body, must end in LoginException. A second test
 * fills the auth_url template from config props and a stub request, expects the func list appended
 * to the result, and expects a plain http validation URL to be refused.
 */
package com.zallador.security.jaas.login.custom.apple;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zallador.security.jaas.principals.SagGroupPrincipal;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/** The rules AppleDSLoginModule rests on: the DS response, its status codes and the validation URL. */
class AppleRulesTest {

    /**
     * The three person fields of a good response; leaving out lastName or prsId makes parsing
     * fail, as shown at the end of the first test.
     */
    static final String PERSON = "prsId=1001\nfirstName=John\nlastName=Doe\n";

    static AppleReponseContentParser parse(String body) throws LoginException {
        // The parser gets a null URL because only parseContent runs here; the body is encoded as
        // UTF-8 bytes.
        AppleReponseContentParser parser = new AppleReponseContentParser(null);
        parser.parseContent(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    @Test
    void responseParsingAndStatusCodes() throws Exception {
        AppleReponseContentParser ok = parse("status=0\n" + PERSON + "allGroups=staff;dev\n");
        assertEquals("1001", ok.getCreatedPrincipal().getName());
        assertEquals("Doe", ok.getCreatedPrincipal().getPropertyAttribute("lastName"));
        // allGroups is split on ';', and group order is kept: "staff;dev" becomes staff then dev.
        assertEquals("staff,dev", ok.getCreatedGroups().stream().map(SagGroupPrincipal::getName).collect(Collectors.joining(",")));

        for (StatusCode code : StatusCode.values()) {
            if (code != StatusCode.STATUS_SUCCESS) {
                // Each non-success code gets a full person body, so the status alone causes the
                // failure; the code's name labels a failing assertion.
                assertThrows(LoginException.class, () -> parse("status=" + code.getCode() + "\n" + PERSON), code.name());
            }
        }
        assertThrows(LoginException.class, () -> parse("status=0\nprsId=1001\nfirstName=John\n"));
        assertThrows(LoginException.class, () -> parse("status=0\nfirstName=John\nlastName=Doe\n"));
        // Missing lastName, missing prsId, and a line holding two '=' are each refused.
        assertThrows(LoginException.class, () -> parse("status=0\n" + PERSON + "note=a=b\n"));
    }

    @Test
    void validationUrlGetsTheRequiredFuncsAndMustBeHttps() throws Exception {
        AppleConfigProps props = new AppleConfigProps(Map.of("appID", "app", "appAdminPassword", "secret",
                "auth_url", "https://ds/validate?appID=<appID>&appAdminPassword=<appAdminPassword>&ip=<ipMachine>&cookie=<cookie>"));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> "getRemoteAddr".equals(m.getName()) ? "10.0.0.9" : null);
        // The placeholders are filled, the cookie "a+b" is URL-encoded to a%2Bb, and
        // func=prsId;firstName;lastName is appended.
        assertEquals("https://ds/validate?appID=app&appAdminPassword=secret&ip=10.0.0.9&cookie=a%2Bb&func=prsId;firstName;lastName",
                new AppleUrlCreator("a+b", props, request).getURL().toString());

        URL plain = new URL("http://127.0.0.1:1/validate?cookie=c");
        // An http URL given to validate must throw LoginException.
        assertThrows(LoginException.class, () -> new AppleCookieValidator().validate(plain, null, new AppleReponseContentParser(plain)));
    }
}
