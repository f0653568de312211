/*
 * Stand-in for the relay server, which can't be had here: a small HTTPS server (JDK only) that
 * speaks the app's protocol and also plays the iPhone's side. It issues one-time pairing codes,
 * keeps accounts, tokens and messages in memory and prints each code and message.
 * Run from the project folder: java stubs/RelayServer.java [port]; Enter issues a new code.
 */
package stubs;

import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class RelayServer {
  private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Long> codes = new ConcurrentHashMap<>();
  private final Map<String, String> accounts = new ConcurrentHashMap<>();
  /** Each message received, as "account from: body". */
  public final List<String> messages = new CopyOnWriteArrayList<>();
  private HttpsServer server;

  public static void main(String[] args) throws Exception {
    RelayServer relay = new RelayServer();
    int port = relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
    System.out.println("Relay stand-in at https://localhost:" + port);
    Scanner in = new Scanner(System.in);
    do relay.issueCode(); while (in.hasNextLine() && in.nextLine() != null);
  }

  /** A new one-time code, valid 10 minutes; printed as XXXX-XXXX-XXXX-XXXX. */
  public String issueCode() {
    StringBuilder code = new StringBuilder();
    for (int i = 0; i < 16; i++) code.append(ALPHABET.charAt(random.nextInt(32)));
    codes.put(code.toString(), System.currentTimeMillis() + 600_000);
    System.out.println("Pairing code: " + code.toString().replaceAll("(.{4})(?!$)", "$1-"));
    return code.toString();
  }

  /** Listens on localhost (port 0 takes a free one) with stubs/localhost.p12; returns the port. */
  public int start(int port) throws Exception {
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream("stubs/localhost.p12")) {
      keys.load(in, password);
    }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/v1/", this::handle);
    server.start();
    return server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
    String token = auth.startsWith("Bearer ") ? auth.substring(7) : "";
    String account = accounts.get(token);
    if (request.equals("POST /v1/pair")) {
      String code = field(body, "code");
      Long expiry = codes.remove(code);
      if (expiry == null || expiry < System.currentTimeMillis()) {
        reply(exchange, 404, "{\"error\":\"unknown, used or expired code\"}");
        return;
      }
      token = new java.math.BigInteger(160, random).toString(36);
      accounts.put(token, "iPhone " + code.substring(0, 4));
      reply(exchange, 200, "{\"token\":\"" + token + "\",\"account\":\"" + accounts.get(token) + "\"}");
    } else if (!request.equals("DELETE /v1/pair") && !request.equals("POST /v1/messages")) {
      reply(exchange, 404, "{\"error\":\"not found\"}");
    } else if (account == null) {
      reply(exchange, 401, "{\"error\":\"unknown token\"}");
    } else if (request.startsWith("DELETE")) {
      accounts.remove(token);
      reply(exchange, 204, "");
    } else {
      String from = field(body, "from");
      String text = field(body, "body");
      if (from.isEmpty() || text.isEmpty()) {
        reply(exchange, 400, "{\"error\":\"from and body are required\"}");
        return;
      }
      messages.add(account + " " + from + ": " + text);
      System.out.println("Message for " + messages.get(messages.size() - 1));
      reply(exchange, 200, "{}");
    }
  }

  private static void reply(HttpExchange exchange, int status, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }

  /** The string value of key in a flat JSON object, unescaped; "" when it has none. */
  private static String field(String json, String key) {
    Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
    return !m.find() ? "" : Pattern.compile("\\\\(u....|.)").matcher(m.group(1)).replaceAll(e -> {
      String x = e.group(1);
      int k = "bfnrt".indexOf(x);
      char c = x.length() > 1 ? (char) Integer.parseInt(x.substring(1), 16) : k < 0 ? x.charAt(0) : "\b\f\n\r\t".charAt(k);
      return Matcher.quoteReplacement(String.valueOf(c));
    });
  }
}
