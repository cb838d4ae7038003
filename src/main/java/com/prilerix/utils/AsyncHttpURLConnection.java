/*
 * Sends one HTTP request on a new background thread and reports the outcome through
 * AsyncHttpEvents. onHttpComplete receives the UTF-8 body of a 200 answer, and onHttpError
 * receives a text for any other status or for an IOException. Both callbacks run on that
 * background thread, not on the caller's, so listeners must hand work to their own thread
 * themselves.
 */
package com.prilerix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Makes one HTTP request off the calling thread and hands the response body, or the failure, to
 * its AsyncHttpEvents.
 */
public class AsyncHttpURLConnection {
  /**
   * Serves as both the connect and the read timeout, so a silent server fails after 8 s in either
   * phase with an IOException that reaches onHttpError.
   */
  private static final int HTTP_TIMEOUT_MS = 8000;
  private final String method;
  private final String url;
  private final String message;
  private final String origin;
  private final String contentType;
  private final AsyncHttpEvents events;

  public interface AsyncHttpEvents {
    void onHttpError(String errorMessage);

    void onHttpComplete(String response);
  }

  public AsyncHttpURLConnection(String method, String url, String message, String origin,
                                String contentType, AsyncHttpEvents events) {
    this.method = method;
    this.url = url;
    this.message = message;
    this.origin = origin;
    this.contentType = contentType;
    this.events = events;
  }

  public void send() {
    // Every call starts its own thread, so calling send twice sends the request twice, in
    // parallel.
    new Thread(this::sendHttpMessage).start();
  }

  private void sendHttpMessage() {
    try {
      HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setRequestMethod(method);
      connection.setConnectTimeout(HTTP_TIMEOUT_MS);
      connection.setReadTimeout(HTTP_TIMEOUT_MS);
      connection.setRequestProperty("origin", origin);
      connection.setRequestProperty("Content-Type", contentType);
      // A null message sends no body at all; setDoOutput must come before getOutputStream, which
      // otherwise throws.
      if (message != null) {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
          out.write(message.getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Any status other than 200 counts as an error, including other 2xx codes such as 201 or
      // 204, and the body of such a response is never read.
      if (status != HttpURLConnection.HTTP_OK) {
        connection.disconnect();
        events.onHttpError("Non-200 response to " + method + " " + url + ": " + status);
        return;
      }
      String response;
      try (InputStream in = connection.getInputStream()) {
        // The whole body is buffered in memory and decoded as UTF-8, whatever charset the response
        // declares.
        response = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      connection.disconnect();
      events.onHttpComplete(response);
    } catch (IOException e) {
      // Failures that happen before any status arrives, such as a refused connection or a timeout,
      // end up here, with the exception's message appended.
      events.onHttpError("HTTP " + method + " to " + url + " error: " + e.getMessage());
    }
  }
}
