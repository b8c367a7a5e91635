/*
 * Servlet filter that serves configured URIs from files in a cache directory. init reads an XML
 * file named by the "config" init parameter into a shared Hashtable. That table holds the cache
 * directory path and one page entry per URI, and it gains one more entry for each distinct
 * parameter/header key. On a request, doFilter finds the entry for the URI. When the entry has no
 * file, has expired, or its file is gone from disk, doFilter runs the chain into a capturing
 * wrapper, writes the body to a fresh file and streams that file out. Otherwise it streams the
 * stored file.
 */
package com.cj.cacheflt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Caching filter: serves configured pages from files in a cache directory.
 */

public class cacheFilter implements Filter,cacheFilterInterface{
  private FilterConfig config;
  /**
   * Holds the cache directory path under CACHE, configured pages under their URI, and entries
   * derived from vary settings under URI plus key. It is left empty after a configuration error,
   * so every request then passes through.
   */
  private Hashtable cnf=null;

  /**
   * Static, so file-name generation is serialized across all filter instances that share rand.
   */
  private static Object idLock=new Object();
  private static Random rand=new Random();

  private boolean no_init=true;

  /**
   * Starts as "/" and is replaced by the platform separator at the end of initFilter.
   */
  private static String separator="/";

  public void init(FilterConfig filterConfig) throws ServletException {
    config = filterConfig;
    no_init=false;
    initFilter();
  }

  /**
   * Removes the same context attribute that initFilter set, named by the config file path plus
   * CACHEFILTER.
   */
  public void destroy() {
    String id=null;
    if (config!=null){
       if ((id=config.getInitParameter(CONFIG))!=null){
         config.getServletContext().removeAttribute(id+CACHEFILTER);
       }
    }
    config=null;
    cnf=null;
  }
  
  public FilterConfig getFilterConfig() {
    return config;
  }
  
  /**
   * Runs initFilter only the first time a configuration is supplied. Later calls just swap the
   * config.
   */
  public void setFilterConfig(FilterConfig filterConfig) {
    config = filterConfig;
    if (no_init){
      no_init=false;
      initFilter();
    }
  }
  public void setFilterConfig(String path) {
  }
  
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    cachePageBean bean=null;
    cachePageBean nbean=null;
    String uri=null;
    String value=null;
    String type=null;
   
    // Taken before the chain runs, so a freshly written entry counts its age from the start of the
    // request.
    long current_time=System.currentTimeMillis();

