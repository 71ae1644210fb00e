/*
 * Stand-in for the parcel-tracking server, which is not in this repository: a small HTTPS server on
 * the JDK's com.sun.net.httpserver that answers every action ITRConnector sends, on in-memory data
 * seeded from stubs/server/tracking-data.txt. Its key pair is made by the build (target/stub-server.p12).
 * Start it with: java stubs/server/itrserver/TrackingServer.java [port]
 */
package itrserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {

    static final String DATA_FILE = "stubs/server/tracking-data.txt";
    static final String KEY_STORE = "target/stub-server.p12";
    static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();

    static final String ACCEPTED = "Принято в ТП";
    static final String TAKEN = "Принято у клиента";
    static final String DELIVERED = "Доставлено";

    /** The searchPackage keys that a package record carries itself. */
    static final String[] PACKAGE_KEYS = {"toCity", "toPhone", "toCompany", "toName", "toAddress", "toCountry",
            "toZip", "toMobile", "description", "specialInstructions", "deliveryType", "billTo", "expressType",
            "packageDate"};

    /** Records by their key (login, id, code); each a map of the data file's fields. */
    public final Map<String, Map<String, String>> users = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> customers = new LinkedHashMap<>();
    public final Map<String, Map<String, String>> packages = new LinkedHashMap<>();
    public final Map<String, List<Map<String, String>>> transitions = new HashMap<>();
    public final Map<String, Map<String, String>> requests = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> sessions = new HashMap<>();

    private final HttpsServer server;

    public TrackingServer(int port) throws Exception {
        for (String line : Files.readAllLines(Paths.get(DATA_FILE), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\\|");
            Map<String, String> rec = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                rec.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
            switch (fields[0]) {
                case "user": users.put(rec.get("login"), rec); break;
                case "customer": customers.put(rec.get("id"), rec); break;
                case "package": packages.put(rec.get("code"), rec); break;
                case "transition": transitions.computeIfAbsent(rec.get("code"), c -> new ArrayList<>()).add(rec); break;
                case "request": requests.put(rec.get("id"), rec); break;
                default: throw new IllegalArgumentException("unknown record: " + line);
            }
        }

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api.action", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        new TrackingServer(port);
        System.out.println("Tracking server stand-in: https://localhost:" + port + "/api.action?");
    }

    /**
     * The first query key is the action ("auth=" or "getPickupRequests", with or without "="); the
     * status goes into the XML, the HTTP status is always 200.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String action = null;
        Map<String, String> q = new HashMap<>();
        for (String part : exchange.getRequestURI().getRawQuery().split("&")) {
            int eq = part.indexOf('=');
            String key = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            if (action == null) {
                action = key;
            } else {
                q.put(key, value);
            }
        }
        StringBuilder items = new StringBuilder();
        int status;
        synchronized (this) {
            status = answer(action, q, items);
        }
        byte[] body = ("<response status=\"" + status + "\">" + items + "</response>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private int answer(String action, Map<String, String> q, StringBuilder out) {
        if (action.equals("auth")) {
            Map<String, String> user = users.get(q.get("login"));
            if (user == null || !user.get("password").equals(q.get("password"))) {
                return 401;
            }
            String sessionId = UUID.randomUUID().toString();
            sessions.put(sessionId, user);
            item(out, "SESSION_ID", sessionId, "IS_DELIVER_BOY", user.get("deliveryBoy"), "DEFAULT_TP", user.get("tp"));
            return 200;
        }
        Map<String, String> user = sessions.get(q.get("sessionId"));
        if (user == null) {
            return 401;
        }
        String tp = user.get("tp");
        switch (action) {
            case "registerToken":
                user.put("token", q.get("token"));
                return 200;
            case "switchToken":
                user.put("token", q.get("token"));
                user.put("tokenActive", q.get("token_active"));
                return 200;
            case "deliverPackage":
                return tally(out, q, (code, p) -> {
                    if (p == null) {
                        return "failed";
                    } else if (p.containsKey("signedby")) {
                        return "already";
                    }
                    p.put("signedby", q.get("signedby"));
                    p.put("signedbyposition", q.get("signedbyposition"));
                    addTransition(code, tp, DELIVERED, "signedby", q.get("signedby"));
                    return "saved";
                });
            case "acceptInCurrentTP":
                return tally(out, q, (code, p) -> {
                    String outcome = "saved";
                    if (p == null) {
                        packages.put(code, record("code", code, "packageDate", now()));
                        outcome = "created";
                    } else {
                        for (Map<String, String> t : transitions.getOrDefault(code, List.of())) {
                            if (t.get("transitionType").equals(ACCEPTED) && t.get("transitionPoint").equals(tp)) {
                                return "failed";
                            }
                        }
                    }
                    addTransition(code, tp, ACCEPTED, "courierCode", q.get("courierCode"));
                    return outcome;
                });
            case "failedDelivery":
                return tally(out, q, (code, p) -> {
                    if (p == null) {
                        return "failed";
                    }
                    addTransition(code, tp, "Неудачная доставка, визит " + q.get("failedVisitNum") + ": " + q.get("failedReason"),
                            "failedVisitNum", q.get("failedVisitNum"), "failedTransitionType", q.get("failedTransitionType"),
                            "failedReason", q.get("failedReason"));
                    return "saved";
                });
            case "createPackage":
                return tally(out, q, (code, p) -> {
                    if (p != null || !customers.containsKey(q.get("customerId"))) {
                        return "failed";
                    }
                    packages.put(code, record("code", code, "customer", q.get("customerId"), "packageDate", now()));
                    addTransition(code, tp, TAKEN);
                    return "saved";
                });
            case "searchCustomer":
                String query = q.get("query").toLowerCase(Locale.ROOT);
                for (Map<String, String> c : customers.values()) {
                    if (c.get("name").toLowerCase(Locale.ROOT).contains(query)) {
                        item(out, "CUSTOMER-ID", c.get("id"), "CUSTOMER", c.get("name"));
                    }
                }
                return 200;
            case "searchPackage":
                return searchPackage(q.get("packageCode"), out);
            case "getTransitions":
                for (Map<String, String> t : transitions.getOrDefault(q.get("packageCode"), List.of())) {
                    item(out, "transitionDate", t.get("transitionDate"), "transitionPoint", t.get("transitionPoint"),
                            "transitionType", t.get("transitionType"));
                }
                return 200;
            case "getPickupRequests":
                for (Map<String, String> r : requests.values()) {
                    if (r.get("status").equals("3")) {
                        continue;
                    }
                    Map<String, String> c = customers.get(r.get("customer"));
                    if (c == null) {
                        item(out, "request-id", r.get("id"), "request-info", r.get("info"), "request-status", r.get("status"),
                                "request-time", r.get("time"));
                    } else {
                        item(out, "request-id", r.get("id"), "request-info", r.get("info"), "request-status", r.get("status"),
                                "request-time", r.get("time"), "request-customer-name", c.get("name"),
                                "request-customer-id", c.get("id"), "request-customer-address", c.get("city") + ", " + c.get("address"));
                    }
                }
                return 200;
            case "acceptPickupRequest":
                return moveRequest(q.get("request_id"), "4", "2");
            case "completePickupRequest":
                return moveRequest(q.get("request_id"), "2", "3");
            default:
                return 400;
        }
    }

    private int searchPackage(String code, StringBuilder out) {
        Map<String, String> p = packages.get(code);
        if (p == null) {
            return 404;
        }
        Map<String, String> c = customers.getOrDefault(p.get("customer"), Map.of());
        List<Map<String, String>> history = transitions.getOrDefault(code, List.of());
        Map<String, String> last = history.isEmpty() ? Map.of() : history.get(history.size() - 1);
        List<String> params = new ArrayList<>(List.of("CUSTOMER", c.getOrDefault("name", ""),
                "CUSTOMER-CITY", c.getOrDefault("city", ""), "CUSTOMER-ADDRESS", c.getOrDefault("address", ""),
                "currentTransitionPoint", last.getOrDefault("transitionPoint", ""),
                "packageStatus", last.getOrDefault("transitionType", "")));
        for (String key : PACKAGE_KEYS) {
            params.add(key);
            params.add(p.getOrDefault(key, ""));
        }
        item(out, params.toArray(new String[0]));
        return 200;
    }

    private int moveRequest(String id, String from, String to) {
        Map<String, String> r = requests.get(id);
        if (r == null) {
            return 404;
        } else if (!r.get("status").equals(from)) {
            return 409;
        }
        r.put("status", to);
        return 200;
    }

    interface Step {
        /** Returns "saved", "created", "failed", or "already" (failed: recorded before). */
        String apply(String code, Map<String, String> pkg);
    }

    /**
     * Runs the step on each code of "A1,B2," and answers the counts; 304 when every code was
     * recorded before.
     */
    private int tally(StringBuilder out, Map<String, String> q, Step step) {
        int saved = 0, created = 0, failed = 0, already = 0;
        StringBuilder failedStr = new StringBuilder();
        for (String code : q.get("packageCode").split(",")) {
            if (code.isEmpty()) {
                continue;
            }
            String outcome = step.apply(code, packages.get(code));
            if (outcome.equals("saved")) {
                saved++;
            } else if (outcome.equals("created")) {
                created++;
            } else {
                already += outcome.equals("already") ? 1 : 0;
                failed++;
                failedStr.append(code).append(',');
            }
        }
        if (already > 0 && already == saved + created + failed) {
            return 304;
        }
        item(out, "saved", "" + saved, "failed", "" + failed, "created", "" + created, "failed_str", failedStr.toString());
        return 200;
    }

    private void addTransition(String code, String point, String type, String... extra) {
        Map<String, String> t = record(extra);
        t.put("transitionDate", now());
        t.put("transitionPoint", point);
        t.put("transitionType", type);
        transitions.computeIfAbsent(code, c -> new ArrayList<>()).add(t);
    }

    private static Map<String, String> record(String... keyValues) {
        Map<String, String> rec = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            rec.put(keyValues[i], keyValues[i + 1]);
        }
        return rec;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    private static void item(StringBuilder out, String... keyValues) {
        out.append("<item>");
        for (int i = 0; i < keyValues.length; i += 2) {
            out.append("<param key=\"").append(keyValues[i]).append("\" value=\"").append(escape(keyValues[i + 1])).append("\"/>");
        }
        out.append("</item>");
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
