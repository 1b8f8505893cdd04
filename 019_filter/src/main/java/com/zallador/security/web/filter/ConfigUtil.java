/*
 * Resolves servlet-context settings shared by the login and privileged-execution filters: the
 * session attribute key that holds the authenticated Subject (with a fixed fallback), a realm read
 * from the session, and a comma-list parser.
 */
package com.zallador.security.web.filter;

import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigUtil {

	private static final Logger LOG = LoggerFactory.getLogger(ConfigUtil.class);
	public static final String SUBJECT_SESSION_ATTRIBUTE_KEY_NAME = "subjectSessionAttributeKey";

	public static final String DEFAULT_SUBJECT_SESSION_ATTRIBUTE_KEY = "javax.security.auth.subject";

	public static final String REALM_KEY = "javax.security.auth.realm";

	/**
	 * Reads the context init parameter on every call and never returns null; when the parameter is
	 * absent the default is returned and an info line is logged each time.
	 */
	public static String getSubjectSessionAttributeKey(ServletContext context) {
		String key = context.getInitParameter(SUBJECT_SESSION_ATTRIBUTE_KEY_NAME);
		if (key == null) {
			LOG.info("Context parameter " + SUBJECT_SESSION_ATTRIBUTE_KEY_NAME + " not defined. Using default value " +
					DEFAULT_SUBJECT_SESSION_ATTRIBUTE_KEY);
			key = DEFAULT_SUBJECT_SESSION_ATTRIBUTE_KEY;
		}
		return key;
	}

    public static String getDefaultSubjectSessionAttributeKey() {
        return DEFAULT_SUBJECT_SESSION_ATTRIBUTE_KEY;
    }

    public static String getSessionRealm( HttpSession session )
    {
        return (String) session.getAttribute( REALM_KEY );
    }

    /**
     * Splits on commas and trims each piece; duplicates collapse and order is lost, so " x , y ,x"
     * yields {x, y}, and null yields an empty set.
     */
    public static Set<String> parse(String commaSeparatedStringList) {
        Set<String> result = new HashSet<String>();
        if (commaSeparatedStringList == null) {
            return result;
        }
        String[] urlStrings = commaSeparatedStringList.split(",");
        for (String urlString : urlStrings) {
            result.add(urlString.trim());
        }
        return result;
    }


}
