/*
 * Stand-in for the project's purchase verification server, on the JDK's HTTPS server: it grants a
 * membership once per purchase token, in memory. Run from the project root.
 */
package server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class VerifyServer {
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Verification server on https://project.example/functions/v1/smart-processor");
    }

    public static HttpsServer start() throws Exception {
        char[] pass = "ultrax".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/project.example.p12")) { keys.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        Set<String> granted = ConcurrentHashMap.newKeySet();
        server.createContext("/functions/v1/smart-processor", x -> {
            String auth = x.getRequestHeaders().getFirst("Authorization");
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String product = field(body, "productId"), token = field(body, "purchaseToken");
            int code = 200;
            String reply = "";
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) code = 401;
            else if (!"gumus_3ay".equals(product) && !"altin_5ay".equals(product) || token == null || token.isEmpty()) code = 400;
            else reply = granted.add(token) ? "{\"success\":true}" : "{\"success\":true,\"consume_pending\":true}";
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
            x.getResponseBody().write(out);
            x.close();
        });
        server.start();
        return server;
    }

    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }
}
