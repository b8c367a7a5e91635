/*
 * Checks CacheUtil's two helpers: the cache key built from a request's configured parameters and
 * headers, and the file count and kilobyte total of a cache directory.
 */
package com.cj.cacheflt;

import static org.junit.Assert.*;
import static org.mockito.Mockito.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheUtilTest {
  @Rule public TemporaryFolder tmp=new TemporaryFolder();

  @Test
  public void keyNamesEachParamAndHeaderWithItsValue() {
    HttpServletRequest r=mock(HttpServletRequest.class);
    when(r.getParameter("lang")).thenReturn("en");
    when(r.getHeader("Accept")).thenReturn("text/html");
    // Only the keys of these tables decide what goes into the cache key.
    Hashtable params=new Hashtable();
    params.put("lang","");
    Hashtable headers=new Hashtable();
    headers.put("Accept","");
    // Each parameter is written as P_ plus its upper-cased name, =value and &; headers use H_, and
    // a lone header gets no trailing &.
    assertEquals("P_LANG=en&H_ACCEPT=text/html",CacheUtil.getKey(r,params,headers));
    assertEquals("P_LANG=en&",CacheUtil.getKey(r,params,null));
    assertEquals("H_ACCEPT=text/html",CacheUtil.getKey(r,null,headers));
    params.put("page","");
    String key=CacheUtil.getKey(r,params,null);
    // Hashtable order is not fixed, so either order passes; a parameter the request lacks is
    // written as null.
    assertTrue(key,key.equals("P_LANG=en&P_PAGE=null&")||key.equals("P_PAGE=null&P_LANG=en&"));
  }

  @Test
  public void dirInfoCountsFilesAndKilobytes() throws Exception {
    File dir=tmp.newFolder();
    assertArrayEquals(new long[]{0L,0L},CacheUtil.getDirInfo(dir.getPath()));
    // A directory that does not exist reads as empty rather than failing.
    assertArrayEquals(new long[]{0L,0L},CacheUtil.getDirInfo(new File(dir,"missing").getPath()));
    new FileOutputStream(new File(dir,"a")).close();
    assertArrayEquals("a file under 1 Kb counts as 1 Kb",new long[]{1L,1L},CacheUtil.getDirInfo(dir.getPath()));
    FileOutputStream out=new FileOutputStream(new File(dir,"b"));
    out.write(new byte[3000]);
    out.close();
    // Two files holding 3000 bytes in all come to 2 Kb.
    assertArrayEquals(new long[]{2L,2L},CacheUtil.getDirInfo(dir.getPath()));
  }
}
