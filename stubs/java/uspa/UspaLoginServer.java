// Stand-in for the USPA sign-in server (that cannot be had), JDK only. Started with
// "java -cp ... uspa.UspaLoginServer PORT [USERS_FILE]"; it listens on 127.0.0.1:PORT, takes the
// form fields userCode and passWord of a POST and checks them against the users file
// (default stubs/uspa-users.properties, lines "userCode=password,NAME,ORG_NAME").
package uspa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class UspaLoginServer {

    private static final SecureRandom RANDOM = new SecureRandom();

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Properties users = new Properties();
        try (Reader reader = new InputStreamReader(
                Files.newInputStream(Paths.get(args.length > 1 ? args[1] : "stubs/uspa-users.properties")),
                StandardCharsets.UTF_8)) {
            users.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> handle(exchange, users));
        server.start();
        System.out.println("USPA sign-in stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange, Properties users) throws IOException {
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        Map<String, String> form = parseForm(readBody(exchange.getRequestBody()));
        String userCode = form.get("userCode");
        String user = userCode == null ? null : users.getProperty(userCode);
        String[] parts = user == null ? null : user.split(",", 3);
        String answer;
        if (parts != null && parts[0].equals(form.get("passWord"))) {
            String result = "{\"GLOBAL_SESSION_ID\":" + json(UUID.randomUUID().toString())
                    + ",\"GLOBAL_SIGN\":" + json(randomHex(16))
                    + ",\"NAME\":" + json(parts.length > 1 ? parts[1] : "")
                    + ",\"USER_ORG_NAME\":" + json(parts.length > 2 ? parts[2] : "")
                    + ",\"CODE\":" + json(userCode) + "}";
            answer = "{\"CODE\":\"0\",\"RESULT\":" + json(result) + "}";
        } else {
            answer = "{\"CODE\":\"1\",\"MESSAGE\":" + json("用户名或密码错误") + "}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return form;
    }

    private static String randomHex(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    // A JSON string literal: quotes, backslashes and control characters escaped.
    private static String json(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
