/*
 * Renders an HTML management console for a page cache whose table is kept as a ServletContext
 * attribute named by the init parameter plus the CACHEFILTER suffix. init reads that parameter
 * once. doGet normalizes the request URI, which is later used as the link and refresh target. It
 * then writes the header, the body from mainBody (or a short notice if the table is absent) and
 * the footer. In that table the CACHE key holds the cache directory string, and every other key
 * maps to a cachePageBean. A "uri=" query parameter switches the listing from base entries to the
 * variant entries of one URI.
 */
package com.cj.cacheflt;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * cacheServlet management console for the cache filter;
 *
 */

public class cacheServlet extends HttpServlet implements cacheFilterInterface {
	/** Initial Parameter: prefix of the ServletContext attribute*/
	private String data_file = null;
    /** ServletContext*/
	ServletContext sc = null;
	/** Initialization method.
   */
  public void init(ServletConfig config) throws ServletException
  {
  	// super.init stores the config, which getInitParameter on the next lines reads through
  	// getServletConfig.
  	super.init(config);
  	sc = config.getServletContext();
  	// Stays null when the parameter is missing, and doGet then serves only an error page.
  	data_file = getInitParameter(CONFIG);
  	System.out.println("cacheServlet "+CPR+VERSION);
	}
  /**
   * Process POST request.
   *
   * @param request request
   * @param response response
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {
  	// POST is answered exactly like GET, so form posts to the console show the same page.
  	doGet(request, response);
	}
  /**
   * Process GET request.
   *
   * @param request request
   * @param response response
   */
  public void doGet(HttpServletRequest request, HttpServletResponse response)
    throws ServletException, IOException {

	  /* Get various pathes from this request */
	  int pointer = 0;
	  String pageUri = request.getRequestURI();
	  String contextRoot = request.getContextPath();

	  // no query string should be on the page
    pointer = pageUri.indexOf("?");
    // Strips any query part so links and the refresh target start from the bare page path, e.g.
    // "/console?x=1" becomes "/console".
    if(pointer >0 ) {
    	pageUri = pageUri.substring(0,pointer);
    }

	  // Prepends the context path only when it appears nowhere in the URI, e.g. "/app" plus
	  // "/console" gives "/app/console".
	  if(contextRoot != null && contextRoot.length() > 0 && pageUri.indexOf(contextRoot) < 0) {
	  	pageUri =contextRoot+pageUri;
	  }
	/* Set the response content type */
	response.setContentType("text/html");
	/* Generate output */
	PrintWriter out = response.getWriter();


	// Without the config prefix the attribute name can't be built, so a minimal page is written
	// and the method returns before reading the context.
	if(data_file == null) {
		out.println("<html>");
	  out.println("<head>");
	  out.println("<title>"+"Cache Filter management console"+ "</title>");
	  out.println("</head>");
	  out.println("<body>");
	  out.println("<p><font face=\"Arial\" size=+2>"+"Could not get an initial parameter config"+"</font>");
  	out.println("<p><p>"+CPR+VERSION);

	  out.println("</body>");
	  out.println("</html>");
	  out.flush();
	  out.close();
		return;
	}

  out.println(getHeader(pageUri));

  // Looked up on every request, so the page shows the table's current state; it is null until
  // something stores it under this name.
  Hashtable cacheStorage = (Hashtable) sc.getAttribute(data_file+CACHEFILTER);
	if(cacheStorage == null)
   out.println("<p><p>Cache unavailable\n");
  else
   out.println(mainBody(pageUri, cacheStorage, request, response));
  /* Finish the page */
  out.println(getFooter());
  out.flush();
  out.close();
}
/** Method to generate the page part.
   *
   * @param pageUri page uri
   * @param cacheTable cache storage
   * @param request request
   * @param response response
   * @return page body
  */
  private String mainBody(String pageUri, Hashtable cacheTable, HttpServletRequest request, HttpServletResponse response)
  throws ServletException, IOException {

  	StringBuffer xp = new StringBuffer("");

  	// date
  	SimpleDateFormat dateFormatter = new SimpleDateFormat("HH:mm:ss");

  	// Yields "" when there is no query or no "uri=" parameter, so filterUri is never null and the
  	// length checks below need no null test.
  	String filterUri = getFromQuery(request.getQueryString(),"uri=");

  	xp.append("<p><table border=\"0\">");
  	xp.append("<tr><td><i>"+(new Date())+"</td></tr>");
  	xp.append("</table>\n");

  	// The CACHE key holds the directory as a String rather than a bean, which is why the loop
  	// below skips it.
  	String cache = (String) cacheTable.get(CACHE);
    xp.append("\n<p><table border=\"0\"><tr>");
    xp.append("<td align=\"right\"><u>Cache directory:</u></td>");
    if(cache == null)
    	xp.append("<td align=\"left\">unavailable</td>");
    else {
    	xp.append("<td nowrap>");
      xp.append(cache);
      xp.append("</td>\n");
      // Index 0 is shown as the file count and index 1 as the size in kilobytes.
      long[] files = CacheUtil.getDirInfo(cache);
      xp.append("<tr>");
      xp.append("<td align=\"right\"><u>Files:</u></td>");
      xp.append("<td align=\"left\">"+files[0]+"&nbsp;("+files[1]+" Kb)"+"</td>");
  	}
  	xp.append("</tr></table>\n");

  	xp.append("<p><table width=\"100%\" border=\"1\" cellspacing=\"0\" cellpadding=\"0\">\n");

  	xp.append("<tr bgcolor=\"#0066ff\">\n");
  	xp.append("<td width=\"28%\"><font color=\"#FFFFFF\"><b>URI</b></font></td>");
  	xp.append("<td><font color=\"#FFFFFF\"><b>varyByParam</b></font></td>");
  	xp.append("<td><font color=\"#FFFFFF\"><b>varyByHeader</b></font></td>");
  	xp.append("<td><font color=\"#FFFFFF\"><b>ratio</b></font></td>");
  	xp.append("<td><font color=\"#FFFFFF\"><b>duration</b></font></td>");
  	xp.append("<td><font color=\"#FFFFFF\"><b>lastModified</b></font></td>");
  	xp.append("</tr>\n");

  	// Hashtable enumeration order is unspecified, so rows appear in no sorted order.
  	Enumeration keys = cacheTable.keys();
  	int color = 0;
  	// Chooses between filling the ratio, duration and time columns and showing a details link with
  	// blank statistics.
  	boolean short_display = true;

  	while(keys.hasMoreElements()) {
  		String k = (String) keys.nextElement();
  		if(!k.equals(CACHE)) {
  			cachePageBean cp = (cachePageBean) cacheTable.get(k);
  			if(!checkUri(cp.getUri(), filterUri))
  				continue;
  			// With a uri filter, the entry whose key equals its own URI is the base entry and is
  			// hidden. Only its variant entries are listed, each with its statistics. Without a filter,
  			// only base entries are listed.
  			if(filterUri.length() != 0) {
  				if(k.equals(cp.getUri()))
  					continue; // skip it
          short_display = true;
  				}
  			else { // default
          // In the default view, base entries without varyByParam or varyByHeader show their own
          // statistics; those with either get a link instead.
          if(!k.equals(cp.getUri()))
          	continue; // skip it
  				if(cp.getVaryByParam() == null && cp.getVaryByHeader() == null)
  					short_display = true;
  				else
  					short_display = false;
  			}

  			// Alternates row colors between COLORS[0] and COLORS[1].
  			xp.append("<tr bgcolor=\""+COLORS[color]+"\">");
  			if(color == 0)
  				color = 1;
  			else
  				color = 0;
  			xp.append("<td valign=\"top\">");
  			if(short_display)
  				xp.append(escapeHtml(cp.getUri()));
      	else {
      		// link
          xp.append("<a href=\""+escapeHtml(pageUri));
          xp.append("?");
          xp.append("uri");
          xp.append("=");
          xp.append(escapeHtml(cp.getUri()));
          xp.append("\" title="+"\"show details\""+" target=\"_blank\">");
      		xp.append(escapeHtml(cp.getUri()));
      		xp.append("</a>");
      	}
      	xp.append("</td>");
      	xp.append("<td valign=\"top\">");
      	// The list view only says "yes", while the detail view prints the variant's parameter
      	// string.
      	if(cp.getVaryByParam() != null) { // non null string
  				if(filterUri.length() == 0)
  					xp.append("yes");
          else
          	xp.append(escapeHtml(cp.getParamString()));
        } else {
        	xp.append("no");
        }
      	xp.append("</td>");
      	xp.append("<td valign=\"top\">");
      	// Same rule for headers: "yes" in the list view, the variant's header string in the detail
      	// view.
      	if(cp.getVaryByHeader() != null) { // non null string
  				if(filterUri.length() == 0)
  					xp.append("yes");
          else
          	xp.append(escapeHtml(cp.getHeaderString()));
        } else {
        	xp.append("no");
        }
      	xp.append("</td>");
      	xp.append("<td valign=\"top\">");
      	// Shows updates over hits, e.g. 3 updates and 120 hits gives "3/120".
      	if(short_display)
      		xp.append(cp.getUpdates()+"/"+cp.getHits());
      	else // too long for the table
      		xp.append("&nbsp;");
  			xp.append("</td>");
      	xp.append("<td valign=\"top\">");
      	// Integer division drops the remainder, e.g. a duration of 90500 becomes "90".
      	if(short_display)
      		xp.append(""+cp.getDuration()/1000);  // seconds
      	else // too long for the table
      		xp.append("&nbsp;");
  			xp.append("</td>");
  			xp.append("<td valign=\"top\">");
      	if(short_display) {
      		// A time is shown only once the page has been computed at least once; the format keeps
      		// the time of day and drops the date.
      		if(cp.getUpdates() > 0) {
        		Date d = new Date(cp.getLastModified());
      	 		xp.append(dateFormatter.format(d));
      	  } else {
      	  	xp.append("&nbsp;");
      	  }
      	}
      	else // too long for the table
      		xp.append("&nbsp;");
  			xp.append("</td>");
  			xp.append("</tr>\n");
    	}
 	}

  	xp.append("</table>\n");

    xp.append("<small><i>Note: ratio is page calculations vs. hits</i></small>");

  	return xp.toString();
	}