    if (request instanceof HttpServletRequest){
       uri=((HttpServletRequest)request).getRequestURI();
       bean=(cachePageBean)cnf.get(uri);
       if (bean==null)
         chain.doFilter(request, response);
       else{

         // A configured page with vary settings never gets a file name itself, so every such
         // request reaches the derived-entry branch.
         value=bean.getFileName();
         // pages varying by parameters or headers get their own entry per key
         if (value==null&&((bean.getVaryByParam()!=null)||(bean.getVaryByHeader()!=null))){
           // Example: uri "/news.jsp" with varyByParam "id" and id=5 gives the table key
           // "/news.jsp" followed by "P_ID=5&".
           value=uri+CacheUtil.getKey((HttpServletRequest)request,bean.getParams(),bean.getHeaders());
           nbean=(cachePageBean)cnf.get(value);
           if (nbean==null){
             nbean=new cachePageBean();
             nbean.setUri(uri);
             // Duration is stored in milliseconds and setDuration multiplies by 1000. Dividing
             // first copies it unchanged, for example 60000 back to 60000.
             nbean.setDuration(bean.getDuration()/1000L);
             nbean.setContentType(bean.getContentType());
             if (bean.getVaryByParam()!=null){
               nbean.setVaryByParam(bean.getVaryByParam());
               CacheUtil.fillParamMap((HttpServletRequest)request,nbean.getParams());
             }
             if (bean.getVaryByHeader()!=null){
               nbean.setVaryByHeader(bean.getVaryByHeader());
               CacheUtil.fillHeaderMap((HttpServletRequest)request,nbean.getHeaders());
             }
             // Stored in the shared table, so later requests with the same values reuse this entry
             // and its file.
             cnf.put(value,nbean);
           }
           bean=nbean;
           value=bean.getFileName();
         }
         type=bean.getContentType();
         // Counts every request for the entry, whether it is served from the file or regenerated.
         bean.setHits();
         // Regenerates when no file has been written yet, the duration has elapsed, or the file
         // was removed from the cache directory.
         if (value==null||bean.validCache(current_time)==false||!new File((String)cnf.get(CACHE)+value).isFile()){

           cacheResponseWrapper wresponse=new cacheResponseWrapper((HttpServletResponse)response);
           chain.doFilter(request, wresponse);

           byte[]ibuffer=wresponse.getData();
	   // An empty captured body writes no file and leaves the entry unchanged. dumpFile is not
	   // called in that case.
	   if (ibuffer!=null&&ibuffer.length>0){
             FileOutputStream fos=null;
             // Each write uses a new name. The entry is pointed at the new file before the old one
             // is deleted.
             value=getId();
             fos=new FileOutputStream((String)cnf.get(CACHE)+value);
             try{
               fos.write(ibuffer);
             }finally{
               fos.close();
             }
             // the copy this one replaces is removed, so the directory keeps one file per entry
             String old=bean.getFileName();
             bean.updateCache(value,current_time);
             if (old!=null)
               new File((String)cnf.get(CACHE)+old).delete();
             // The client receives the bytes read back from the file just written.
             dumpFile((String)cnf.get(CACHE)+value,type,response);
	   }
         }else
           dumpFile((String)cnf.get(CACHE)+value,type,response);
      }
    }else{
      chain.doFilter(request, response);
    }
  }

  /**
   * The context attribute is published only when the configuration parsed and checked cleanly.
   */
  private void initFilter(){
    String file=config.getInitParameter(CONFIG);
    cnf=new Hashtable();
    System.out.println("Cache filter "+CPR+" "+VERSION);
    if (file==null){
      System.out.println("Could not get initial parameter config");
    }else{
      String result=readConfig(file,cnf);
      if (result.length()>0){
        cnf.clear();
        System.out.println(result);
      }else
        config.getServletContext().setAttribute(file+CACHEFILTER,cnf);
    }

   // Set after readConfig, so checkNode during this parse uses the separator already held, which
   // is "/" on the first init in the JVM.
   separator=System.getProperty("file.separator");
  }

  /**
   * Returns an empty string on success, or an error message. External entities and external DTD
   * loading are turned off before parsing.
   */
  private String readConfig(String file,Hashtable hash){
    String result="";
    Document doc=null;
    try{
      DocumentBuilderFactory factory=DocumentBuilderFactory.newInstance();
      factory.setFeature("http://xml.org/sax/features/external-general-entities",false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities",false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
      doc=factory.newDocumentBuilder().parse(file);
    }catch(Exception err){
      result=result+"Error: "+err.getMessage();
      return result;
    }
    result=checkDocument(doc,hash);
    return result;
  }

  /**
   * The length check counts all child nodes, including whitespace text, and the reported node
   * number counts them too. Checking stops at the first node that fails.
   */
  private String checkDocument(Document doc, Hashtable hash){
    NodeList list=doc.getDocumentElement().getChildNodes();
    Node node=null;
    int len=list.getLength();
    if (len<2)
      return "Wrong configuration file";
    for (int a=0;a<len;a++){
       node=list.item(a);
       if (node.getNodeType()!=Node.ELEMENT_NODE)
         continue;
       if (node==null)
          return "Could not get node "+a+" from XML document";
       String result=checkNode(node,hash);
       if (result.length()!=0)
         return "Node number:"+a+". "+result;
    }
    String cachedir=(String)hash.get(CACHE);
    if (cachedir==null)
      return "Could not get cache directory";
    File r=new File(cachedir);
    if (r==null)
      return "Could not read cache directory";
    if (r.isDirectory()==true&&r.canRead()==true&&r.canWrite()==true){
      // Existing files are deleted at startup because no entry yet refers to a file.
      clearDirectory(cachedir);
      return "";
    }
    return "Could not read/write cache directory";
  }

  /**
   * Failures are swallowed. For example, list() returning null for a missing directory simply ends
   * the loop through the caught exception.
   */
  private void clearDirectory(String source){
    File file=null;
    try{
      String []s=new File(source).list();
      for (int a=0;a<s.length;a++){
        file=new File(source,s[a]);
        file.delete();
      }
    }catch(Exception err){}
  }

  /**
   * A cache element stores its text with a trailing separator, so "/var/cache" becomes
   * "/var/cache/". A page element needs uri, type and time. A time of -1 never expires, while 0 or
   * anything below -1 is rejected. A later page with the same URI replaces an earlier one.
   */
  private String checkNode(Node node, Hashtable hash){
    String name=node.getNodeName();
    String uri="";
    String type="";
    String time="";
    String byParam="";
    String byHeader="";
    cachePageBean bean=null;
    if (name.equals(CACHE)){
      uri=node.getFirstChild().getNodeValue();
      if (uri==null)
        return "Coult not get cache directory";
      else if (uri.length()==0)
        return "Coult not get cache directory";
      if (!uri.endsWith(separator))
        uri+=separator;
      hash.put(CACHE,uri);
      return "";
    }else if (!name.equals(PAGE))
      return "Wrong node "+name;
    NamedNodeMap attr=node.getAttributes();
    if (attr==null)
      return "Could not get attributes";
    else if (attr.getLength()==0)
      return "Could not get attributes";
    Node uriNode=attr.getNamedItem(URI);
    if (uriNode==null)
      return "Could not get uri attribute";
    Node typeNode=attr.getNamedItem(TYPE);
    if (typeNode==null)
      return "Could not get type attribute";
    Node timeNode=attr.getNamedItem(TIME);
    if (timeNode==null)
      return "Could not get time attribute";
    Node paramNode=attr.getNamedItem(VARYBYPARAM);
    if (paramNode!=null)
      byParam=paramNode.getNodeValue();
    Node headerNode=attr.getNamedItem(VARYBYHEADER);
    if (headerNode!=null)
      byHeader=headerNode.getNodeValue();
    uri=uriNode.getNodeValue();
    if (uri==null)
      return "Could not get uri attribute";
    else if (uri.length()==0)
      return "Could not get uri attribute";
    type=typeNode.getNodeValue();
    if (type==null)
      return "Could not get type attribute";
    else if (type.length()==0)
      return "Could not get type attribute";
    time=timeNode.getNodeValue();
    if (time==null)
      return "Could not get time attribute";
    else if (time.length()==0)
      return "Could not get time attribute";
    else {
      long seconds=0L;
      try{
         seconds=Long.parseLong(time);
         if (seconds<-1||seconds==0L)
           return "Wrong value for time attribute";
      }catch(Exception w){
         return "Wrong value for time attribute";
      }
     bean=new cachePageBean();
     bean.setUri(uri);
     bean.setDuration(seconds);
     bean.setContentType(type);
     if (byParam.length()>0)
       bean.setVaryByParam(byParam);
     if (byHeader.length()>0)
       bean.setVaryByHeader(byHeader);
     hash.put(bean.getUri(),bean);
     return "";
    }
  }

  /**
   * The name is the current milliseconds followed by HOW_LONG digits, each from 1 to 6. For
   * example, 1000 and the digits 352614 give "1000352614". Two calls in the same millisecond
   * differ only in those digits.
   */
  private String getId(){
    String result="";
    synchronized (idLock){
      result=String.valueOf(System.currentTimeMillis());
      for (int a=1;a<=HOW_LONG;a++)
        result+=(int)(1+6*rand.nextDouble());
    }
    return result;
  }

  /**
   * Sets the content type before the output stream is obtained, copies the file in BUFFER_SIZE
   * chunks, and closes the response stream at the end.
   */
  private void dumpFile(String file,String type,ServletResponse response) throws IOException{
	   int len=0;
	   byte[] ibuffer = new byte[BUFFER_SIZE];	   
	   response.setContentType(type);
	   OutputStream output=response.getOutputStream();
	   FileInputStream input=new FileInputStream(file);
	   try{
	     while ((len=input.read(ibuffer))!=-1)
	       output.write(ibuffer,0,len);	       
	  }finally{
	     input.close();	     
	  }
	  output.close();  
  }

}
