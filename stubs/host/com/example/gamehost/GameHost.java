package com.example.gamehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the game's servers api.gamehost.example and res.gamehost.example: an HTTPS
 * server on 127.0.0.1:443 that keeps who passed the real-name check, hands out its own
 * certificate as the OAID certificate and serves the files under stubs/gamehost.
 * The JVM finds it by -Djdk.net.hosts.file=stubs/hosts and trusts it by
 * -Djavax.net.ssl.trustStore, the PKCS12 file that also holds its key.
 */
public final class GameHost {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";
    private static final Path FILES = Paths.get("stubs", "gamehost");

    private static final Set<String> authorized = ConcurrentHashMap.newKeySet();
    private static HttpsServer server;

    private GameHost() {
    }

    /** Starts the server once per JVM; one that is already up is left running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        HttpsServer created;
        try {
            created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException e) {
            return; // already up
        }
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(keyStore.getCertificate("gamehost").getEncoded())
                + "\n-----END CERTIFICATE-----\n";
        created.setHttpsConfigurator(new HttpsConfigurator(ssl));
        created.createContext("/default/user/getUserAuth", exchange ->
                reply(exchange, 200, code(authorized.contains(body(exchange).optString("openid")))));
        created.createContext("/default/user/auth", exchange -> {
            JSONObject user = body(exchange);
            boolean ok = !user.optString("name").isEmpty() && isResidentId(user.optString("idcard"));
            if (ok) {
                authorized.add(user.optString("openid"));
            }
            reply(exchange, 200, code(ok));
        });
        created.createContext("/Android/OAIDCERT/", exchange -> reply(exchange, 200, pem));
        created.createContext("/", exchange -> {
            Path file = FILES.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(FILES) && Files.isRegularFile(file)) {
                reply(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "not found");
            }
        });
        created.start();
        server = created;
    }

    /** An 18-character resident ID whose last character is its GB 11643 check character. */
    static boolean isResidentId(String id) {
        if (id.length() != 18 || !id.substring(0, 17).chars().allMatch(Character::isDigit)) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return Character.toUpperCase(id.charAt(17)) == ID_CHECK.charAt(sum % 11);
    }

    private static String code(boolean ok) {
        return "{\"code\":" + (ok ? 0 : 1) + "}";
    }

    private static JSONObject body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        reply(exchange, status, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
