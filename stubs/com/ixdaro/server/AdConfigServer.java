package com.ixdaro.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torsavo.server.MYPassServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the ad config server (AdConfig.ConfigUrl, http://adserver.example/index.php), which
 * can't be reached here. It holds the ad config of each app key that a test registers and answers
 * AdConfig's GET with it: {"code":200,"info":config}, or another code and a msg for a key it
 * doesn't hold. It is up only between start() and stop(): meanwhile it is the http proxy for its
 * host, on loopback, and every other address goes as it did before.
 */
public class AdConfigServer extends ProxySelector {

    private static final String HOST = "adserver.example";
    private static final Map<String, JSONObject> configs = new HashMap<>();
    private static HttpServer server;
    private static ProxySelector before;

    private final List<Proxy> proxy;

    private AdConfigServer(InetSocketAddress address) {
        proxy = Collections.singletonList(new Proxy(Proxy.Type.HTTP, address));
    }

    /** The config handed out for appkey: what AdConfig reads as "info". */
    public static void register(String appkey, JSONObject config) {
        configs.put(appkey, config);
    }

    public static void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/index.php", AdConfigServer::answer);
        server.start();
        before = ProxySelector.getDefault();
        ProxySelector.setDefault(new AdConfigServer(server.getAddress()));
    }

    public static void stop() {
        ProxySelector.setDefault(before);
        server.stop(0);
        configs.clear();
    }

    @Override
    public List<Proxy> select(URI uri) {
        return "http".equals(uri.getScheme()) && HOST.equals(uri.getHost()) ? proxy : before.select(uri);
    }

    @Override
    public void connectFailed(URI uri, SocketAddress address, IOException e) {
        before.connectFailed(uri, address, e);
    }

    // a GET with the query on the URL; any other method is not allowed
    private static void answer(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (!"GET".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String raw = exchange.getRequestURI().getRawQuery();
        Map<String, String> query = MYPassServer.parseForm(raw == null ? "" : raw);
        if (!"Api".equals(query.get("m")) || !"Index".equals(query.get("c")) || !"index".equals(query.get("a"))) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String appkey = query.get("appkey");
        JSONObject config = configs.get(appkey);
        byte[] body;
        try {
            JSONObject answer = config != null ? new JSONObject().put("code", 200).put("info", config)
                    : new JSONObject().put("code", 404).put("msg", "No config for appkey " + appkey);
            body = answer.toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
