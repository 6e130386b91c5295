/*
 * Answers the MYPass endpoints locally: install() routes https URL connections here,
 * openConnection refuses every other host, and each Exchange buffers the posted form. On the first
 * getResponseCode the form is parsed, answer() picks the reply by path and the JSON is cached; an
 * unknown path gives 404 with an empty body, and googleplay_verify checks the purchase against
 * IabHelper's own record.
 */
package com.torsavo.server;

import com.google.billing.IabHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MYPass server (open.moyegame.com), which can't be reached here: the endpoints
 * that PassHelper.httpPost calls (device report, loginImp, googleplay_verify), each answered from
 * its request. install() puts it behind https for that host, so the URLs in the code stay as they
 * are; any other https host stays unreachable, as it is here.
 */
public class MYPassServer extends URLStreamHandler {

    private static final String HOST = "open.moyegame.com";
    // the payment-app schemes handed out with a login (weixin://, alipay://), base64 as the SDK reads them
    private static final String PREFIXES = "d2VpeGluOi8v|YWxpcGF5Oi8v";

    public static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new MYPassServer() : null);
        } catch (Error alreadyInstalled) {
            // one factory a JVM: an earlier caller installed it
        }
    }

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        if (!HOST.equals(url.getHost())) {
            throw new UnknownHostException(url.getHost());
        }
        return new Exchange(url);
    }

    static JSONObject answer(String path, Map<String, String> form) throws JSONException {
        switch (path) {
            case "/UCenter/Device/index":
                boolean known = !form.getOrDefault("AppID", "").isEmpty() && !form.getOrDefault("DeviceID", "").isEmpty();
                return new JSONObject().put("code", known ? 1 : 0).put("msg", known ? "Device Reported" : "AppID and DeviceID are required");
            case "/index.php/UCenter/User/loginImp":
                return loginImp(new JSONObject(form.get("data")));
            case "/googleplay_verify":
                boolean paid = IabHelper.isPurchased(form.get("Purchase"), form.get("Sign"));
                return new JSONObject().put("code", paid ? 10000 : 10001).put("msg", paid ? "Verified" : "Purchase not found");
            default:
                return null;
        }
    }

    // logs in the account posted last in "accounts" (openid -> token)
    private static JSONObject loginImp(JSONObject data) throws JSONException {
        JSONObject accounts = data.optJSONObject("accounts");
        if (accounts == null || accounts.length() == 0) {
            return new JSONObject().put("code", 0).put("msg", "No Account");
        }
        String openid = null;
        for (Iterator<String> keys = accounts.keys(); keys.hasNext(); ) {
            openid = keys.next();
        }
        JSONObject info = new JSONObject()
                .put("openid", openid)
                .put("username", openid)
                .put("token", accounts.getString(openid))
                .put("auto_login", data.optBoolean("auto"))
                .put("show_float", false)
                .put("show_notice", false)
                .put("prefixs", PREFIXES)
                .put("badge", 0);
        return new JSONObject().put("code", 1).put("msg", info.toString());
    }

    /** A form or query, "a=1&b=2", with its values decoded. */
    public static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static class Exchange extends HttpURLConnection {

        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private byte[] response;

        Exchange(URL url) {
            super(url);
        }

        @Override
        public void connect() {
            connected = true;
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }

        @Override
        public OutputStream getOutputStream() {
            return body;
        }

        @Override
        public int getResponseCode() throws IOException {
            if (response == null) {
                try {
                    JSONObject answer = answer(url.getPath(), parseForm(body.toString("UTF-8")));
                    responseCode = answer == null ? HTTP_NOT_FOUND : HTTP_OK;
                    response = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            getResponseCode();
            // A 404 still yields an empty stream here, unlike the platform's HTTP connection,
            // which throws FileNotFoundException from getInputStream for any response code of 400
            // or more.
            return new ByteArrayInputStream(response);
        }
    }
}
