/*
 * A stand-in for the scan server's REST API, which can't be had here; CodeLocationFixture polls it.
 * It answers only GET /api/v1/scanlocations/{scanId}, on localhost, for the JSESSIONID it accepts.
 * Each line of the scans file, scanId=STATUS,STATUS,..., lists the statuses a scan goes through,
 * one per request, the last one staying.
 * Start: java stubs/com/bravarex/stubs/ScanServer.java <port> <scans file> <session id>
 */
package com.bravarex.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ScanServer {

    private static final String PATH = "/api/v1/scanlocations/";

    public static void main(String[] args) throws IOException {
        Map<String, String[]> scans = new HashMap<>();
        for (String line : Files.readAllLines(Path.of(args[1]))) {
            String[] scan = line.split("=", 2);
            if (scan.length == 2) scans.put(scan[0].trim(), scan[1].trim().split("\\s*,\\s*"));
        }
        Map<String, Integer> polls = new HashMap<>();
        String cookie = "JSESSIONID=" + args[2];

        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext(PATH, exchange -> {
            String scanId = exchange.getRequestURI().getPath().substring(PATH.length());
            String[] statuses = scans.get(scanId);
            String body = "";
            int code = 200;
            if (!exchange.getRequestMethod().equals("GET")) code = 405;
            else if (!cookie.equals(exchange.getRequestHeaders().getFirst("Cookie"))) code = 401;
            else if (statuses == null) code = 404;
            else synchronized (polls) {
                int poll = polls.merge(scanId, 1, Integer::sum) - 1;
                body = "{\"scanList\":[{\"status\":\"" + statuses[Math.min(poll, statuses.length - 1)] + "\"}]}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("Scan server stand-in on http://localhost:" + args[0]);
    }
}
