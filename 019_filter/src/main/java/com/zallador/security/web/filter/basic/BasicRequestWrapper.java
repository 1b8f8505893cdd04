package com.zallador.security.web.filter.basic;

import com.zallador.security.web.filter.RequestWrapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;

public class BasicRequestWrapper extends RequestWrapper {

	public BasicRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/**
	 * <p>
	 * It checks whether the request carries a basic authorization header.
	 * </p>
	 * 
	 * @return True if an authorization header with the basic scheme is present.
	 */
	public boolean hasCredentials() {
		String authorizationHeader = getAuthorizationHeader();
		if (authorizationHeader == null) {
			return false;
		}
		// The scheme check ignores case, and decodeAuthorizationHeader strips the first six
		// characters whatever their case.
		if (!authorizationHeader.toLowerCase().startsWith("basic ")) {
			return false;
		}
		return true;
	}

	/**
	 * <p>
	 * It decodes the basic authentication header, splits it into username and
	 * password and returns the username.
	 * </p>
	 * 
	 * @return The username from the basic authentication header.
	 */
	public String getUsername() {
		try {
			String decoded = decodeAuthorizationHeader();
			// The split is at the first colon, so a decoded "user:pa:ss" gives username "user" and
			// password "pa:ss".
			int colon = decoded.indexOf(':');
			return decoded.substring(0, colon);
		} catch (IOException exception) {
			// Header could not be decoded
			return null;
		}
	}

	/**
	 * <p>
	 * It decodes the basic authentication header, splits it into username and
	 * password and returns the password.
	 * </p>
	 * 
	 * @return The password from the basic authentication header.
	 */
	public char[] getPassword() {
		try {
			String decoded = decodeAuthorizationHeader();
			int colon = decoded.indexOf(':');
			return decoded.substring(colon + 1).toCharArray();
		} catch (IOException exception) {
			// Header could not be decoded
			return null;
		}
	}

	@Override
	public String getAuthType() {
		return HttpServletRequest.BASIC_AUTH;
	}

	private String decodeAuthorizationHeader() throws IOException {
		String header = getAuthorizationHeader();
		String encoded = header.substring("Basic ".length());
		String decoded;
		try {
			// Bytes are turned into text as UTF-8.
			decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException("Authorization header is not valid Base64", e);
		}
		if (decoded.indexOf(':') < 0) {
			throw new IOException("Authorization header holds no colon");
		}
		return decoded;
	}

	private String getAuthorizationHeader() {
		return getHttpRequest().getHeader("Authorization");
	}

}
