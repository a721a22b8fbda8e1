/*
 * Stand-in for the shop's photo stations that the app sends orders to (SofortAPI). One process runs
 * one station for each NAME=DESCRIPTION argument: each serves the station API over HTTPS on its
 * own 127.0.0.1 port with stubs/server.p12, and one DNS-SD responder on the address of the system
 * property dnssd.responder (default 127.0.0.1:5353, UDP, unicast answers) announces them all as
 * _dox._tcp.local. (PTR, SRV, TXT desc=DESCRIPTION, A 127.0.0.1). Photos and orders are written
 * to the output folder, orders are printed too.
 *
 *     java -cp "$(cat target/classpath.txt)" stubs/PhotoStation.java [--protocol 2.0]
 *          [--products "name,name,..."] [--out target/photostation] NAME=DESCRIPTION ...
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.PTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class PhotoStation {

    static final String API = "/dox/2.0/api/";
    static String protocol = "2.0";
    static List<String> products = Arrays.asList("Abzug 10x15 matt", "Abzug 13x18 matt", "Abzug 15x20 matt", "Poster 20x30");
    static Path out = Paths.get("target/photostation");

    final String name;
    final String description;
    final int port;
    /** doxId of each open session, with the files uploaded in it. */
    final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();

    PhotoStation(String name, String description, SSLContext ssl) throws IOException {
        this.name = name;
        this.description = description;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(API, exchange -> {
            try {
                answer(exchange);
            } catch (RuntimeException e) {
                reply(exchange, 400, "{\"error\":\"" + e + "\"}");
            }
        });
        server.start();
        port = server.getAddress().getPort();
    }

    public static void main(String[] args) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream("stubs/server.p12"), "changeit".toCharArray());
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        List<PhotoStation> stations = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--protocol")) {
                protocol = args[++i];
            } else if (args[i].equals("--products")) {
                products = Arrays.asList(args[++i].split(","));
            } else if (args[i].equals("--out")) {
                out = Paths.get(args[++i]);
            } else {
                String[] station = args[i].split("=", 2);
                stations.add(new PhotoStation(station[0], station[1], ssl));
            }
        }
        String[] responder = System.getProperty("dnssd.responder", "127.0.0.1:5353").split(":");
        DatagramSocket dns = new DatagramSocket(new InetSocketAddress(responder[0], Integer.parseInt(responder[1])));
        for (PhotoStation station : stations) {
            System.out.println("Photo station " + station.name + " (" + station.description + ") on https://127.0.0.1:" + station.port);
        }
        System.out.println("DNS-SD responder on " + responder[0] + ":" + responder[1] + ", output in " + out);
        byte[] buffer = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            dns.receive(packet);
            byte[] reply = dnsAnswer(new Message(Arrays.copyOf(packet.getData(), packet.getLength())), stations).toWire();
            dns.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
        }
    }

    /**
     * Only the first question of a query is answered. Answers carry no additional records, so a
     * client has to ask for SRV, TXT and A one by one. A standard DNS-SD responder answers each
     * question of a query and may add the SRV, TXT and address records to a PTR answer.
     */
    static Message dnsAnswer(Message query, List<PhotoStation> stations) throws IOException {
        Record question = query.getQuestion();
        Message answer = new Message(query.getHeader().getID());
        answer.getHeader().setFlag(Flags.QR);
        answer.getHeader().setFlag(Flags.AA);
        answer.addRecord(question, Section.QUESTION);
        Name type = Name.fromString("_dox._tcp.local.");
        Name host = Name.fromString("photostation.local.");
        for (PhotoStation station : stations) {
            Name instance = new Name(station.name.replace(".", "\\."), type);
            if (question.getType() == Type.PTR && question.getName().equals(type)) {
                answer.addRecord(new PTRRecord(type, DClass.IN, 120, instance), Section.ANSWER);
            } else if (question.getType() == Type.SRV && question.getName().equals(instance)) {
                answer.addRecord(new SRVRecord(instance, DClass.IN, 120, 0, 0, station.port, host), Section.ANSWER);
            } else if (question.getType() == Type.TXT && question.getName().equals(instance)) {
                answer.addRecord(new TXTRecord(instance, DClass.IN, 120, "desc=" + station.description), Section.ANSWER);
            }
        }
        // A query for any other name or type still gets an authoritative reply, with an empty
        // answer section. A standard mDNS responder instead stays silent about names it does not
        // own.
        if (question.getType() == Type.A && question.getName().equals(host)) {
            answer.addRecord(new ARecord(host, DClass.IN, 120, InetAddress.getByName("127.0.0.1")), Section.ANSWER);
        }
        return answer;
    }

    void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(API.length());
        String doxId = exchange.getRequestHeaders().getFirst("doxId");
        byte[] body = exchange.getRequestBody().readAllBytes();
        System.out.println(name + ": " + method + " " + path + (doxId == null ? "" : " doxId " + doxId));
        if (!name.equals(exchange.getRequestHeaders().getFirst("X-DFM-Bird"))) {
            reply(exchange, 403, "{\"error\":\"wrong X-DFM-Bird\"}");
        } else if (method.equals("GET") && path.equals("system")) {
            reply(exchange, 200, "{\"protocol\": " + protocol + "}");
        } else if (method.equals("GET") && path.equals("products")) {
            reply(exchange, 200, "[\"" + String.join("\", \"", products) + "\"]");
        } else if (method.equals("POST") && path.equals("account/session")) {
            String session = new String(body, StandardCharsets.UTF_8);
            for (String field : new String[]{"login", "password", "apiAccessKey", "appname", "appversion", "devname", "udid", "imageCount"}) {
                if (text(session, field).isEmpty()) {
                    reply(exchange, 400, "{\"error\":\"missing " + field + "\"}");
                    return;
                }
            }
            String id = UUID.randomUUID().toString();
            sessions.put(id, ConcurrentHashMap.newKeySet());
            System.out.println(name + ": session " + id + " opened for " + text(session, "imageCount") + " photos");
            reply(exchange, 200, "{\"session\":{\"doxId\":\"" + id + "\"}}");
        } else if (doxId == null || !sessions.containsKey(doxId)) {
            reply(exchange, 403, "{\"error\":\"unknown doxId\"}");
        } else if (method.equals("DELETE") && path.equals("account/session")) {
            sessions.remove(doxId);
            System.out.println(name + ": session " + doxId + " ended");
            reply(exchange, 204, "");
        } else if (method.equals("POST") && path.startsWith("photos/") && body.length > 0) {
            String file = Paths.get(path.substring("photos/".length())).getFileName().toString();
            Path folder = Files.createDirectories(out.resolve(name).resolve(doxId));
            Files.write(folder.resolve(file), body);
            sessions.get(doxId).add(file);
            reply(exchange, 200, "{\"file\":\"" + file + "\"}");
        } else if (method.equals("POST") && path.equals("orders")) {
            String order = new String(body, StandardCharsets.UTF_8);
            String problem = checkOrder(order, sessions.get(doxId));
            if (problem != null) {
                reply(exchange, 400, "{\"error\":\"" + problem + "\"}");
                return;
            }
            Files.write(Files.createDirectories(out.resolve(name).resolve(doxId)).resolve("order.json"), body);
            System.out.println(name + ": order " + doxId + " " + order);
            reply(exchange, 200, "{\"order\":\"" + doxId + "\"}");
        } else {
            reply(exchange, 400, "{\"error\":\"unknown request\"}");
        }
    }

    /** Each product must be known, each file uploaded in the session, each quantity above 0. */
    static String checkOrder(String order, Set<String> uploaded) {
        Matcher product = Pattern.compile("\"([^\"]+)\":\\[([^\\]]*)\\]").matcher(order);
        int lines = 0;
        while (product.find()) {
            if (!products.contains(product.group(1))) {
                return "unknown product " + product.group(1);
            }
            Matcher line = Pattern.compile("\\{[^}]*\\}").matcher(product.group(2));
            while (line.find()) {
                lines++;
                String file = text(line.group(), "file");
                if (!uploaded.contains(file) || !(Integer.parseInt(number(line.group(), "qty")) > 0)) {
                    return "bad order line " + line.group();
                }
            }
        }
        return lines == 0 ? "empty order" : null;
    }

    static String text(String json, String field) {
        Matcher matcher = Pattern.compile("\"" + field + "\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : "";
    }

    static String number(String json, String field) {
        Matcher matcher = Pattern.compile("\"" + field + "\":(-?\\d+)").matcher(json);
        return matcher.find() ? matcher.group(1) : "0";
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(bytes);
        }
    }
}
