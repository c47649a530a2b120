/*
 * Stand-in for the app's update host (updates.example): a small HTTPS server on the loopback
 * interface that serves the files of one folder, so AppUpdateWorker can read a feed
 * (/apps/<package>.json) and download the APK it names (/apps/<name>.apk). GET /apps/<name>
 * returns the file <folder>/<name>; anything else is 404.
 *
 *   java stubs/UpdateHost.java <port> <folder> <keystore.p12> <password>
 *
 * A run points updates.example at this machine by settings, never by changing the app's checks:
 *   keytool -genkeypair -alias host -keyalg EC -groupname secp256r1 -validity 30 \
 *       -dname CN=updates.example -ext SAN=dns:updates.example \
 *       -storetype PKCS12 -keystore host.p12 -storepass <password>
 *   printf '127.0.0.1 localhost\n127.0.0.1 updates.example\n' > hosts   (the JVM then resolves only from it)
 *   java stubs/UpdateHost.java 443 <folder> host.p12 <password>   (443: validateFeed allows no other
 *       port in the APK url, so this runs as root, or a firewall rule maps 443 to the given port)
 * and the app's JVM (e.g. surefire's argLine) gets
 *   -Djdk.net.hosts.file=hosts -Djavax.net.ssl.trustStore=host.p12
 *   -Djavax.net.ssl.trustStorePassword=<password> -Djavax.net.ssl.trustStoreType=PKCS12
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateHost {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]);
        char[] password = args[3].toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/apps/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/apps/".length());
            // One plain file name only, so nothing outside the folder can be reached.
            Path file = folder.resolve(name);
            boolean found = exchange.getRequestMethod().equals("GET") && name.matches("[A-Za-z0-9._-]+")
                && !name.startsWith(".") && Files.isRegularFile(file);
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + (found ? " 200" : " 404"));
            if (!found) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
        });
        server.start();
        System.out.println("Update host on https://updates.example:" + port + "/apps/ serving " + folder.toAbsolutePath());
    }
}
