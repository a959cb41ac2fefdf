/*
 * Boots the web app from src/main/webapp in an embedded Tomcat and drives its /env and /proxy
 * paths over real HTTP. A raw ServerSocket on port 9000 acts as the proxy's upstream. Each proxy
 * test calls answer first, so that a one-shot accept waits on the shared executor. It then sends
 * its request through Tomcat and reads the Future to see what the proxy forwarded. The server,
 * port, upstream socket and executor are static and shared, so they are set up once and torn down
 * once per class.
 */
package com.cytelix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the web app through its own web.xml in an embedded Tomcat 7,
 * with an upstream HTTP server on localhost:9000 for the proxy.
 */
public class WebAppTest {

	private static Tomcat tomcat;
	private static int port;
	private static ServerSocket upstream;
	/**
	 * A cached pool lets an upstream handler block in accept while the test thread acts as the
	 * client.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();

	@BeforeClass
	public static void start() throws Exception {
		// The upstream is bound before Tomcat starts, so it is already listening when the first
		// proxied request arrives. Setup fails at once if port 9000 is taken.
		upstream = new ServerSocket(9000);
		tomcat = new Tomcat();
		// Port 0 lets the system pick a free port; the port actually bound is read back once
		// Tomcat has started.
		tomcat.setPort(0);
		tomcat.setBaseDir(new File("target/test-tomcat").getAbsolutePath());
		tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
		tomcat.start();
		port = tomcat.getConnector().getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		tomcat.stop();
		upstream.close();
		executor.shutdownNow();
	}

	@Test
	public void envGetShowsTheRequest() throws Exception {
		// The y value decodes to "<b>". The page must escape it as "&lt;b>", and it must escape
		// the X-Test header value the same way.
		HttpURLConnection c = open("GET", "/env/a/b.txt?x=1&y=%3Cb%3E", null, null);
		c.setRequestProperty("X-Test", "<i>yes");
		assertEquals(200, c.getResponseCode());
		String page = read(c);
		assertTrue(page, page.contains("Request method      <td>GET"));
		assertTrue(page, page.contains("Path info           <td>/a/b.txt"));
		assertTrue(page, page.contains("x-test<td>&lt;i>yes"));
		// The page writes each parameter value with a trailing space before the closing cell tag.
		assertTrue(page, page.contains("<td>x</td><td>1 </td>"));
		assertTrue(page, page.contains("<td>y</td><td>&lt;b> </td>"));
		assertTrue(page, page.contains("No Session"));
	}

	@Test
	public void envPostShowsTheBodyAndTheForm() throws Exception {
		HttpURLConnection c = open("POST", "/env", "text/plain", "a<b\nline2");
		assertEquals(200, c.getResponseCode());
		String page = read(c);
		// The raw body is echoed inside pre with "<" escaped, with a newline before and after it.
		assertTrue(page, page.contains("<h1>Post stream:</h1><hr><pre>\na&lt;b\nline2\n</pre>"));

		c = open("POST", "/env", "application/x-www-form-urlencoded", "name=v%3C1");
		assertEquals(200, c.getResponseCode());
		page = read(c);
		assertTrue(page, page.contains("<h1>Form Values:</h1><table>\n\n<tr><td>name</td><td>v&lt;1 </td>"));
	}

	@Test
	public void proxyForwardsGetAndPost() throws Exception {
		// The answer is queued before the request goes out, so the proxy finds an accept already
		// waiting.
		Future<String> request = answer("HTTP/1.0 201 Created\r\nX-Up: there\r\n\r\nupstream body");
		HttpURLConnection c = open("GET", "/proxy/p?q=1", null, null);
		c.setRequestProperty("X-Test", "yes");
		assertEquals(201, c.getResponseCode());
		assertEquals("there", c.getHeaderField("X-Up"));
		assertEquals("upstream body", read(c));
		// get blocks until the handler has read the whole forwarded request. The proxy sends it as
		// HTTP/1.0 with lower-cased header names.
		String sent = request.get();
		assertTrue(sent, sent.startsWith("GET /proxy/p?q=1 HTTP/1.0\r\n"));
		assertTrue(sent, sent.contains("x-test: yes\r\n"));

		request = answer("HTTP/1.0 200 OK\r\n\r\nposted");
		c = open("POST", "/proxy/form", "text/plain", "hello upstream");
		assertEquals(200, c.getResponseCode());
		assertEquals("posted", read(c));
		sent = request.get();
		assertTrue(sent, sent.startsWith("POST /proxy/form HTTP/1.0\r\n"));
		// Ending with the body proves that it follows the blank line; its Content-Length tells
		// answer how many bytes to read.
		assertTrue(sent, sent.endsWith("\r\n\r\nhello upstream"));
	}

	@Test
	public void proxyAnswers500ForABadStatusLine() throws Exception {
		Future<String> request = answer("garbage\r\n\r\n");
		HttpURLConnection c = open("GET", "/proxy/bad", null, null);
		assertEquals(500, c.getResponseCode());
		// Waiting on the handler makes sure its connection is finished before the next test queues
		// another accept.
		request.get();
	}

	@Test
	public void proxyClosesTheUpstreamWhenTheClientGoesAway() throws Exception {
		// 1 << 25 is 33,554,432 NUL characters, about 32 MiB, far more than the socket buffers
		// hold. The upstream write therefore stays blocked until the proxy reads it or closes the
		// socket.
		Future<String> request = answer("HTTP/1.0 200 OK\r\n\r\n" + new String(new char[1 << 25]));
		Socket client = new Socket("localhost", port);
		// A raw socket lets the client send a request and vanish before any response arrives.
		client.getOutputStream().write("GET /proxy/big HTTP/1.0\r\n\r\n".getBytes("UTF-8"));
		client.close();
		try {
			// A normal return means the proxy read the whole answer, and a timeout throws
			// TimeoutException; either way the test fails.
			request.get(20, TimeUnit.SECONDS);
			fail("the upstream took the whole answer");
		} catch (ExecutionException e) {
			// the proxy closed its upstream socket, so writing the answer failed
		}
	}

	private static HttpURLConnection open(String method, String path, String type, String body) throws IOException {
		// Headers can still be added by callers only when there is no body, since getOutputStream
		// below opens the connection.
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + path).openConnection();
		c.setRequestMethod(method);
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		return c;
	}

	private static String read(HttpURLConnection c) throws IOException {
		// getInputStream throws for status codes of 400 and above, so those bodies come from the
		// error stream.
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) >= 0)
			out.write(b);
		return out.toString("UTF-8");
	}

	/** Upstream: takes one request, gives the answer and returns what was sent. */
	private static Future<String> answer(final String response) {
		return executor.submit(new Callable<String>() {
			public String call() throws Exception {
				Socket socket = upstream.accept();
				try {
					InputStream in = socket.getInputStream();
					StringBuilder sent = new StringBuilder();
					int length = 0;
					String line;
					// Header lines are collected with CRLF restored until the empty line. The 15
					// characters of "content-length:" are skipped to parse the length, whatever
					// the case of the header name.
					do {
						line = readLine(in);
						sent.append(line).append("\r\n");
						if (line.toLowerCase().startsWith("content-length:"))
							length = Integer.parseInt(line.substring(15).trim());
					} while (line.length() > 0);
					for (int i = 0; i < length; i++)
						sent.append((char) in.read());
					OutputStream out = socket.getOutputStream();
					out.write(response.getBytes("UTF-8"));
					out.flush();
					return sent.toString();
				} finally {
					// Closing the socket is what marks the end of an HTTP/1.0 response that has no
					// Content-Length.
					socket.close();
				}
			}
		});
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		// A LF ends the line and CR is dropped. End of stream also ends it, so a connection that
		// closes early gives an empty line, which stops the header loop.
		while ((b = in.read()) >= 0 && b != '\n')
			if (b != '\r')
				line.append((char) b);
		return line.toString();
	}
}
