/*
 * A stand-in for the operator's billing server, for the tests only: the real one is a billing
 * service and is not rebuilt here. It serves the four pages that TuneDCB asks for on 127.0.0.1,
 * answering from the parameters it is sent, about the apps and subscribers its caller adds.
 * It answers every charge unpaid unless its caller has called allowCharging().
 */
package billing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class BillingServer {
    private final HttpServer server;
    private final Map<String, String> apps = new ConcurrentHashMap<>();        // id + ";" + secret -> name
    private final Map<String, String> subscribers = new ConcurrentHashMap<>(); // msisdn -> name + ";" + IC
    private final Map<String, String> pins = new ConcurrentHashMap<>();        // msisdn -> PIN last sent
    private final SecureRandom random = new SecureRandom();
    private volatile boolean charging;
    /** Every charge asked for: "forestid,msisdn,amount,status,reference". */
    public final List<String> charges = new CopyOnWriteArrayList<>();

    public BillingServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page("/Game/API/TuneDCB/GetInfo.aspx", q -> {
            String name = apps.get(q.get("appsid") + ";" + q.get("appssecret"));
            return name == null ? "Game not Exist" : "OK;" + name;
        });
        page("/TuneDCBAPI/TuneDCB/ValidateMSISDN.aspx", q ->
            (q.get("fullname") + ";" + q.get("icnumber")).equals(subscribers.get(q.get("msisdn"))) ? "valid" : "invalid");
        page("/TuneDCBAPI/TuneDCB/Notification.aspx", q -> {
            String msisdn = q.get("msisdn");
            if (!subscribers.containsKey(msisdn)) return "fail," + msisdn;
            String pin;
            do pin = String.format("%06d", random.nextInt(1000000)); while (pin.equals(pins.get(msisdn)));
            pins.put(msisdn, pin);
            return "ok," + msisdn + "," + pin;
        });
        page("/TuneDCBAPI/TuneDCB/Payment.aspx", q -> {
            boolean paid = charging && apps.containsKey(q.get("forestid") + ";" + q.get("forestkey"))
                && subscribers.containsKey(q.get("msisdn"));
            String answer = (paid ? "paid" : "unpaid") + ",REF" + (charges.size() + 1);
            charges.add(q.get("forestid") + "," + q.get("msisdn") + "," + q.get("amount") + "," + answer);
            return answer;
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void addApp(String id, String secret, String name) {
        apps.put(id + ";" + secret, name);
    }

    public void addSubscriber(String msisdn, String fullName, String icNumber) {
        subscribers.put(msisdn, fullName + ";" + icNumber);
    }

    /** The PIN last sent to msisdn by SMS, as the subscriber reads it. */
    public String pinSentTo(String msisdn) {
        return pins.get(msisdn);
    }

    public void allowCharging() {
        charging = true;
    }

    private void page(String path, Function<Map<String, String>, String> answer) {
        server.createContext(path, exchange -> {
            byte[] body = answer.apply(query(exchange)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }
}
