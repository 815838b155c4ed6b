/*
 * Portal stand-in: a small working replacement for the partner portal's API, which can't be had
 * here. It serves what the app calls on 127.0.0.1:443 as app.portal.example, with the build's
 * certificate (target/portal.p12), and computes each answer from the request and its JSON data
 * file, read on every request: {"sessions": {cookie: user}, "events": [{"user", "application_id",
 * "action"}], "versions": {audience: {"versionCode", "versionName", "url"}}}. An event's number is
 * its place in "events" from 1. Ended sessions and push tokens are kept in memory.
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
      Object[] answer = { 500, Map.of("error", "unreadable data file") };
      try {
        answer = answer(exchange, (Map<?, ?>) new Json(Files.readString(data)).value());
      } catch (Exception error) {
        // The 500 above stands.
      }
      byte[] body = Json.write(answer[1]).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders((Integer) answer[0], body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    return server;
  }

  /** The status and body for a request. */
  private static Object[] answer(HttpExchange exchange, Map<?, ?> portal) throws Exception {
    String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    if (call.equals("GET /api/onboarding/app-version")) {
      Object version = ((Map<?, ?>) portal.get("versions")).get(parameter(query, "audience"));
      return version == null ? new Object[] { 404, Map.of() } : new Object[] { 200, version };
    }
    String session = parameter(
        String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).replace("; ", "&"),
        "glitz_admin_session");
    Object user = ended.contains(session) ? null : ((Map<?, ?>) portal.get("sessions")).get(session);
    if (user == null) return new Object[] { 401, Map.of("error", "not signed in") };
    if (call.equals("GET /api/onboarding/notifications")) {
      String after = parameter(query, "after");
      List<?> all = (List<?>) portal.get("events");
      List<Object> events = new ArrayList<>();
      for (int number = 1; number <= all.size(); number++) {
        Map<?, ?> event = (Map<?, ?>) all.get(number - 1);
        if ((after == null || number > Long.parseLong(after)) && user.equals(event.get("user"))) {
          events.add(Map.of("application_id", event.get("application_id"),
              "action", event.get("action")));
        }
      }
      return new Object[] { 200, Map.of("userId", user, "cursor", all.size(), "events", events) };
    }
    if (call.equals("POST /api/onboarding/admin-auth/logout")) {
      ended.add(session);
      return new Object[] { 200, Map.of() };
    }
    if (call.equals("POST /api/onboarding/notifications/devices")) {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      devices.put((String) user, (String) ((Map<?, ?>) new Json(body).value()).get("token"));
      return new Object[] { 200, Map.of() };
    }
    return new Object[] { 404, Map.of() };
  }

  private static String parameter(String query, String name) {
    Matcher match = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
    return match.find() ? match.group(1) : null;
  }

  /** Reads and writes the JSON of the data file and the requests. */
  static final class Json {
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
            if (c == 'u') c = (char) Integer.parseInt(text.substring(at, at += 4), 16);
            else if ("bfnrt".indexOf(c) >= 0) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
          }
          string.append(c);
        }
        return string.toString();
      }
      Matcher word = Pattern.compile("-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?|true|false|null")
          .matcher(text).region(--at, text.length());
      if (!word.lookingAt()) throw new IllegalArgumentException("JSON value expected at " + at);
      String found = text.substring(at, at = word.end());
      if (found.equals("null") || found.equals("true") || found.equals("false")) {
        return found.equals("null") ? null : Boolean.valueOf(found);
      }
      return word.group(1) == null && word.group(2) == null ? (Object) Long.valueOf(found)
          : Double.valueOf(found);
    }

    static String write(Object value) {
      List<String> items = new ArrayList<>();
      if (value instanceof Map) {
        ((Map<?, ?>) value).forEach((key, item) -> items.add(write(key) + ":" + write(item)));
        return "{" + String.join(",", items) + "}";
      }
      if (value instanceof List) {
        ((List<?>) value).forEach(item -> items.add(write(item)));
        return "[" + String.join(",", items) + "]";
      }
      if (!(value instanceof String)) return String.valueOf(value);
      StringBuilder out = new StringBuilder("\"");
      for (char c : ((String) value).toCharArray()) {
        out.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : c);
      }
      return out.append('"').toString();
    }
  }
}
