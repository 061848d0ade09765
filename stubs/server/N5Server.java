// Stand-in for the team's N5 server and its log collector, which can't be had here. One file,
// run with Java's single-file launcher:
//   java stubs/server/N5Server.java <port> <folder> [password] [log key]
// (port 0 takes a free one; the first line printed names it.) Everything it keeps is a file in
// <folder>: sessions/, uploads/ (chunks), the assembled originals, messages/ (drop a JSON file
// {id, title, text} there to queue a message), acks/ and logs/.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class N5Server {
  static final SecureRandom RANDOM = new SecureRandom();
  static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{1,64}");
  static Path root;
  static String password, logKey;

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    root = Path.of(args[1]);
    password = args.length > 2 ? args[2] : "n5:secret";
    logKey = args.length > 3 ? args[3] : "n5-log-key";
    for (String d : new String[] {"sessions", "uploads", "messages", "acks", "logs"}) Files.createDirectories(root.resolve(d));
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", N5Server::handle);
    server.start();
    System.out.println("N5 stub server on http://127.0.0.1:" + server.getAddress().getPort() + " serving " + root.toAbsolutePath());
  }

  static void handle(HttpExchange ex) throws IOException {
    String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
    byte[] body = ex.getRequestBody().readAllBytes();
    int code;
    try {
      code = route(ex, method, path, body);
    } catch (RuntimeException e) {
      code = reply(ex, 400, "text/plain", e.toString());
    }
    System.out.println(method + " " + path + " " + code);
  }

  static int route(HttpExchange ex, String method, String path, byte[] body) throws IOException {
    Matcher m;
    if (path.equals("/") && method.equals("HEAD")) return reply(ex, 200, null, null);
    if (path.equals("/api/logs") && method.equals("POST")) {
      if (!logKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"))) return reply(ex, 401, "text/plain", "bad key");
      Files.write(root.resolve("logs/logs.jsonl"), (new String(body, StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8),
          StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      return reply(ex, 200, "application/json", "{}");
    }
    if (!("Bearer " + password).equals(ex.getRequestHeaders().getFirst("Authorization"))) return reply(ex, 401, "text/plain", "wrong password");
    if (path.equals("/live/whip") && method.equals("POST")) {
      String offer = new String(body, StandardCharsets.UTF_8);
      String answer = answer(offer);
      if (answer == null) return reply(ex, 400, "text/plain", "no H264 video in the offer");
      String id = token(12);
      Files.writeString(root.resolve("sessions/" + id + ".sdp"), offer);
      ex.getResponseHeaders().set("Location", "/live/whip/" + id);
      return reply(ex, 201, "application/sdp", answer);
    }
    if ((m = match("/live/whip/([A-Za-z0-9]+)", path)) != null && method.equals("DELETE")) {
      return reply(ex, Files.deleteIfExists(root.resolve("sessions/" + m.group(1) + ".sdp")) ? 200 : 404, null, null);
    }
    if ((m = match("/up/([A-Za-z0-9_-]+)/(\\d+)", path)) != null && method.equals("POST")) {
      Path dir = Files.createDirectories(root.resolve("uploads/" + m.group(1)));
      Files.write(dir.resolve(Integer.parseInt(m.group(2)) + ".part"), body);
      return reply(ex, 200, "application/json", "{}");
    }
    if ((m = match("/up/([A-Za-z0-9_-]+)/done", path)) != null && method.equals("POST")) {
      String json = new String(body, StandardCharsets.UTF_8);
      int count = Integer.parseInt(field(json, "count"));
      String ext = field(json, "ext");
      if (!ext.matches("[a-z0-9]{1,5}")) return reply(ex, 400, "text/plain", "bad ext");
      Path dir = root.resolve("uploads/" + m.group(1));
      for (int i = 0; i < count; i++) if (!Files.exists(dir.resolve(i + ".part"))) return reply(ex, 409, "text/plain", "chunk " + i + " is missing");
      try (OutputStream out = Files.newOutputStream(root.resolve(m.group(1) + "." + ext))) {
        for (int i = 0; i < count; i++) out.write(Files.readAllBytes(dir.resolve(i + ".part")));
      }
      return reply(ex, 200, "application/json", "{}");
    }
    if (path.equals("/app/message") && method.equals("GET")) {
      List<Path> queued = messages();
      if (queued.isEmpty()) return reply(ex, 404, "text/plain", "no message");
      return reply(ex, 200, "application/json", Files.readString(queued.get(0)));
    }
    if ((m = match("/app/message/([A-Za-z0-9_-]+)/ok", path)) != null && method.equals("POST")) {
      Files.write(root.resolve("acks/" + m.group(1) + ".json"), body);
      for (Path p : messages()) if (m.group(1).equals(field(Files.readString(p), "id"))) Files.delete(p);
      return reply(ex, 200, "application/json", "{}");
    }
    return reply(ex, 404, "text/plain", "not found");
  }

  /** The queued message files, oldest first. */
  static List<Path> messages() throws IOException {
    try (Stream<Path> s = Files.list(root.resolve("messages"))) {
      List<Path> l = new ArrayList<>(s.filter(p -> p.toString().endsWith(".json")).toList());
      l.sort((a, b) -> {
        try { return Files.getLastModifiedTime(a).compareTo(Files.getLastModifiedTime(b)); }
        catch (IOException e) { return 0; }
      });
      return l;
    }
  }

  /** A receive-only answer: each video section of the offer with its H264 payload types. */
  static String answer(String offer) {
    String[] sections = offer.replace("\r\n", "\n").split("\nm=");
    StringBuilder media = new StringBuilder(), mids = new StringBuilder();
    // The DTLS fingerprint is random, and the candidate port below is drawn at random with no
    // socket opened on it, so a client can finish WHIP signalling but no media ever reaches this
    // process; a real WHIP endpoint's answer carries its own certificate's fingerprint and
    // candidates it actually listens on.
    String fingerprint = hex(32);
    for (int i = 1; i < sections.length; i++) {
      String[] lines = sections[i].split("\n");
      // Audio sections, and video sections with no H264 or no mid, are dropped from the answer
      // altogether; under SDP offer/answer an answer keeps one m-line for each offered one and
      // rejects unwanted ones with port 0.
      if (!lines[0].startsWith("video")) continue;
      List<String> pts = new ArrayList<>();
      StringBuilder attrs = new StringBuilder();
      String mid = null;
      for (String l : lines) {
        Matcher r = Pattern.compile("a=rtpmap:(\\d+) H264/(\\d+)", Pattern.CASE_INSENSITIVE).matcher(l);
        if (r.matches()) { pts.add(r.group(1)); attrs.append(l).append("\r\n"); }
        if (l.startsWith("a=mid:")) mid = l.substring(6).trim();
      }
      if (pts.isEmpty() || mid == null) continue;
      for (String l : lines) for (String pt : pts) if (l.startsWith("a=fmtp:" + pt + " ")) attrs.append(l).append("\r\n");
      mids.append(' ').append(mid);
      media.append("m=video 9 UDP/TLS/RTP/SAVPF ").append(String.join(" ", pts)).append("\r\n")
          .append("c=IN IP4 127.0.0.1\r\n")
          .append("a=candidate:1 1 udp 2130706431 127.0.0.1 ").append(20000 + RANDOM.nextInt(10000)).append(" typ host\r\n")
          .append("a=ice-ufrag:").append(token(8)).append("\r\n")
          .append("a=ice-pwd:").append(token(24)).append("\r\n")
          .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
          .append("a=setup:passive\r\n")
          .append("a=mid:").append(mid).append("\r\n")
          .append("a=recvonly\r\na=rtcp-mux\r\n")
          .append(attrs);
    }
    if (media.length() == 0) return null;
    return "v=0\r\no=- " + Math.abs(RANDOM.nextLong()) + " 1 IN IP4 127.0.0.1\r\ns=N5\r\nt=0 0\r\n"
        + "a=group:BUNDLE" + mids + "\r\n" + media;
  }

  static Matcher match(String regex, String path) {
    Matcher m = Pattern.compile(regex).matcher(path);
    return m.matches() ? m : null;
  }

  /** A top-level string or number field of a small JSON object. */
  static String field(String json, String name) {
    Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|(-?\\d+))").matcher(json);
    if (!m.find()) throw new IllegalArgumentException("no " + name);
    return m.group(2) != null ? m.group(2) : m.group(3);
  }

  static int reply(HttpExchange ex, int code, String type, String text) throws IOException {
    byte[] b = text == null ? new byte[0] : text.getBytes(StandardCharsets.UTF_8);
    if (type != null) ex.getResponseHeaders().set("Content-Type", type);
    boolean empty = b.length == 0 || ex.getRequestMethod().equals("HEAD");
    ex.sendResponseHeaders(code, empty ? -1 : b.length);
    if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(b); }
    ex.close();
    return code;
  }

  static String token(int n) {
    String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < n; i++) b.append(abc.charAt(RANDOM.nextInt(abc.length())));
    return b.toString();
  }

  static String hex(int bytes) {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < bytes; i++) b.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
    return b.toString();
  }
}
