/*
 * Renders an HTML diagnostic page that describes the current request, its form parameters, the
 * session if one exists, and the servlet context. Both doGet and doPost build the whole page in
 * one StringBuffer, calling the same print helpers in a fixed order, then write it with a single
 * println and close the writer. doPost also appends the raw request body. Most request-supplied
 * strings pass through escapeHtml, which neutralises only '<' and '&'.
 */
package com.cytelix.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class EnvServlet extends HttpServlet {
	/**
	 * The page is assembled in memory first so the writer gets one println, and the section order
	 * here is the order the headings appear on the page.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		StringBuffer page = new StringBuffer();
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		page.append("<html><head>").append("<title>Environment Script</title>").append("</head>\n<body>\n").append(
				"<h1>Requested URL:</h1><pre>").append(escapeHtml(request.getRequestURI())).append("</pre>");
		
		printRequest(page, request);
		printForm(page, request);
		printSession(page, request);
		printApplication(page, request);
		
		page.append("</body>").append("</html>");
		pw.println(page.toString());
		pw.close();
	}

	/**
	 * Appends a two-column table of request-line, server and client properties, then one row per
	 * header and one per request attribute. A null value prints as the text "null", because
	 * escapeHtml passes null through and StringBuffer appends null that way.
	 */
	private void printRequest(StringBuffer page, HttpServletRequest request) {
		page.append("<h1>Request Information:</h1><table>").append(
				"<tr><td>Request method      <td>").append(escapeHtml(request.getMethod())).append(
				"<tr><td>Request URI         <td>").append(escapeHtml(request.getRequestURI())).append(
				"<tr><td>Request protocol    <td>").append(escapeHtml(request.getProtocol())).append(
				"<tr><td>Servlet path        <td>").append(request.getServletPath()).append(
				"<tr><td>Path info           <td>").append(escapeHtml(request.getPathInfo())).append(
				"<tr><td>Path translated     <td>").append(escapeHtml(request.getPathTranslated())).append(
				"<tr><td>Query string        <td>").append(escapeHtml(request.getQueryString())).append(
				"<tr><td>Content length      <td>").append(request.getContentLength()).append(
				"<tr><td>Content type        <td>").append(escapeHtml(request.getContentType())).append(
				"<tr><td>Server name         <td>").append(escapeHtml(request.getServerName())).append(
				"<tr><td>Server port         <td>").append(request.getServerPort()).append(
				"<tr><td>Remote user         <td>").append(escapeHtml(request.getRemoteUser())).append(
				"<tr><td>Remote address      <td>").append(request.getRemoteAddr()).append(
				"<tr><td>Remote host         <td>").append(escapeHtml(request.getRemoteHost())).append(
				"<tr><td>Authorization scheme<td>").append(request.getAuthType()).append(
				"</table>").append(
				"<h1>Request Headers:</h1>").append(
				"<table>");
		
		// Print Headers
		Enumeration e = request.getHeaderNames();
		// getHeader returns only the first value when a header name repeats, so repeated headers
		// show one value per name.
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			page.append("<tr><td>").append(escapeHtml(name)).append("<td>").append(escapeHtml(request.getHeader(name)));
		}
		page.append("</table>\n");
		
		// Print Request Attributes
		page.append("<h1>Request Attributes:</h1><table>\n");
		e = request.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			// String.valueOf turns a null attribute into "null" and any other object into its
			// toString before it is escaped.
			page.append("\n<tr><td>").append(name).append("<td>").append(escapeHtml(String.valueOf(request.getAttribute(name))));
		}
		page.append("</table>\n");
	}

	/**
	 * Lists each parameter with all its values separated by spaces; for the query x=1&x=2 the row
	 * reads "x" and "1 2 ", with a trailing space.
	 */
	private void printForm(StringBuffer page, HttpServletRequest request) {
		page.append("<h1>Form Values:</h1>").append("<table>\n");
		
		// 		Print Form
		Enumeration e = request.getParameterNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			page.append("\n<tr><td>").append(escapeHtml(name)).append("</td><td>");
			String[] values = request.getParameterValues(name);
			for (int i = 0; i < values.length; i++)
				page.append(escapeHtml(values[i])).append(' ');
			page.append("</td></tr>");
		}
		page.append("</table>\n");
	}

	private void printSession(StringBuffer page, HttpServletRequest request) {
		// getSession(false) only looks up an existing session, so viewing the page never creates
		// one.
		HttpSession session = request.getSession(false);
		if (session == null) {
			page.append("<h1>No Session</h1>\n");
			return;
		}
		
		// 		Print Session information
		page.append("<h1>Session Information:</h1><table>\n").append("<tr><td>Id<td>").append(session.getId()).append(
				"<tr><td>isNew<td>").append(session.isNew()).append("</table>\n").append("<h1>Session Variables:</h1><table>\n");
		// Session attributes are listed by name, with each value appended through its toString.
		String[] names = session.getValueNames();
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			page.append("\n<tr><td>").append(name).append("<td>").append(session.getValue(name));
		}
		page.append("</table>\n");
	}

	private void printApplication(StringBuffer page, HttpServletRequest req) {
		ServletContext application = getServletContext();
		page.append("<h1>Application Information:</h1><table>").append(
				"\n<tr><td>Major Version<td>").append(application.getMajorVersion()).append(
				"\n<tr><td>Minor Version<td>").append(application.getMinorVersion()).append(
				"\n<tr><td>Server Info<td>").append(application.getServerInfo()).append(
				"\n<tr><td>Real Path (of pathinfo)<td>");
		
		// The real-path row needs path info; without it the row reads N/A instead of resolving a
		// null path.
		if (req.getPathInfo() != null)
			page.append(escapeHtml(application.getRealPath(req.getPathInfo())));
		else
			page.append("N/A");
		page.append("\n<tr><td>Mime-type (of pathinfo)<td>").append(application.getMimeType(req.getPathInfo())).append(
				"</table>").append(
				"\n<h1>Application Variables:</h1><table>");
		
		// 	Print Application Attributes
		Enumeration e = application.getAttributeNames();
		while (e.hasMoreElements()) {
			String name = (String) e.nextElement();
			page.append("\n<tr><td>").append(name).append("<td>").append(application.getAttribute(name));
		}
		page.append("</table>\n");
	}

	/**
	 * Copies the request body line by line into a pre block, escaping each line, and normalises
	 * line breaks to '\n'; only doPost calls it, as the last section.
	 */
	private void printPostData(StringBuffer page, HttpServletRequest request) throws IOException {
		// Print Post Data, see if request is coming in on reader
		BufferedReader r = request.getReader();
		page.append("<h1>Post stream:</h1><hr><pre>\n");
		String s;
		while ((s = r.readLine()) != null) {
			page.append(escapeHtml(s)).append("\n");
		}
		page.append("</pre></hr>\n");
	}

	/**
	 * Replaces '<' with &lt; and '&' with &amp; and copies every other character, so "a<b&c"
	 * becomes "a&lt;b&amp;c"; null comes back as null.
	 */
	private String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer cb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char ch = s.charAt(i);
			if (ch == '<')
				cb.append("&lt;");
			else if (ch == '&')
				cb.append("&amp;");
			else
				cb.append(ch);
		}
		return cb.toString();
	}

	/**
	 * Produces the same page as doGet, except that the heading shows the URL rebuilt by
	 * HttpUtils.getRequestURL (scheme, host, port and path, without the query string) and the
	 * request body is appended at the end.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		StringBuffer page = new StringBuffer();
		response.setContentType("text/html");
		PrintWriter pw = response.getWriter();
		
		page.append("<html><head>").append("<title>Environment Script</title>").append("</head>\n<body>\n").append(
				"<h1>Requested URL:</h1><pre>").append(escapeHtml(HttpUtils.getRequestURL(request).toString())).append("</pre>");
		
		printRequest(page, request);
		printForm(page, request);
		printSession(page, request);
		printApplication(page, request);		
		printPostData(page, request);		

		page.append("</body>").append("</html>");
		pw.println(page.toString());
		pw.close();
	}
}
