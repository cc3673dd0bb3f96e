/*
 * Stand-in for the Beacon sign-up server (http://app.beacon.example/phone), which can't be had
 * here. Serves what LPMidlet reads: the countries, a country's carriers, and the sign-up, each
 * answer computed from the request and the data below. The MIDlet reaches it as its HTTP proxy,
 * so requests arrive with absolute URIs; they are routed by path.
 *
 * Start: java stubs/BeaconServer.java PORT
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class BeaconServer implements HttpHandler {

    /** name, id, dialling code; then the carriers as HTML-escaped name and id pairs. */
    private static final String[][] COUNTRIES = {
        { "United States", "us", "1", "AT&amp;T", "att", "T-Mobile", "tmobile", "Other", "other" },
        { "United Kingdom", "uk", "44", "O2", "o2", "Vodafone", "vodafone", "Other", "other" },
        { "India", "in", "91", "Airtel", "airtel", "Jio", "jio", "Other", "other" },
    };

    private final Set<String> numbers = new HashSet<String>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/phone/", new BeaconServer());
        server.start();
        System.out.println("Sign-up server stand-in on port " + server.getAddress().getPort());
    }

    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body;
        if (path.equals("/phone/get_countries")) {
            StringBuffer c = new StringBuffer();
            for (int i = 0; i < COUNTRIES.length; i++) {
                c.append(COUNTRIES[i][0]).append('|').append(COUNTRIES[i][1]).append('|').append(COUNTRIES[i][2]).append('|');
            }
            body = "<state status=\"ok\"><c>" + c + "</c></state>";
        } else if (path.equals("/phone/get_carriers")) {
            String[] country = country(param(query, "id"));
            StringBuffer c = new StringBuffer();
            for (int i = 3; country != null && i < country.length; i++) {
                c.append(country[i]).append('|');
            }
            body = "<state status=\"ok\"><c>" + c + "</c></state>";
        } else if (path.equals("/phone/signup")) {
            body = signup(query, exchange.getRequestHeaders().getFirst("Host"));
        } else {
            body = "<error string=\"Unknown request.\"/>";
        }

        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private synchronized String signup(String query, String host) throws IOException {
        String[] country = country(param(query, "country"));
        String number = param(query, "n");
        String pin = param(query, "p");
        String carrier = param(query, "c");
        String email = param(query, "e");

        if (country == null) {
            return error("Unknown country.");
        }
        boolean known = false;
        for (int i = 4; i < country.length; i += 2) {
            known |= country[i].equals(carrier);
        }
        if (!known) {
            return error("Unknown carrier.");
        }
        if ("other".equals(carrier) && email == null) {
            return error("An email address is needed for other carriers.");
        }
        if (pin == null || !pin.matches("[0-9]{4}")) {
            return error("The PIN must have 4 digits.");
        }
        if (number == null || !numbers.add(country[2] + number)) {
            return error("This phone number is already signed up.");
        }

        String cookie = Integer.toHexString((country[1] + number + pin).hashCode());
        return "<phone_identity cookie=\"" + cookie + "\" ota=\"http://" + host + "/phone/download?cookie=" + cookie + "\"/>";
    }

    private static String error(String message) {
        return "<error string=\"" + message + "\"/>";
    }

    private static String[] country(String id) {
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i][1].equals(id)) {
                return COUNTRIES[i];
            }
        }
        return null;
    }

    private static String param(String query, String name) throws IOException {
        String[] pairs = query == null ? new String[0] : query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i].startsWith(name + "=")) {
                return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
            }
        }
        return null;
    }
}
