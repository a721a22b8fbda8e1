/*
 * Stand-in for the store service that the store finder (MapFragment) asks: HTTPS on 127.0.0.1:443
 * with stubs/server.p12, POST /xtci2.3/controller. A hello_request gets 200; a locationlist_request
 * gets the stores of the data file (default stubs/stores.txt, read anew for each request) that lie
 * within its <distance> km of its <latitude>/<longitude>, nearest first. Anything else: 400.
 *
 *     java stubs/StoreService.java [stores file]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StoreService {

    public static void main(String[] args) throws Exception {
        String storesFile = args.length > 0 ? args[0] : "stubs/stores.txt";
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext("stubs/server.p12")));
        server.createContext("/xtci2.3/controller", exchange -> answer(exchange, storesFile));
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("Store service on https://127.0.0.1:443/xtci2.3/controller with " + storesFile);
    }

    static SSLContext sslContext(String keyStoreFile) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(keyStoreFile), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, String storesFile) throws java.io.IOException {
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 400;
        String body = "";
        if (exchange.getRequestMethod().equals("POST") && request.contains("<hello_request>")) {
            status = 200;
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><hello_response><status>ok</status></hello_response>";
        } else if (exchange.getRequestMethod().equals("POST") && request.contains("<locationlist_request>")) {
            status = 200;
            body = locationList(storesFile, number(request, "latitude"), number(request, "longitude"), number(request, "distance"));
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double number(String xml, String element) {
        Matcher matcher = Pattern.compile("<" + element + ">([^<]*)</" + element + ">").matcher(xml);
        return matcher.find() ? Double.parseDouble(matcher.group(1).trim()) : Double.NaN;
    }

    private static String locationList(String storesFile, double latitude, double longitude, double distance) throws java.io.IOException {
        List<String[]> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(storesFile), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] store = line.split(";");
            double km = kilometres(latitude, longitude, Double.parseDouble(store[4]), Double.parseDouble(store[5]));
            if (km <= distance) {
                found.add(new String[]{store[0], store[1], store[2], store[3], store[4], store[5], String.format(java.util.Locale.ROOT, "%.1f", km)});
            }
        }
        found.sort((a, b) -> Double.compare(Double.parseDouble(a[6]), Double.parseDouble(b[6])));
        String[] names = {"name", "street", "zip", "city", "latitude", "longitude", "distance"};
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<locationlist_response>\n");
        for (String[] store : found) {
            xml.append("  <location>");
            for (int i = 0; i < names.length; i++) {
                String text = store[i].replace("&", "&amp;").replace("<", "&lt;");
                xml.append("<").append(names[i]).append(">").append(text).append("</").append(names[i]).append(">");
            }
            xml.append("</location>\n");
        }
        return xml.append("</locationlist_response>\n").toString();
    }

    /** Great-circle distance in km. */
    private static double kilometres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
