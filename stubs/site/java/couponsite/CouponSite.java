// Stand-in for the coupon site and its image hosts: a small static file server on this machine,
// HTTP on port 80 and HTTPS on port 443, serving <folder>/<host name>/<path>, index.html for a path
// that ends in '/', and 404 for a missing file. The JVM settings of pom.xml send the app's host
// names here (stubs/site/hosts) and give HTTPS its certificate made by keytool in the build.
package couponsite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.net.ssl.SSLContext;

public class CouponSite {
    /** The sample site: a setup text, the extras, a coupon page and its images. */
    public static final Path SAMPLE = Paths.get("stubs/site/www").toAbsolutePath();

    // Kept in system properties: Robolectric may load this class again in another class loader of
    // the same JVM, where the servers already run.
    private static final String FOLDER = "couponsite.folder";

    /** Starts the servers once; each call sets the folder served from then on. */
    public static synchronized void serve(Path folder) throws Exception {
        boolean started = System.getProperty(FOLDER) != null;
        System.setProperty(FOLDER, folder.toString());
        if (started)
            return;

        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        https.createContext("/", CouponSite::handle);
        https.start();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
        http.createContext("/", CouponSite::handle);
        http.start();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":[0-9]+$", "");
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/"))
            path += "index.html";

        Path file = Paths.get(System.getProperty(FOLDER)).resolve(host).resolve(path.substring(1));
        byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
