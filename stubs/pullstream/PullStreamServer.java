// Replacement for the pull-stream signaling server, which can't be reached here: an HTTP server on
// localhost that answers a player's offer ({localsdp, sessionid, clientinfo, streamurl}) with an answer
// made from that offer, the way WebRtcLayout reads it. Run alone: PullStreamServer [port].
package pullstream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PullStreamServer {
  private final HttpServer mServer;

  public PullStreamServer(int port) throws IOException {
    mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    mServer.createContext("/webrtc/v1/pullstream", this::pull);
    mServer.start();
  }

  public String getPullUrl() {
    return "http://localhost:" + mServer.getAddress().getPort() + "/webrtc/v1/pullstream";
  }

  public void stop() {
    mServer.stop(0);
  }

  private void pull(HttpExchange exchange) throws IOException {
    String response;
    try {
      JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      JSONObject offer = request.optJSONObject("localsdp");
      if (offer == null || !"offer".equals(offer.optString("type")) || offer.optString("sdp").isEmpty()
        || request.optString("streamurl").isEmpty()) {
        response = error(1, "an offer in localsdp and a streamurl are required");
      } else {
        // Unlike a real signaling server, which answers with SDP from its own peer, this answer is
        // only the offer with recvonly flipped to sendonly.
        JSONObject answer = new JSONObject()
          .put("type", "answer")
          .put("sdp", offer.getString("sdp").replace("a=recvonly", "a=sendonly"));
        response = new JSONObject()
          .put("errcode", 0)
          .put("errmsg", "ok")
          .put("svrsig", UUID.randomUUID().toString())
          .put("remotesdp", answer.toString())
          .toString();
      }
    } catch (JSONException e) {
      response = error(2, "bad request: " + e.getMessage());
    }
    byte[] body = response.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, body.length);
    exchange.getResponseBody().write(body);
    exchange.close();
  }

  private static String error(int errcode, String errmsg) {
    return "{\"errcode\":" + errcode + ",\"errmsg\":" + JSONObject.quote(errmsg) + "}";
  }

  public static void main(String[] args) throws IOException {
    PullStreamServer server = new PullStreamServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("pullUrl: " + server.getPullUrl());
  }
}