	/** Method to generate header the page part.
   *
   * @param pageUri page uri
   * @return header
  */
  private String getHeader(String pageUri) {
  	String msg = "Cache Filter management console";

    StringBuffer xp = new StringBuffer("");
  	xp.append("<html>\n");
  	xp.append("<head>\n");
  	// Reloads every 300 seconds to pageUri, which has no query string, so a detail view refreshes
  	// back to the main list.
  	xp.append("<META HTTP-EQUIV=\"REFRESH\" CONTENT=\"300;"+escapeHtml(pageUri)+"\">\n");
  	xp.append("<title>"+msg+ "</title>\n");
  	xp.append("</head>\n");
  	xp.append("<body bgcolor=\"#FFFFF\">\n");
  	xp.append("<center><h1>"+msg+"</h1>"+"</center>\n");
  	return xp.toString();
	}
	/** Method to generate footer the page part.
   * @return footer
  */
  private String getFooter() {
  	StringBuffer xp = new StringBuffer("");
  	xp.append("<p><p>"+CPR+VERSION);
  	xp.append("\n</body>\n");
  	xp.append("</html>\n");
  	return xp.toString();
	}
	/**
   * Get Servlet description.
   * @return Servlet description
   */
  public String getServletInfo() {
    return "A Cache Filter management "+VERSION;
  }
  /**
   * Returns the text after the first occurrence of parName up to the next '&', e.g. "uri=/a/b&x=1"
   * with "uri=" gives "/a/b". The value is not URL-decoded.
   */
  private  String getFromQuery(String query, String parName) {
  	if(query == null)
  		return "";
  	int p1 = query.indexOf(parName);
    if(p1 < 0)
      return "";
    String all = query.substring(p1+parName.length());
    int p2 = all.indexOf("&");
    if(p2 <0)
      return all;
    return all.substring(0,p2);
	}
  /**
   * A null or empty filter matches every entry; otherwise only an exact, case-sensitive match
   * passes.
   */
  private boolean checkUri(String pageUri, String filterUri) {
  	if(filterUri == null)
  		return true;
  	if(filterUri.length() == 0)
  		return true;
  	if(pageUri.equals(filterUri))
  		return true;
  	return false;
	}
  /**
   * Replaces the five HTML-special characters with entities, e.g. "a<b" becomes "a&lt;b", and
   * passes null through as null.
   */
  private static String escapeHtml(String s) {
  	if(s == null)
  		return null;
  	StringBuffer sb = new StringBuffer(s.length());
  	for(int i = 0; i < s.length(); i++) {
  		char c = s.charAt(i);
  		switch(c) {
  			case '&': sb.append("&amp;"); break;
  			case '<': sb.append("&lt;"); break;
  			case '>': sb.append("&gt;"); break;
  			case '"': sb.append("&quot;"); break;
  			case '\'': sb.append("&#39;"); break;
  			default: sb.append(c);
  		}
  	}
  	return sb.toString();
	}
}
