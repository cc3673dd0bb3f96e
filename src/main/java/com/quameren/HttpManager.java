/*
 * Fetches a URL with HTTP GET through the MIDP HttpConnection and returns the whole response body
 * as a String. downloadWithQuery joins an optional query to a base URL, downloadText reads the
 * body into a growing buffer, and openConnection sets the request method and headers. The public
 * cookie field is sent as a Cookie header on each connection while it is non-null. Any status
 * other than 200 surfaces as an IOException carrying the code.
 */
package com.quameren;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpManager {
	
	/**
	 * Size of each read; while a known Content-Length is being consumed it also caps the requested
	 * length.
	 */
	private static final int BUFFER_SIZE = 512;
	
	public String cookie = null;
	
	public HttpManager(LPMidlet midlet) {
	}
	
	/**
	 * The query is appended as-is, so the base URL must already end with "?"; for example
	 * ".../get_carriers?" plus "id=12" requests ".../get_carriers?id=12". A null or empty query
	 * fetches the base URL unchanged.
	 */
	public final String downloadWithQuery(String baseUrl, String query) throws IOException, NoGatewayException {
		if (query != null && query.length() > 0) {
			return downloadText(baseUrl + query);
		} else {
			return downloadText(baseUrl);
		}
	}

	private String downloadText(String uri) throws IOException, NoGatewayException {		
		HttpConnection connection = null;
		DataInputStream inputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream(1024 * 50);
		
		try {
			connection = openConnection(uri, HttpConnection.GET);

			if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("HTTP status " + connection.getResponseCode());
			}

			inputStream = connection.openDataInputStream();
			byte[] byteArray = new byte[BUFFER_SIZE];
			long contentLength;
			
			// With a known length, each read asks for at most min(remaining, 512) bytes, so a
			// 1200-byte body is read as requests of 512, 512 and 176; a short read just loops
			// again.
			if ((contentLength = connection.getLength()) != -1) {
				long remaining = contentLength;
				int read = 0;

				while (remaining > 0) {
					if ((read = inputStream.read(byteArray, 0, (int)((remaining < BUFFER_SIZE) ? remaining : BUFFER_SIZE))) != -1) {
						remaining -= read;
						outputStream.write(byteArray, 0, read);
					} else {
						// stream ended before the announced length
						break;
					}
				}
			} else {
				// Length unknown (-1): read until the end of the stream.
				int read = 0;
				while ((read = inputStream.read(byteArray, 0, BUFFER_SIZE)) != -1) {
					outputStream.write(byteArray, 0, read);
				}
			}
			
			inputStream.close();
		} finally {
			// Close errors are swallowed so they cannot replace an exception thrown from the try
			// block.
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				
				if (connection != null) {
					connection.close();
				}
			} catch (IOException ex) {
			}
		}

		return outputStream.toString();
	}

	private HttpConnection openConnection(String uri, String method) throws IOException, NoGatewayException {
		HttpConnection connection = (HttpConnection)Connector.open(uri, Connector.READ_WRITE);
		connection.setRequestMethod(method);
		
		connection.setRequestProperty("User-Agent", "BeaconClient/0.0.1 GenericSignUp");
		connection.setRequestProperty("Pragma", "no-cache");
		connection.setRequestProperty("Cache-Control", "no-store, no-cache, no-transform");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setRequestProperty("Proxy-Connection", "Keep-Alive");
		
		// downloadText passes the HttpConnection.GET constant itself, so its requests take this
		// branch.
		if (method == HttpConnection.GET) {
			connection.setRequestProperty("Content-Type", "application/octet-stream");
		} else {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		}
		
		if (cookie != null) {
			connection.setRequestProperty("Cookie", cookie);
		}
		
		return connection;
	}
	
	public final static class NoGatewayException extends Exception {
		public NoGatewayException(String message) {
			super(message);
		}
	}
	
	public final static class EmptyResultException extends Exception {
		public EmptyResultException(String message) {
			super(message);
		}
	}
}
