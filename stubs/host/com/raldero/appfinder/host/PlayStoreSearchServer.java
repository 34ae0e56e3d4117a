/*
 * Stand-in for the Play Store's search page, which cannot be reached here: a small HTTP server on
 * this machine that answers a search from its own catalogue with the markup PlayStoreSearch reads.
 */
package com.raldero.appfinder.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class PlayStoreSearchServer {

    /** Title, package id and icon path of each app the store knows. */
    public static final String[][] CATALOGUE = {
            {"Inbox Mail", "com.example.mail", "/icons/mail.png"},
            {"Inbox Zero", "com.example.inbox", "/icons/inbox.png"},
            {"Weather Now", "com.example.weather", "/icons/weather.png"},
            {"Radar Weather Maps", "com.example.radar", "/icons/radar.png"},
            {"Photo Editor", "com.example.photo", "/icons/photo.png"},
    };

    private final HttpServer server;

    /** Starts the server on a free loopback port and points the app's search at it. */
    public PlayStoreSearchServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/store/search", this::search);
        server.start();
        System.setProperty("appfinder.playstore.search", "http://" + host() + "/store/search");
    }

    private String host() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    private void search(HttpExchange exchange) throws IOException {
        String query = "";
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String parameter : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            if (parameter.startsWith("q=")) {
                query = URLDecoder.decode(parameter.substring(2), "UTF-8").toLowerCase(Locale.US);
            }
        }
        StringBuilder page = new StringBuilder("<html><body>\n");
        for (String[] app : CATALOGUE) {
            if (!query.isEmpty() && (app[0].toLowerCase(Locale.US).contains(query) || app[1].contains(query))) {
                page.append("<div class=\"card\"><img src=\"//").append(host()).append(app[2]).append("\">")
                        .append("<a href=\"/store/apps/details?id=").append(app[1]).append("\">")
                        .append("<span title=\"").append(app[0]).append("\">").append(app[0]).append("</span></a></div>\n");
            }
        }
        byte[] body = page.append("</body></html>\n").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
