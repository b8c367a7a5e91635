/*
 * Servlet output stream that passes every write straight on to the OutputStream given at
 * construction, through a DataOutputStream wrapper, with no buffering or changes of its own.
 */
package com.cj.cacheflt;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

public class FilterServletOutputStream extends ServletOutputStream {

  private DataOutputStream stream;

  public FilterServletOutputStream(OutputStream output) {
    stream = new DataOutputStream(output);
  }
  
  public void write(int b) throws IOException {
    stream.write(b);
  }
  
  public void write(byte[] b) throws IOException {
    stream.write(b);
  }
  
  public void write(byte[] b, int off, int len) throws IOException {
    stream.write(b, off, len);
  }
  
}
