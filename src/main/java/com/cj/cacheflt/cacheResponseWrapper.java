/*
 * Captures a response body in memory instead of sending it. The output stream and the writer, made
 * on first request in the wrapped response's encoding, both lead into one byte buffer, and getData
 * returns everything written so far.
 */
package com.cj.cacheflt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * Keeps the page written by the filter chain in memory, so that the filter can store it.
 */

public class cacheResponseWrapper extends HttpServletResponseWrapper{
  private ByteArrayOutputStream output=new ByteArrayOutputStream();
  private FilterServletOutputStream stream=new FilterServletOutputStream(output);
  private PrintWriter writer=null;

  public cacheResponseWrapper(HttpServletResponse response) {
    super(response);
  }

  public ServletOutputStream getOutputStream() throws IOException {
    return stream;
  }

  public PrintWriter getWriter() throws IOException {
    if (writer==null)
      writer=new PrintWriter(new OutputStreamWriter(output,getCharacterEncoding()));
    return writer;
  }

  public byte[] getData(){
    // The writer is flushed first because its encoder may still hold characters that have not
    // reached the buffer.
    if (writer!=null)
      writer.flush();
    return output.toByteArray();
  }
}
