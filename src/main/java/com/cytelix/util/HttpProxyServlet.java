/*
 * Relays each request to an upstream HTTP server over a plain socket, then copies the upstream
 * status, headers and body back into the servlet response. The target is the optional redirectURL
 * init parameter, stored by init without a trailing slash, followed by the request URI (or the
 * include URI) and the query string. HTTP/1.1 is lowered to HTTP/1.0 and keep-alive is dropped,
 * and the body copy reads until the upstream stream ends. Subclasses may supply Basic credentials
 * by overriding credentials().
 */
package com.cytelix.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpProxyServlet extends HttpServlet {

	/**
	 * Upstream base URL without a trailing slash, or null to use the request URI as the whole
	 * target; set in init and only read afterwards.
	 */
	protected String prefixPath;

	public void init() {
		prefixPath = getInitParameter("redirectURL");
		if (prefixPath != null) {
			// Remove a trailing slash (if any).
			if (prefixPath.endsWith("/")) {
				prefixPath = prefixPath.substring(0, prefixPath.length()
						- 1);
			}
		}
	}

	public void service(HttpServletRequest req, HttpServletResponse res)
			throws IOException, ServletException {
		// Construct the redirect URL
                String fullURI = null;
                String requestURI = null;

		// Buffer for copying data
		byte[] buf = new byte[4096];

		// When this servlet runs through a RequestDispatcher include, this attribute holds the
		// included URI, which takes precedence over the outer request's URI.
		if ((requestURI = (String) req
				.getAttribute("javax.servlet.include.request_uri")) == null) {
			requestURI = req.getRequestURI();
		}

		if (prefixPath == null) {
			if (req.getQueryString() != null) {			  
                          fullURI = requestURI + "?" + req.getQueryString();
			}else {
                          fullURI = requestURI;
			}    
		} else {
		    //Assumes that redirectURL is a valid base url (e.g. http://proxy.example:9000)
                    if (req.getQueryString() != null) {
                          fullURI = prefixPath + requestURI + "?" + req.getQueryString();
                    }else{
                          fullURI = prefixPath +requestURI;
                	}
		}
		
		if (fullURI.startsWith("https")) {
			fullURI = "http" + fullURI.substring(5);
		}
		
		System.out.println("fullURI: "+fullURI);

		URL url = new URL(fullURI);
		String host = url.getHost();
		int port = url.getPort();
		if (port == -1) port = 80;
		Socket socket = new Socket(host, port);
		try {
			BufferedOutputStream bufferedOutput = new BufferedOutputStream(socket.getOutputStream());
			PrintStream printStream = new PrintStream(bufferedOutput);
			DataInputStream inputStream = new DataInputStream(
				new BufferedInputStream(socket.getInputStream(), 100)
			);
		
			String httpMethod = req.getMethod();
			String urlFile = url.getFile();
			String httpProtocol = req.getProtocol();
			// Only HTTP/1.1 is lowered; any other protocol string passes through unchanged.
			if (httpProtocol.equals("HTTP/1.1")) {
				httpProtocol = "HTTP/1.0";
			}
			// The request line uses the URL's path and query rather than the absolute URL, for
			// example GET /app/x?a=1 HTTP/1.0.
			String httpQuery = httpMethod +" "+ urlFile +" "+ httpProtocol;
			System.out.println("httpQuery: "+ httpQuery);
		
			printStream.print(httpQuery);
			eol(printStream);
		
			boolean addAuthorization = true;
		
			// forward request headers
			Enumeration headers = req.getHeaderNames();
			while (headers.hasMoreElements()) {
				String hField = (String)headers.nextElement();
				String hValue = req.getHeader(hField);
				// A null value stops header forwarding entirely, so no later headers are sent.
				if (hValue == null) break;
				// Host is replaced with the upstream host name, and a client Authorization header
				// is forwarded as is and suppresses the one built from credentials().
				if (hField.equalsIgnoreCase("host")) hValue = host;
				else if (hField.equalsIgnoreCase("authorization")) addAuthorization = false;
			
				if (hField.equalsIgnoreCase("connection")
					&& hValue.equalsIgnoreCase("keep-alive")
				) continue;
				printStream.print(hField +": "+ hValue);
				eol(printStream);
			}
		
			String credentials = credentials(req);
			if (addAuthorization && credentials != null) {
				printStream.print("authorization: Basic "+ credentials);
				eol(printStream);
			}
		
			eol(printStream);

			if (httpMethod.equals("POST")) {
				ServletInputStream postInput = req.getInputStream();
				int contentLength = req.getContentLength();
				if (contentLength > 0) {
					int len;
					// Copies body chunks until Content-Length bytes are reached or the stream
					// ends; a length of zero or -1 sends no body.
					while (contentLength > 0 && (len = postInput.read(buf)) >= 0) {
						bufferedOutput.write(buf, 0, len);
						contentLength -= len;
					}
				}
			}

			// ready
			bufferedOutput.flush();
			ServletOutputStream outputStream = res.getOutputStream();
		
			// print response's header
			String line = inputStream.readLine();
			if (line != null) {
				// The status line is split on spaces, so "HTTP/1.0 404 Not Found" gives code 404
				// and message "Not Found"; a missing or unparsable code yields 500.
				String[] statuses = splitString(line, " ");
				try {
					int statusCode = Integer.parseInt(statuses[1]);
					String statusMsg = ""; 
					for (int i = 2; i < statuses.length; i++) statusMsg += (i > 2 ? " " : "") + statuses[i];
					res.setStatus(statusCode, statusMsg);
				}
				catch (Exception e) {
					res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "server error");
				}
				while (
					(line = inputStream.readLine()) != null &&
					line.length() > 0
				) {
					// split at the first colon only, values may contain colons
					int colon = line.indexOf(':');
					// Header lines without a colon are skipped, and the upstream Connection header
					// is never copied to the client.
					if (colon < 0) continue;
					String[] header = { line.substring(0, colon), line.substring(colon + 1) };
					header[0] = header[0].trim();
					header[1] = header[1].trim();
					if (! header[0].equalsIgnoreCase("connection"))
						res.setHeader(header[0], header[1]);
				}
			}

			// print response's data
			int len;
			// Streams the body in 4096-byte chunks until end of stream; a read error ends the copy
			// quietly and keeps the bytes already sent.
			while (true) {
				try {
					len = inputStream.read(buf, 0, buf.length);
				}
				catch(IOException e) {
					break;
				}
				if (len < 0) break;
				outputStream.write(buf, 0, len);
			}

			try {
				inputStream.close();
			} catch (IOException ignored) {
			}
		} finally {
			// The socket is closed even when writing the request or reading the response throws.
			socket.close();
		}

	}

	/**
	 * Returns the Basic credentials to send upstream, or null for none.
	 */
	protected String credentials(HttpServletRequest req) {
		// by default does not perform authorization
		return null;
	}

	/**
	 * Writes CRLF directly rather than the platform line separator that println would use.
	 */
	private void eol(PrintStream ps) {
		ps.write('\r');
		ps.write('\n');
	}

	/**
	 * Repeated delimiters produce no empty tokens.
	 */
	private String[] splitString(String in, String token) {
		StringTokenizer st = new StringTokenizer(in, token);
		String[] tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = st.nextToken();
		}
		return tokens;
	}

}
