/*
 * Builds the cache key that tells apart copies of a page that vary by request parameters or
 * headers, fills a page entry's parameter and header tables with the values from one request, and
 * counts a directory's entries and their size in kilobytes. All methods are static and keep no
 * state between calls.
 */
package com.cj.cacheflt;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

public class CacheUtil implements cacheFilterInterface{

  /**
   * The key is the parameter part, then "&", then the header part. The order within each part
   * follows the Hashtable's key enumeration. Example: params {id} with id=5 and headers
   * {Accept-Language} with value en give "P_ID=5&H_ACCEPT-LANGUAGE=en". A value absent from the
   * request is written as the text null.
   */
  public static final String getKey(HttpServletRequest request,Hashtable params,Hashtable headers){
	StringBuffer buff=new StringBuffer("");
	if (params!=null){
		Enumeration e = params.keys();
		String key="";
		String value="";
		while(e.hasMoreElements()){
			key=(String)e.nextElement();
			value=request.getParameter(key);
			if (value==null) value="null";
			buff.append(PARAM_PREFIX).append(key.toUpperCase()).append("=").append(value);
			if (e.hasMoreElements())
				buff.append("&");
		}
	}
	if (buff.length()>0)
		buff.append("&");
	if (headers!=null){
		Enumeration e = headers.keys();
		String key="";
		String value="";
		while(e.hasMoreElements()){
			key=(String)e.nextElement();
			value=request.getHeader(key);
			if (value==null) value="null";
			buff.append(HEADER_PREFIX).append(key.toUpperCase()).append("=").append(value);
			if (e.hasMoreElements())
				buff.append("&");
		}
	}
	return buff.toString();
  }
  /**
   * Only keys already in the map are overwritten, so its key set stays as configured and only the
   * values change to this request's values.
   */
  public static final void fillParamMap(HttpServletRequest request,Hashtable map){
	Enumeration e= map.keys();
	String key="";
	String value="";
	while(e.hasMoreElements()){
		key=(String)e.nextElement();
		value=request.getParameter(key);
		if (value==null) value="null";
		map.put(key,value);
	}
  }
  public static final void fillHeaderMap(HttpServletRequest request,Hashtable map){
	Enumeration e= map.keys();
	String key="";
	String value="";
	while(e.hasMoreElements()){
		key=(String)e.nextElement();
		value=request.getHeader(key);
		if (value==null) value="null";
		map.put(key,value);
	}
  }

  /**
   * Returns {entry count, total size in KB}. A directory that is missing or unreadable gives {0,
   * 0}.
   */
  public static final long[] getDirInfo(String source){
	long []result={0L,0L};
	File f=new File(source);
	if (f!=null){
		if (f.isDirectory()&&f.canRead()){
			String []lf=f.list();
			if (lf!=null){
				for (int i=0;i<lf.length;i++){
					result[0]+=1L;
					File ff=new File(source,lf[i]);
					result[1]+=ff.length();
				}
			}
		}
	}
	// Integer division rounds down, so a non-empty directory under 1 KB is reported as 1. Example:
	// 3 files of 500 bytes in all give 500/1024 = 0, which becomes 1.
	result[1]/=1024L;
	if (result[1]==0&&result[0]>0)
		result[1]=1L;
	return result;
  }

}
