// Stand-in for the three weather servers the app reads over HTTPS, for tests and for use offline:
//   aviationweather.gov     GET /api/data/metar?ids=<ICAO>&hours=0&taf=true
//                           METAR and TAF as plain text (handlers/PeriodicMeteo)
//   www.dwd.de              GET /DWD/warnungen/warnapp_gemeinden/json/<name>.png
//                           DWD warning maps (stacks/WeatherStack, overlays/WeatherOverlay)
//   imn-api.meteoplaza.com  GET /v4/nowcast/tiles/<product>/<yyyyMMddHHmm>/8/<rowN>/<colW>/<rowS>/<colE>
//                           satellite images as JPEG (stacks/WeatherStack, overlays/WeatherOverlay)
// One HTTPS server on 127.0.0.1 answers for all three names. The app's URLs stay as they are: the
// JVM finds the names through a hosts file (-Djdk.net.hosts.file=stubs/hosts) and trusts the
// server through the trust store written here (-Djavax.net.ssl.trustStore=<certDir>/truststore.p12
// -Djavax.net.ssl.trustStorePassword=changeit -Djavax.net.ssl.trustStoreType=PKCS12).
//
// usage: java stubs/WeatherServer.java <certDir> [<dataDir> [<port>]]   (defaults stubs/data, 443)
//        java stubs/WeatherServer.java <certDir> --certificate   only writes the files of certDir
//
// certDir: on the first start the JDK's keytool makes server.p12 there (a key and a certificate
//   for the three host names) and truststore.p12 (that certificate alone). Later starts reuse
//   both, so a JVM that has already loaded the trust store keeps trusting the server.
// dataDir, read anew on every request:
//   metar.txt  raw METAR and TAF lines as the service sends them. A line starting with "TAF" is a
//     TAF, lines starting with blanks continue the report above, '#' starts a comment line. The
//     station of a report is its first word of four capital letters. ids=EDDF returns the METAR
//     lines of EDDF, then its TAF with the continuation lines; a station with no report gives an
//     empty body.
//     The app ages the METAR time: Act14_Meteo compares its DDHHMMZ group with the current UTC and
//     shows "expired" above 65 minutes. So when a METAR is served, its DDHHMMZ group is replaced by
//     the current UTC time rounded down to the half hour (METARs come half-hourly). TAF times are
//     served as written; the app does not age them.
//   dwd/<name>.png  the DWD warning maps, e.g. dwd/warnungen_gemeinde_map_de.png
//   meteoplaza/<product>/<yyyyMMddHHmm>.jpg  satellite images by product (e.g.
//     satellite-europe-infrared) and UTC time; the tile range in the path is not used.
//   Any other request, or a file that is not there, gives 404. For a missing satellite image
//   the app then asks for the one 15 minutes earlier.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WeatherServer {
    static final String[] HOSTS = {"aviationweather.gov", "www.dwd.de", "imn-api.meteoplaza.com"};
    static final String PASSWORD = "changeit";
    static Path dataDir;

    public static void main(String[] args) throws Exception {
        File certDir = new File(args[0]);
        File keyStore = new File(certDir, "server.p12");
        File trustStore = new File(certDir, "truststore.p12");
        if (!keyStore.exists() || !trustStore.exists()) makeCertificate(certDir, keyStore, trustStore);
        if (args.length > 1 && args[1].equals("--certificate")) return;

        dataDir = Path.of(args.length > 1 ? args[1] : "stubs/data");
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;

        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", WeatherServer::answer);
        server.start();
        System.out.println("WeatherServer on 127.0.0.1:" + port + ", data " + dataDir + ", trust store " + trustStore);
    }

    static void makeCertificate(File certDir, File keyStore, File trustStore) throws Exception {
        certDir.mkdirs();
        keyStore.delete();
        trustStore.delete();
        File cert = new File(certDir, "server.cer");
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = "SAN=dns:" + String.join(",dns:", HOSTS);
        run(keytool, "-genkeypair", "-alias", "weather", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=" + HOSTS[0], "-ext", san,
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        run(keytool, "-exportcert", "-alias", "weather", "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "weather", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("failed: " + String.join(" ", command));
    }

    static void answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getQuery();
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path
                + (query == null ? "" : "?" + query));
        byte[] body = null;
        String type = null;
        String dwd = "/DWD/warnungen/warnapp_gemeinden/json/";
        String meteoplaza = "/v4/nowcast/tiles/";
        if (path.equals("/api/data/metar") && query != null) {
            String ids = "";
            for (String part : query.split("&")) {
                if (part.startsWith("ids=")) ids = part.substring(4);
            }
            body = reports(ids).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        } else if (path.startsWith(dwd) && path.endsWith(".png")) {
            body = image(dataDir.resolve("dwd").resolve(path.substring(dwd.length())));
            type = "image/png";
        } else if (path.startsWith(meteoplaza)) {
            String[] p = path.substring(meteoplaza.length()).split("/");
            if (p.length == 7) body = image(dataDir.resolve("meteoplaza").resolve(p[0]).resolve(p[1] + ".jpg"));
            type = "image/jpeg";
        }
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    static byte[] image(Path file) throws IOException {
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    /** The METAR lines of the station, then its TAF, from metar.txt. */
    static String reports(String station) throws IOException {
        Path file = dataDir.resolve("metar.txt");
        if (!Files.isRegularFile(file)) return "";
        List<String> metars = new ArrayList<>();
        List<String> tafs = new ArrayList<>();
        List<String> current = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            if (Character.isWhitespace(line.charAt(0))) {
                if (current != null) current.add(line);
                continue;
            }
            current = null;
            if (!station.equals(stationOf(line))) continue;
            if (line.startsWith("TAF")) {
                current = tafs;
            } else {
                current = metars;
                line = stampNow(line);
            }
            current.add(line);
        }
        StringBuilder out = new StringBuilder();
        for (String line : metars) out.append(line).append('\n');
        for (String line : tafs) out.append(line).append('\n');
        return out.toString();
    }

    static String stationOf(String line) {
        for (String word : line.trim().split("\\s+")) {
            if (word.matches("[A-Z]{4}")) return word;
        }
        return "";
    }

    /** Replaces the first DDHHMMZ group by the current UTC time, rounded down to the half hour. */
    static String stampNow(String metar) {
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        now = now.withMinute(now.getMinute() / 30 * 30);
        String stamp = now.format(DateTimeFormatter.ofPattern("ddHHmm")) + "Z";
        return metar.replaceFirst("\\b\\d{6}Z\\b", stamp);
    }
}
