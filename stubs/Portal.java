/*
 * Portal stand-in: a small working replacement for the partner portal's API at
 * https://app.portal.example, which can't be had here. It serves only what the app calls, on
 * 127.0.0.1:443 with the build's certificate (target/portal.p12), and computes every answer from
 * the request and its data file, which it reads on each request:
 *   {"sessions": {cookie value: user}, "events": [{"user", "application_id", "action"}],
 *    "versions": {audience: {"versionCode", "versionName", "url"}}}
 * An event's number is its place in "events", counted from 1. Ended sessions and registered push
 * tokens are kept in memory.
 *
 * Run: java stubs/Portal.java stubs/portal.json
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {
  public static final Set<String> ended = ConcurrentHashMap.newKeySet();
  public static final Map<String, String> devices = new ConcurrentHashMap<>();

  public static void main(String[] args) throws Exception {
    start(Path.of(args[0]));
    System.out.println("Portal stand-in serving https://app.portal.example from " + args[0]);
  }

  public static HttpsServer start(Path data) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream stream = Files.newInputStream(Path.of("target/portal.p12"))) {
      store.load(stream, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      int status = 500;
      Object answer = Map.of("error", "server error");
      try {
        Map<?, ?> portal = (Map<?, ?>) new Json(Files.readString(data)).value();
        Object[] result = answer(exchange, portal);
        status = (Integer) result[0];
        answer = result[1];
      } catch (Exception error) {
        // A data file that can't be read or parsed answers 500.
      }
      byte[] body = Json.write(answer).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  private static Object[] answer(HttpExchange exchange, Map<?, ?> portal) throws Exception {
    String path = exchange.getRequestURI().getPath();
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    String method = exchange.getRequestMethod();
    if (method.equals("GET") && path.equals("/api/onboarding/app-version")) {
      Object version = ((Map<?, ?>) portal.get("versions")).get(parameter(query, "audience"));
      return version == null ? new Object[] { 404, Map.of("error", "unknown audience") }
          : new Object[] { 200, version };
    }
    Matcher cookie = Pattern.compile("(?:^|;\\s*)glitz_admin_session=([^;]*)")
        .matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")));
    String session = cookie.find() ? cookie.group(1) : "";
    Object user = ended.contains(session) ? null : ((Map<?, ?>) portal.get("sessions")).get(session);
    if (user == null) return new Object[] { 401, Map.of("error", "not signed in") };
    if (method.equals("GET") && path.equals("/api/onboarding/notifications")) {
      String after = parameter(query, "after");
      long cursor = after == null ? -1 : Long.parseLong(after);
      List<?> all = (List<?>) portal.get("events");
      List<Object> events = new ArrayList<>();
      for (int number = 1; number <= all.size(); number++) {
        Map<?, ?> event = (Map<?, ?>) all.get(number - 1);
        if (number > cursor && user.equals(event.get("user"))) {
          events.add(Map.of("application_id", event.get("application_id"),
              "action", event.get("action")));
        }
      }
      return new Object[] { 200, Map.of("userId", user, "cursor", all.size(), "events", events) };
    }
    if (method.equals("POST") && path.equals("/api/onboarding/admin-auth/logout")) {
      ended.add(session);
      return new Object[] { 200, Map.of("signedOut", true) };
    }
    if (method.equals("POST") && path.equals("/api/onboarding/notifications/devices")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      devices.put((String) user, (String) ((Map<?, ?>) new Json(body).value()).get("token"));
      return new Object[] { 200, Map.of("registered", true) };
    }
    return new Object[] { 404, Map.of("error", "not found") };
  }

  private static String parameter(String query, String name) {
    Matcher match = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
    return match.find() ? match.group(1) : null;
  }

  /** The JSON that the data file and the requests use: objects, arrays, strings, numbers. */
  static final class Json {
    private static final Pattern WORD =
        Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null");
    private final String text;
    private int at;

    Json(String text) {
      this.text = text;
    }

    private char next() {
      while (Character.isWhitespace(text.charAt(at))) at++;
      return text.charAt(at++);
    }

    Object value() {
      char first = next();
      if (first == '{' || first == '[') {
        Map<String, Object> object = new LinkedHashMap<>();
        List<Object> array = new ArrayList<>();
        char close = first == '{' ? '}' : ']';
        char separator = next();
        if (separator != close) {
          at--;
          do {
            if (first == '[') {
              array.add(value());
            } else {
              String key = (String) value();
              if (next() != ':') throw new IllegalArgumentException("':' expected at " + at);
              object.put(key, value());
            }
          } while ((separator = next()) == ',');
          if (separator != close) throw new IllegalArgumentException(close + " expected at " + at);
        }
        return first == '{' ? object : array;
      }
      if (first == '"') {
        StringBuilder string = new StringBuilder();
        for (char c; (c = text.charAt(at++)) != '"'; ) {
          if (c == '\\') {
            c = text.charAt(at++);
            if (c == 'u') {
              c = (char) Integer.parseInt(text.substring(at, at + 4), 16);
              at += 4;
            } else if ("bfnrt".indexOf(c) >= 0) {
              c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
            }
          }
          string.append(c);
        }
        return string.toString();
      }
      Matcher word = WORD.matcher(text).region(--at, text.length());
      if (!word.lookingAt()) throw new IllegalArgumentException("JSON value expected at " + at);
      at = word.end();
      String found = word.group();
      if (found.equals("null")) return null;
      if (found.equals("true") || found.equals("false")) return Boolean.valueOf(found);
      return found.matches("-?\\d+") ? (Object) Long.valueOf(found) : Double.valueOf(found);
    }

    static String write(Object value) {
      StringBuilder out = new StringBuilder();
      if (value instanceof Map) {
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
          out.append(out.length() == 0 ? "{" : ",").append(write(entry.getKey())).append(':')
              .append(write(entry.getValue()));
        }
        return out.length() == 0 ? "{}" : out.append('}').toString();
      }
      if (value instanceof List) {
        for (Object item : (List<?>) value) out.append(out.length() == 0 ? "[" : ",").append(write(item));
        return out.length() == 0 ? "[]" : out.append(']').toString();
      }
      if (!(value instanceof String)) return String.valueOf(value);
      out.append('"');
      for (char c : ((String) value).toCharArray()) {
        if (c == '"' || c == '\\') out.append('\\').append(c);
        else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
        else out.append(c);
      }
      return out.append('"').toString();
    }
  }
}
