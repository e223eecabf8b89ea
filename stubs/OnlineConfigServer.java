/*
 * Stand-in for the online parameters server, for running the library here: written from the client's
 * code alone (OnlineConfigAgent.OnlineConfigRequest and OnlineConfigUClient), JDK only.
 *
 *   java stubs/OnlineConfigServer.java [port] [data file]     (defaults: 80, stubs/onlineconfig.properties)
 *
 * GET /onlinePara/v1/app/<token>: the token is Base64 of the AES/CBC/PKCS5Padding-encrypted query
 * (appkey=..&client_data_version=..&...&<id>=..&...). The data file, read again on each request, holds per
 * app key <appkey>.data (the parameters, a JSON object), <appkey>.version and <appkey>.sp (seconds).
 * The reply is a JSON object encrypted the same way; "data" only when the version is newer than the client's.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OnlineConfigServer {

    private static final String PATH = "/onlinePara/v1/app/";
    private static final byte[] IV = {10, 1, 11, 5, 4, 15, 7, 9, 23, 3, 1, 6, 8, 12, 13, 91};
    private static final byte[] KEY = new byte[16];

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        String dataFile = args.length > 1 ? args[1] : "stubs/onlineconfig.properties";
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            try {
                handle(exchange, dataFile);
            } catch (Exception e) {
                System.out.println("error: " + e);
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("online parameters stand-in listening on http://127.0.0.1:" + port + PATH
                + " with " + dataFile);
    }

    private static void handle(HttpExchange exchange, String dataFile) throws Exception {
        Map<String, String> query = new HashMap<>();
        try {
            String token = exchange.getRequestURI().getRawPath().substring(PATH.length());
            String plain = new String(cipher(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(token)),
                    StandardCharsets.UTF_8);
            for (String pair : plain.split("&")) {
                int eq = pair.indexOf('=');
                query.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        } catch (Exception e) {
            System.out.println("bad request " + exchange.getRequestURI().getRawPath() + ": " + e);
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        String appkey = query.get("appkey");
        Properties data = new Properties();
        try (FileReader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            data.load(reader);
        }
        String reply;
        if (appkey == null || data.getProperty(appkey + ".data") == null) {
            reply = "{\"success\":\"unknown appkey\"}";
        } else {
            long version = Long.parseLong(data.getProperty(appkey + ".version", "0").trim());
            long clientVersion = Long.parseLong(query.getOrDefault("client_data_version", "0").trim());
            String id = query.get("umeng_id");
            if (id == null || id.isEmpty()) id = UUID.randomUUID().toString().replace("-", "");
            reply = "{\"success\":\"ok\",\"sp\":" + Long.parseLong(data.getProperty(appkey + ".sp", "600").trim())
                    + ",\"server_data_version\":" + version
                    + ",\"umid\":\"" + id.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
                    + (version > clientVersion ? ",\"data\":" + data.getProperty(appkey + ".data") : "") + "}";
        }
        System.out.println("appkey=" + appkey + " client_data_version=" + query.get("client_data_version")
                + " -> " + reply);
        byte[] body = cipher(Cipher.ENCRYPT_MODE, reply.getBytes(StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] cipher(int mode, byte[] in) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher.doFinal(in);
    }
}
