package com.zallador.security.web.filter;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <p>
 * The class provides generic interface for responses. Each auth-method
 * implementation should extend this class with features specific for the
 * supported auth-method to challenge.
 * </p>
 * 
 */
public class ResponseWrapper extends HttpServletResponseWrapper {

	public ResponseWrapper(HttpServletResponse response) {
		super(response);
	}

	/**
	 * Returns the wrapped HTTP response
	 * 
	 * @return The HTTP response.
	 */
	public HttpServletResponse getHttpResponse() {
		// The constructor takes an HttpServletResponse, so the cast holds unless the wrapped
		// response is replaced.
		return (HttpServletResponse) getResponse();
	}
}
