// Stand-in for Discord's webhook endpoint: HTTPS on this machine with the certificate in a
// PKCS12 key store (made with keytool for discord.com), printing each JSON body it receives and
// answering 204. Usage: java -cp avstash-stubs-1.0.0.jar standin.DiscordReceiver <keystore.p12> <password> [port]
package standin;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class DiscordReceiver {
    private DiscordReceiver() {
    }

    /** Starts the receiver; each body received is printed and put on the queue. */
    public static HttpsServer start(String keyStore, String password, int port, BlockingQueue<String> bodies)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("[discord] " + exchange.getRequestURI().getPath() + " " + body);
            bodies.add(body);
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 443, new LinkedBlockingQueue<>());
        System.out.println("[discord] receiver listening on https://127.0.0.1:" + (args.length > 2 ? args[2] : "443"));
    }
}
