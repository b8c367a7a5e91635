/*
 * Runs cacheFilter and cacheServlet end to end against a mocked ServletContext whose attributes
 * live in a plain Hashtable, so the configuration the filter publishes at init is visible to the
 * test and to the console. Each test writes an XML config to a temporary file, starts a filter on
 * it and sends mocked requests through a chain that prints its own call number. A repeated number
 * therefore proves a page came from the cache. The response helper collects each body in memory
 * for comparison.
 */
package com.cj.cacheflt;

import static org.junit.Assert.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Hashtable;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the filter and the console as a servlet container joins them; Mockito stands for the container.
 */
public class cacheFilterTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  /**
   * Backs the context's attribute methods, wired in setUp; tests read the published configuration
   * from it directly.
   */
  private Hashtable attrs=new Hashtable();
  private ServletContext context=mock(ServletContext.class);
  private File dir;
  private String configFile;
  private ByteArrayOutputStream body;
  /**
   * Counts chain runs; each run prints its count and the lang parameter, so seeing page 1 en twice
   * means the second came from the cache.
   */
  private int calls=0;
  private FilterChain chain=(req,res)->{
    calls++;
    res.setContentType("text/plain");
    res.getWriter().print("page "+calls+" "+((HttpServletRequest)req).getParameter("lang"));
  };

  @Before
  public void setUp() throws Exception {
    dir=tmp.newFolder("cache");
    // setAttribute, getAttribute and removeAttribute all act on attrs, so the context behaves like
    // a real attribute store.
    doAnswer(i->attrs.put(i.getArgument(0),i.getArgument(1))).when(context).setAttribute(anyString(),any());
    when(context.getAttribute(anyString())).thenAnswer(i->attrs.get(i.getArgument(0)));
    doAnswer(i->attrs.remove(i.getArgument(0))).when(context).removeAttribute(anyString());
  }

  /**
   * Writes a config whose root holds the given cache element and page elements, then starts a
   * filter whose config init parameter names that file; the same path keys the attribute the
   * filter publishes.
   */
  private cacheFilter start(String cacheDir,String pages) throws Exception {
    File f=tmp.newFile();
    FileWriter w=new FileWriter(f);
    w.write("<?xml version=\"1.0\"?>\n<config>\n"+cacheDir+"\n"+pages+"\n</config>\n");
    w.close();
    configFile=f.getPath();
    FilterConfig fc=mock(FilterConfig.class);
    when(fc.getInitParameter("config")).thenReturn(configFile);
    when(fc.getServletContext()).thenReturn(context);
    cacheFilter filter=new cacheFilter();
    filter.init(fc);
    return filter;
  }

  private cacheFilter start(String pages) throws Exception {
    return start("<cache>"+dir.getPath()+"</cache>",pages);
  }

  /**
   * Mockito returns null for every getter not stubbed here, so parameters and headers not set by a
   * test read as null.
   */
  private HttpServletRequest request(String uri){
    HttpServletRequest r=mock(HttpServletRequest.class);
    when(r.getRequestURI()).thenReturn(uri);
    when(r.getContextPath()).thenReturn("");
    return r;
  }

  /**
   * Each call replaces body, so after a request it holds only that response's output, whether sent
   * through the stream or the writer.
   */
  private HttpServletResponse response() throws Exception {
    body=new ByteArrayOutputStream();
    HttpServletResponse r=mock(HttpServletResponse.class);
    when(r.getCharacterEncoding()).thenReturn("ISO-8859-1");
    when(r.getOutputStream()).thenReturn(new FilterServletOutputStream(body));
    when(r.getWriter()).thenReturn(new PrintWriter(body));
    return r;
  }

  private String get(cacheFilter filter,HttpServletRequest request) throws Exception {
    filter.doFilter(request,response(),chain);
    return body.toString("ISO-8859-1");
  }

  /**
   * Starts the console servlet on a config path, or on null to test a missing parameter, with the
   * same context so it sees what the filter published, and returns the HTML of one GET.
   */
  private String console(String config,String query) throws Exception {
    ServletConfig sc=mock(ServletConfig.class);
    when(sc.getInitParameter("config")).thenReturn(config);
    when(sc.getServletContext()).thenReturn(context);
    cacheServlet servlet=new cacheServlet();
    servlet.init(sc);
    HttpServletRequest r=request("/cacheconsole");
    when(r.getQueryString()).thenReturn(query);
    servlet.doGet(r,response());
    return body.toString("ISO-8859-1");
  }

  @Test
  public void configurationIsRead() throws Exception {
    cacheFilter filter=start("<page uri=\"/page\" type=\"text/html\" time=\"60\"/>\n<page uri=\"noslash\" type=\"text/html\" time=\"-1\"/>");
    // The parsed configuration sits under the config path plus a fixed suffix: the cache directory
    // with a trailing separator, and one cachePageBean per uri whose time in seconds is stored as
    // milliseconds, 60 becoming 60000.
    Hashtable cnf=(Hashtable)attrs.get(configFile+"cchfltrcj2005");
    assertEquals(dir.getPath()+File.separator,cnf.get("cache"));
    assertEquals(60000L,((cachePageBean)cnf.get("/page")).getDuration());
    // a uri given without its leading / is served under the request URI that has it
    get(filter,request("/noslash"));
    assertEquals(1,dir.list().length);

    // Broken configs: no cache element, a cache directory that does not exist, a zero time, and a
    // misnamed page element.
    String[][] bad={
      {"","<page uri=\"/page\" type=\"text/html\" time=\"60\"/>"},
      {"<cache>"+new File(dir,"missing")+"</cache>","<page uri=\"/page\" type=\"text/html\" time=\"60\"/>"},
      {"<cache>"+dir+"</cache>","<page uri=\"/page\" type=\"text/html\" time=\"0\"/>"},
      {"<cache>"+dir+"</cache>","<pages uri=\"/page\" type=\"text/html\" time=\"60\"/>"}};
    for (String[] b:bad){
      // Cleared so the check below sees only what this start published.
      attrs.clear();
      filter=start(b[0],b[1]);
      // Nothing is published, and the filter then hands every request straight to the chain.
      assertTrue(attrs.isEmpty());
      HttpServletResponse res=response();
      HttpServletRequest req=request("/page");
      FilterChain c=mock(FilterChain.class);
      filter.doFilter(req,res,c);
      verify(c).doFilter(req,res);
    }
  }

  @Test
  public void configuredPageIsCachedUntilItExpires() throws Exception {
    new File(dir,"old").createNewFile();
    // Time is in seconds, so a one-second life lets the test see expiry after sleeping 1.1
    // seconds.
    cacheFilter filter=start("<page uri=\"/page\" type=\"text/html;charset=UTF-8\" time=\"1\"/>\n"
      +"<page uri=\"/moved\" type=\"text/html\" time=\"1\"/>");
    assertEquals("the filter empties its directory at start",0,dir.list().length);

    HttpServletResponse first=response();
    filter.doFilter(request("/page"),first,chain);
    assertEquals("page 1 null",body.toString());
    assertEquals(1,calls);
    assertEquals(1,dir.list().length);
    // The configured content type is set on the response, both when the page is made and when it
    // is replayed.
    verify(first).setContentType("text/html;charset=UTF-8");

    HttpServletResponse second=response();
    filter.doFilter(request("/page"),second,chain);
    assertEquals("page 1 null",body.toString());
    // The chain did not run again; the second body was replayed from the stored copy.
    assertEquals(1,calls);
    verify(second).setContentType("text/html;charset=UTF-8");

    Thread.sleep(1100);
    assertEquals("page 2 null",get(filter,request("/page")));
    assertEquals(2,calls);
    assertEquals("the expired copy is removed",1,dir.list().length);

    // a copy that has gone from the directory is made again
    dir.listFiles()[0].delete();
    assertEquals("page 3 null",get(filter,request("/page")));

    // a page with no body (a redirect, an error) runs once and is not stored
    FilterChain empty=mock(FilterChain.class);
    filter.doFilter(request("/moved"),response(),empty);
    verify(empty).doFilter(any(),any());
    // The single file is still the /page copy.
    assertEquals(1,dir.list().length);
  }

  @Test
  public void pagesVaryByParamAndHeader() throws Exception {
    cacheFilter filter=start("<page uri=\"/p\" type=\"text/plain\" time=\"-1\" varyByParam=\"lang\"/>\n"
      +"<page uri=\"/h\" type=\"text/plain\" time=\"-1\" varyByHeader=\"Accept-Language\"/>");
    // The third request repeats the first key, so it gets copy 1 back without running the chain.
    String[] langs={"en","de","en"};
    String[] expected={"page 1 en","page 2 de","page 1 en"};
    for (int i=0;i<langs.length;i++){
      HttpServletRequest r=request("/p");
      when(r.getParameter("lang")).thenReturn(langs[i]);
      assertEquals(expected[i],get(filter,r));
    }
    for (int i=0;i<langs.length;i++){
      HttpServletRequest r=request("/h");
      when(r.getHeader("Accept-Language")).thenReturn(langs[i]);
      get(filter,r);
    }
    // Four chain runs in all: two per uri, since en repeats under both the parameter and the
    // header.
    assertEquals(4,calls);
    assertEquals(4,dir.list().length);
    Hashtable cnf=(Hashtable)attrs.get(configFile+"cchfltrcj2005");
    // Seven entries: the cache directory and the two pages make three, and the other four match
    // the four stored copies.
    assertEquals(7,cnf.size());
  }

  @Test
  public void otherUriGoesStraightToTheChain() throws Exception {
    cacheFilter filter=start("<page uri=\"/page\" type=\"text/html\" time=\"60\"/>");
    HttpServletRequest req=request("/other");
    HttpServletResponse res=response();
    FilterChain c=mock(FilterChain.class);
    filter.doFilter(req,res,c);
    verify(c).doFilter(req,res);
    // The filter touches nothing on the response, neither content type nor writer.
    verifyNoInteractions(res);
    assertEquals(0,dir.list().length);
  }

  @Test
  public void consoleListsPagesAndVariants() throws Exception {
    cacheFilter filter=start("<page uri=\"/page\" type=\"text/html\" time=\"60\"/>\n"
      +"<page uri=\"/p\" type=\"text/plain\" time=\"30\" varyByParam=\"lang\"/>");
    get(filter,request("/page"));
    get(filter,request("/page"));
    for (String lang:new String[]{"en","de","en"}){
      HttpServletRequest r=request("/p");
      when(r.getParameter("lang")).thenReturn(lang);
      get(filter,r);
    }
    // With no query the console lists every page; three files are stored, one for /page and two
    // for the /p variants, and /page was fetched twice.
    String page=console(configFile,null);
    assertTrue(page.contains("<td nowrap>"+dir.getPath()+File.separator+"</td>"));
    assertTrue(page.contains("<td align=\"left\">3&nbsp;(1 Kb)</td>"));
    assertTrue(page.contains("<td valign=\"top\">/page</td><td valign=\"top\">no</td><td valign=\"top\">no</td>"
      +"<td valign=\"top\">1/2</td><td valign=\"top\">60</td>"));
    // A page with variants links to its detail view instead of listing its keys on the main page.
    assertTrue(page.contains("<a href=\"/cacheconsole?uri=/p\""));
    assertFalse(page.contains("lang="));

    // The detail view for /p shows only that page, with one row per variant key.
    page=console(configFile,"uri=/p");
    assertFalse(page.contains("/page<"));
    assertTrue(page.contains("<td valign=\"top\">/p</td><td valign=\"top\">lang=en</td><td valign=\"top\">no</td>"
      +"<td valign=\"top\">1/2</td><td valign=\"top\">30</td>"));
    assertTrue(page.contains("<td valign=\"top\">lang=de</td><td valign=\"top\">no</td><td valign=\"top\">1/1</td>"));

    assertTrue(console(null,null).contains("Could not get an initial parameter config"));

    // destroy removes the published configuration, after which the console finds nothing under
    // that config path.
    filter.destroy();
    assertTrue(attrs.isEmpty());
    assertTrue(console(configFile,null).contains("Cache unavailable"));
  }
}
