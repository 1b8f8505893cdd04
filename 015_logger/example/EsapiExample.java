import com.zallador.security.sin.esapi.IEncoder;
import com.zallador.security.sin.esapi.IValidator;
import com.zallador.security.sin.esapi.SanitizationFactory;
import com.zallador.security.sin.esapi.ServiceFactory;

import java.util.Set;

/**
 * The ESAPI wrappers of 014 through ServiceFactory and SanitizationFactory, with ESAPI's log going
 * through the factory of 015 that ESAPI.properties (beside this file) names. See README.md.
 */
public class EsapiExample {

    public static void main(String[] args) throws Exception {
        String input = args.length > 0 ? args[0] : "<script>alert('x & y')</script>";
        IEncoder encoder = new ServiceFactory().getEncoder();
        System.out.println("HTML:       " + encoder.encodeForHTML(input));
        System.out.println("URL:        " + encoder.encodeForURL(input));
        System.out.println("JavaScript: " + encoder.encodeForJavaScript(input));

        IValidator validator = new SanitizationFactory().getValidator();
        System.out.println("valid 'hello world': " + validator.getValidString("hello world", 40));
        // double encoded: ESAPI logs an intrusion, the validator answers null
        System.out.println("valid '%253Cb%253E': " + validator.getValidString("%253Cb%253E", 40));

        System.out.println("random:     " + new ServiceFactory().getRandomizer().getRandomString(16,
                Set.of('a', 'b', 'c', 'd', 'e', 'f', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9')));
    }
}
