/*
 * Status code and message for an HTTP error, where a no-argument instance holds HTTP_OK (200) and
 * an empty message.
 */
package se.hj.jumobile.io.model.data;

import java.io.Serializable;
import java.net.HttpURLConnection;

public class HTTPHandledError implements Serializable {
    private static final long serialVersionUID = 1L;
	public int HTTPStatusCode = HttpURLConnection.HTTP_OK;
	public String errorMessage = "";

	public HTTPHandledError() {
		HTTPStatusCode = HttpURLConnection.HTTP_OK;
		errorMessage = "";
	}

	/**
	 * Stores both values as given, so errorMessage is null if errorMsg is.
	 */
	public HTTPHandledError(int statusCode, String errorMsg) {
		HTTPStatusCode = statusCode;
		errorMessage = errorMsg;
	}
}
