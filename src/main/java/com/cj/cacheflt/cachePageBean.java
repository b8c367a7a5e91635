/*
 * One cached page: its settings from configuration or from one vary key, the current cache file
 * name, when it was written, and hit and update counters. doFilter reads and updates it through
 * the synchronized accessors, and validCache compares the request time with lastModified and
 * duration.
 */
package com.cj.cacheflt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class cachePageBean implements cacheFilterInterface{
  /**
   * Milliseconds. A negative value means the entry never expires.
   */
  private long duration=-1L;
  /**
   * Stays -1 until the first updateCache.
   */
  private long lastModified=-1L;
  private long hits=0L;
  private long updates=0L;
  /**
   * Guards fileName, hits, updates and lastModified, because one entry is shared by concurrent
   * requests.
   */
  private Object lock=new Object();
  private String fileName=null;
  private String uri=null;
  private String contentType="text/html";
  private String varyByParam=null;
  private String varyByHeader=null;
  private Hashtable params=null;
  private Hashtable headers=null;

  public cachePageBean() {
  }

  /**
   * Seconds to milliseconds. The configured -1 becomes -1000, which is still negative and so still
   * never expires.
   */
  public void setDuration(long time){
   this.duration=time*1000L;
  }
  public long getDuration(){
    return duration;
  }

  public void setContentType(String type){
    contentType=type;
  }
  public String getContentType(){
    return contentType;
  }
  public void setFileName(String name){
    synchronized(lock){
      fileName=name;
    }
  }
  public String getFileName(){
    String name="";
    synchronized(lock){
      name=fileName;
    }
    return name;
  }

  /**
   * Takes a semicolon-separated list of names. Each name becomes a key with a blank value until
   * fillParamMap fills it, and repeated names collapse into one key.
   */
  public void setVaryByParam(String source){
    StringTokenizer st=null;
    varyByParam=source;
    params=new Hashtable();
    st=new StringTokenizer(source,";");
    while(st.hasMoreTokens())
      params.put(st.nextToken(),"");
  }
  public String getVaryByParam(){
    return varyByParam;
  }

  public void setVaryByHeader(String source){
    StringTokenizer st=null;

    varyByHeader=source;
    headers=new Hashtable();
    st=new StringTokenizer(source,";");
    while(st.hasMoreTokens())
      headers.put(st.nextToken(),"");
  }
  public String getVaryByHeader(){
    return varyByHeader;
  }

  public Hashtable getParams(){
    return params;
  }
  public Hashtable getHeaders(){
    return headers;
  }

  /**
   * Adds a leading slash so "news.jsp" becomes "/news.jsp", matching what getRequestURI returns.
   */
  public void setUri(String source){
    if (!source.startsWith("/"))
      uri="/"+source;
    else
      uri=source;
  }
  public String getUri(){
    return uri;
  }

  public void setHits(){
    synchronized (lock){
      hits=hits+1L;
    }
  }
  public long getHits(){
    synchronized (lock){
      return hits;
    }
  }

  public long getLastModified(){
    synchronized (lock){
      return lastModified;
    }
  }

  /**
   * Sets file, time and update count under one lock, so readers never see a new file paired with
   * an old time.
   */
  public void updateCache(String file,long time){
    synchronized(lock){
      fileName=file;
      lastModified=time;
      updates=updates+1L;
    }
  }
  public long getUpdates(){
    synchronized(lock){
      return updates;
    }
  }
  /**
   * Example: duration 60000 and lastModified 1000 are valid at time 50000, since 49000 < 60000,
   * and expired at 61000, since 60000 is not less than 60000.
   */
  public boolean validCache(long time){
    if (getDuration()<0)
      return true;
    if ((time-getLastModified())<getDuration())
      return true;
    return false;

  }
  /**
   * Formats the table as name=value pairs joined by "&", in Hashtable order. getHeaderString does
   * the same for headers.
   */
  public String getParamString(){
    String key="";
    StringBuffer buff=new StringBuffer("");
    Enumeration e=params.keys();
    while(e.hasMoreElements()){
      key=(String)e.nextElement();
      buff.append(key).append("=").append((String)params.get(key));
      if (e.hasMoreElements())
        buff.append("&");
    }      
    return buff.toString();
  }
  public String getHeaderString(){
    String key="";
    StringBuffer buff=new StringBuffer("");
    Enumeration e=headers.keys();
    while(e.hasMoreElements()){
      key=(String)e.nextElement();
      buff.append(key).append("=").append((String)headers.get(key));
      if (e.hasMoreElements())
        buff.append("&");
    }      
    return buff.toString();
  }



}
