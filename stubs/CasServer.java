/*
 * A plain stand-in for a CAS server, for trying the library and for its tests; it is not a CAS
 * server and checks no password. "java stubs/CasServer.java PORT" serves, on 127.0.0.1, /cas/login
 * (a ticket for any username, the other parameters as its attributes), /cas/p3/serviceValidate and
 * /cas/p3/proxyValidate (CAS 3.0 XML), and /cas/logout?username=U (back-channel logout requests).
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CasServer {

    /** A service ticket: who it was issued to, for which service, and whether it was validated. */
    static class Ticket {
        String user;
        String service;
        Map<String, String> attributes;
        boolean used;
    }

    private static final Map<String, Ticket> TICKETS = new LinkedHashMap<String, Ticket>();

    private static final AtomicInteger COUNTER = new AtomicInteger();

    public static void main(final String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/cas", CasServer::handle);
        server.start();
        System.out.println("CAS stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static synchronized void handle(final HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        String service = query.get("service");
        String username = query.get("username");
        if (path.equals("/cas/login") && username == null && "true".equals(query.get("gateway"))) {
            redirect(exchange, service);
        } else if (path.equals("/cas/login") && username == null) {
            answer(exchange, 200, "text/html", "<form action=\"/cas/login\">User: <input name=\"username\">"
                + "<input type=\"hidden\" name=\"service\" value=\"" + escape(service) + "\">"
                + "<input type=\"submit\" value=\"Log in\"></form>");
        } else if (path.equals("/cas/login")) {
            Ticket ticket = new Ticket();
            ticket.user = username;
            ticket.service = withoutSessionId(service);
            // renew is dropped and never forces a fresh login here, unlike a real CAS server.
            for (String name : new String[] {"service", "username", "gateway", "renew"}) {
                query.remove(name);
            }
            ticket.attributes = query;
            // Ticket ids come from a plain counter, ST-1, ST-2 and so on, and never expire; a real
            // CAS server makes them random and short-lived.
            String id = "ST-" + COUNTER.incrementAndGet();
            TICKETS.put(id, ticket);
            redirect(exchange, service + (service.contains("?") ? "&" : "?") + "ticket=" + id);
        } else if (path.equals("/cas/p3/serviceValidate") || path.equals("/cas/p3/proxyValidate")) {
            Ticket ticket = TICKETS.get(query.get("ticket"));
            StringBuilder xml = new StringBuilder("<cas:serviceResponse xmlns:cas=\"http://www.yale.edu/tp/cas\">");
            // Every failure, a service mismatch included, is answered with INVALID_TICKET and
            // leaves an unused ticket valid; a real CAS server answers a mismatch with
            // INVALID_SERVICE and invalidates the ticket either way.
            if (ticket == null || ticket.used || service == null
                || !ticket.service.equals(withoutSessionId(service))) {
                xml.append("<cas:authenticationFailure code=\"INVALID_TICKET\">Ticket not recognized")
                    .append("</cas:authenticationFailure>");
            } else {
                ticket.used = true;
                xml.append("<cas:authenticationSuccess><cas:user>").append(escape(ticket.user))
                    .append("</cas:user><cas:attributes>");
                for (Map.Entry<String, String> attribute : ticket.attributes.entrySet()) {
                    xml.append("<cas:").append(attribute.getKey()).append('>').append(escape(attribute.getValue()))
                        .append("</cas:").append(attribute.getKey()).append('>');
                }
                xml.append("</cas:attributes></cas:authenticationSuccess>");
            }
            answer(exchange, 200, "application/xml", xml.append("</cas:serviceResponse>").toString());
        } else if (path.equals("/cas/logout")) {
            // Logout here is chosen by a username parameter; a real CAS server logs out the single
            // sign-on session of the calling browser.
            List<String> ended = new ArrayList<String>();
            for (Map.Entry<String, Ticket> entry : TICKETS.entrySet()) {
                if (entry.getValue().user.equals(username)) {
                    logOut(entry.getKey(), entry.getValue());
                    ended.add(entry.getKey());
                }
            }
            TICKETS.keySet().removeAll(ended);
            answer(exchange, 200, "text/plain", "Logged out " + username + ": " + ended.size() + " session(s)\n");
        } else {
            answer(exchange, 404, "text/plain", "Not found\n");
        }
    }

    /** The back-channel logout a CAS server sends to a service when its user logs out. */
    private static void logOut(final String id, final Ticket ticket) {
        String request = "<samlp:LogoutRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
            + " xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" ID=\"LR-" + id + "\" Version=\"2.0\">"
            + "<saml:NameID>" + escape(ticket.user) + "</saml:NameID><samlp:SessionIndex>" + id
            + "</samlp:SessionIndex></samlp:LogoutRequest>";
        try {
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ticket.service))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(
                    "logoutRequest=" + URLEncoder.encode(request, StandardCharsets.UTF_8)))
                .build(), HttpResponse.BodyHandlers.discarding());
        } catch (IOException | InterruptedException e) {
            System.err.println("Logout request to " + ticket.service + " failed: " + e);
        }
    }

    /** Tomcat adds ";jsessionid=..." to the service URL while a session is new; CAS ignores it. */
    private static String withoutSessionId(final String service) {
        return service.replaceAll("(?i);jsessionid=[^?#/]*", "");
    }

    private static Map<String, String> parse(final String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String escape(final String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
    }

    private static void redirect(final HttpExchange exchange, final String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        answer(exchange, 302, "text/plain", "");
    }

    private static void answer(final HttpExchange exchange, final int status, final String type, final String body)
        throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
