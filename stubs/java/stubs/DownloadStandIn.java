/*
 * Stand-in (not part of the app): the database download server of the Databases screen (SERVERS.md A1-A4), HTTPS on
 * 127.0.0.1 with the JDK's com.sun.net.httpserver. At start it builds what it serves from the readable data in
 * stubs/download/: the ANFR SQLite base from ANFR_SQLite.sql (sqlite-jdbc), xz-compressed; each other file zipped
 * (MLS_<op>_LTE.csv.zip, NmEa_<op>.ntm.zip). POST assets/php/request.php answers
 * ---START---ANFRversion;ANFRname;appBuild;five NmEa dates---END--- from that data (the last Version row, the date
 * in the first line of each NmEa file); GET files/ressources/<name> sends the file with Content-Length, or 404.
 * Its TLS certificate for the app's host name is made once per work folder with the JDK's keytool;
 * trustStore (password "changeit") trusts it, for javax.net.ssl.trustStore given when a JVM starts. A JVM that made
 * its default SSL context before (the JDK reads that setting once) is given trustingSocketFactory() instead.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.XZOutputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class DownloadStandIn implements AutoCloseable {

    public static final String HOST = "mobile-db.example";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final String[] OPERATORS = {"20801", "20810", "20815", "20820", "99999"};

    /** The served files (files/ressources/); a file taken away is answered with 404. */
    public final Path files;
    public final Path trustStore;
    /** The newest app build the server announces (0: none). */
    public int appBuild;
    private final String anfr;
    private final String nmEaDates;
    private final HttpsServer server;

    /** Builds the served files from data into work/files and starts the server on a free port. */
    public DownloadStandIn(Path data, Path work) throws Exception {
        files = Files.createDirectories(work.resolve("files"));
        try (Stream<Path> old = Files.list(files)) {
            for (Path f : (Iterable<Path>) old::iterator) Files.delete(f);
        }
        Path base = files.resolve("ANFR_SQLite.db");
        Files.deleteIfExists(base);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + base); Statement s = c.createStatement()) {
            s.executeUpdate(Files.readString(data.resolve("ANFR_SQLite.sql")));
            ResultSet last = s.executeQuery("SELECT Version, Date FROM Version ORDER BY ID DESC LIMIT 1");
            anfr = last.getInt(1) + ";" + last.getString(2);
        }
        try (OutputStream out = new XZOutputStream(Files.newOutputStream(files.resolve("ANFR_SQLite.db.xz")), new LZMA2Options())) {
            Files.copy(base, out);
        }
        Files.delete(base);
        try (Stream<Path> list = Files.list(data)) {
            for (Path f : (Iterable<Path>) list.filter(p -> !p.toString().endsWith(".sql"))::iterator) {
                try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(files.resolve(f.getFileName() + ".zip")))) {
                    ZipEntry entry = new ZipEntry(f.getFileName().toString());
                    entry.setTime(Files.getLastModifiedTime(f).toMillis());
                    zip.putNextEntry(entry);
                    Files.copy(f, zip);
                }
            }
        }
        StringBuilder dates = new StringBuilder();
        for (String op : OPERATORS) {
            String[] header = Files.readAllLines(data.resolve("NmEa_" + op + ".ntm")).get(0).split(";");
            dates.append(';').append(header[9].split(" / ")[1]);
        }
        nmEaDates = dates.toString();

        Path keyStore = work.resolve("download-key.p12");
        trustStore = work.resolve("download-trust.p12");
        if (!Files.exists(trustStore)) makeCertificate(keyStore, trustStore);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "download-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/assets/php/request.php", this::request);
        server.createContext("/files/ressources/", this::file);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** What -Djavax.net.ssl.trustStore=trustStore gives a JVM from its start, for HttpsURLConnection.setDefaultSSLSocketFactory. */
    public SSLSocketFactory trustingSocketFactory() throws Exception {
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStore.toFile())) {
            trust.load(in, PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        return tls.getSocketFactory();
    }

    private static void makeCertificate(Path keyStore, Path trustStore) throws Exception {
        Files.deleteIfExists(keyStore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", HOST, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST, "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            keys.load(in, PASSWORD);
        }
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry(HOST, keys.getCertificate(HOST));
        try (OutputStream out = Files.newOutputStream(trustStore)) {
            trust.store(out, PASSWORD);
        }
    }

    private void request(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains("arg3=rq_app")) {
            send(exchange, 400, new byte[0]);
            return;
        }
        send(exchange, 200, ("---START---" + anfr + ";" + appBuild + nmEaDates + "---END---\n").getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path f = files.resolve(path.substring(path.lastIndexOf('/') + 1));
        if (!Files.isRegularFile(f)) {
            send(exchange, 404, new byte[0]);
            return;
        }
        send(exchange, 200, Files.readAllBytes(f));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
