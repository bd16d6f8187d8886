package de.fenletec.ito.common.proxy.network;

import java.io.IOException;

public class HttpMalformedHeaderException extends IOException {
	/**
	 * Create a new MalformedHeaderException
	 */
	public HttpMalformedHeaderException() {
		super();
	}

	/**
	 * Create a new MalformedHeaderException
	 * 
	 * @param message
	 *            the detail-mesage
	 */
	public HttpMalformedHeaderException(String message) {
		super(message);
	}
}
