/*
 * Blocking helpers built on HttpURLConnection: fetch a URL as text, drain a stream into a string,
 * and save a URL's content to a file. The network helpers use 60-second connect and read timeouts.
 * They report any exception through the logger and return null or false instead of throwing.
 */
package app.http2;

import app.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
  /**
   * Returns the body text, or null on a bad URL, network error or timeout. HttpURLConnection also
   * throws when getInputStream is called on a status of 400 or above, so those statuses give null
   * too.
   */
  public static String HttpGet(String aUrl) {
    Logger.info("OM.HttpGet", new Object[] { "HttpGet: " + aUrl });
    try {
      URL url = new URL(aUrl);
      HttpURLConnection httpConnection = (HttpURLConnection)url.openConnection();
      httpConnection.setRequestMethod("GET");
      httpConnection.setConnectTimeout(60000);
      httpConnection.setReadTimeout(60000);
      httpConnection.connect();
      StringBuilder response = new StringBuilder();
      // The reader decodes with the platform default charset, not any charset the response names.
      BufferedReader in = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
      char[] buf = new char[4096];
      int readLen = 0;
      while ((readLen = in.read(buf)) > 0)
        response.append(buf, 0, readLen); 
      httpConnection.disconnect();
      return response.toString();
    } catch (Exception ex) {
      Logger.error("OM.HttpGet", String.format("HttpGet url exception %s", new Object[] { ex.getMessage() }));
      return null;
    } 
  }
  
  /**
   * Reads line by line, so every line ending becomes a single newline and one is added after the
   * last line too: a, CRLF, b comes back as a, LF, b, LF. On a read error the text read so far is
   * returned, and the stream is closed in every case.
   */
  public static String convertStreamToString(InputStream is) {
    InputStreamReader isr = new InputStreamReader(is);
    BufferedReader reader = new BufferedReader(isr);
    StringBuilder sb = new StringBuilder();
    try {
      String line;
      while ((line = reader.readLine()) != null)
        sb.append(line + "\n"); 
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      try {
        is.close();
      } catch (IOException e) {
        e.printStackTrace();
      } 
    } 
    return sb.toString();
  }
  
  public static boolean downloadFile(String aUrl, String aFileName) {
    HttpURLConnection httpConnection = null;
    Logger.info("OM.HttpGet", new Object[] { "HttpGetToFile: " + aUrl + " " + aFileName });
    try {
      URL url = new URL(aUrl);
      httpConnection = (HttpURLConnection)url.openConnection();
      httpConnection.setRequestMethod("GET");
      httpConnection.setConnectTimeout(60000);
      httpConnection.setReadTimeout(60000);
      httpConnection.connect();
      // Opened with append false, so an existing file of that name is overwritten from the start.
      FileOutputStream fos = new FileOutputStream(aFileName, false);
      InputStream inputStream = new BufferedInputStream(httpConnection.getInputStream());
      byte[] buffer = new byte[4096];
      int len;
      while ((len = inputStream.read(buffer)) > 0)
        fos.write(buffer, 0, len); 
      fos.close();
      inputStream.close();
      return true;
    } catch (Exception ex) {
      Logger.error("OM.HttpGet", String.format("HttpGet url exception %s", new Object[] { ex.getMessage() }));
      return false;
    } finally {
      if (httpConnection != null)
        httpConnection.disconnect(); 
    } 
  }
}
