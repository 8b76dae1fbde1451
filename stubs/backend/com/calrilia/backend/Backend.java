// Stand-in for the app's backend (test/launcher use only): an HTTP server on 127.0.0.1 answering the app's API
// from an in-memory store seeded from data.json, and serving uploaded/generated files.
package com.calrilia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Backend {
    /** One API key: computes the whole response envelope from the store and the request. */
    interface Api {
        JsonObject call(Req r);
    }

    static final String API_PREFIX = "/tozuul/udp/";
    static final String UPDATE_PATH = "service/phone/getAndroidAPK";
    static final String FILES_PREFIX = "/files/";

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;
    private final Map<String, Api> routes = new HashMap<>();

    private Backend(int port, String dataFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        store = new Store(dataFile, updateUrl() + FILES_PREFIX.substring(1));
        Accounts.routes(routes);
        Tasks.routes(routes);
        Jobs.routes(routes);
        Money.routes(routes);
        Content.routes(routes);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts on 127.0.0.1 (port 0 = a free port); dataFile null = system property mgb.data or stubs/backend/data.json. */
    public static Backend start(int port, String dataFile) {
        String file = dataFile != null ? dataFile : System.getProperty("mgb.data", "stubs/backend/data.json");
        try {
            return new Backend(port, file);
        } catch (IOException e) {
            throw new IllegalStateException("backend stand-in could not start: " + e, e);
        }
    }

    public String baseUrl() {
        return updateUrl() + API_PREFIX.substring(1);
    }

    public String updateUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public JsonObject store() {
        return store.root;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Backend b = start(port, args.length > 1 ? args[1] : null);
        System.out.println("URL=" + b.baseUrl());
        System.out.println("UPDATE_URL=" + b.updateUrl());
        Thread.currentThread().join();
    }

    // ---- envelopes ----

    static JsonObject ok(JsonElement result) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 200);
        o.add("result", result == null ? JsonNull.INSTANCE : result);
        return o;
    }

    /** Error envelope; the top-level "message" is what the logout caller reads. */
    static JsonObject error(int code, String type, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("type", type);
        err.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        o.add("error", err);
        return o;
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith(FILES_PREFIX)) {
                serveFile(ex, path.substring(FILES_PREFIX.length()));
                return;
            }
            String key = path.startsWith(API_PREFIX) ? path.substring(API_PREFIX.length()) : null;
            if (UPDATE_PATH.equals(key)) key = null;
            if (path.equals("/" + UPDATE_PATH)) key = UPDATE_PATH;
            Api api = key == null ? null : routes.get(key);
            if (api == null) {
                send(ex, 404, error(404, "org.springframework.web.servlet.NoHandlerFoundException", "no such path " + path));
                return;
            }
            Req r = parse(ex);
            JsonObject out;
            synchronized (store) {
                try {
                    out = api.call(r);
                } catch (Fail f) {
                    out = error(500, f.type, f.getMessage());
                }
            }
            send(ex, 200, out);
        } catch (Fail f) {
            send(ex, 200, error(500, f.type, f.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 200, error(500, e.getClass().getName(), String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req r = new Req(store, ex.getRequestHeaders().getFirst("companyUserToken"));
        decodeForm(ex.getRequestURI().getRawQuery(), r.params);
        byte[] body = readAll(ex.getRequestBody());
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        ct = ct == null ? "" : ct;
        if (ct.toLowerCase().startsWith("multipart/form-data")) {
            multipart(body, boundary(ct), r);
        } else if (ct.toLowerCase().contains("json")) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            JsonElement e = text.isEmpty() ? null : JsonParser.parseString(text);
            if (e != null && e.isJsonObject()) {
                r.json = e.getAsJsonObject();
                for (Map.Entry<String, JsonElement> en : r.json.entrySet()) {
                    if (en.getValue().isJsonPrimitive()) r.params.put(en.getKey(), en.getValue().getAsString());
                }
            }
        } else if (body.length > 0) {
            decodeForm(new String(body, StandardCharsets.UTF_8), r.params);
        }
        return r;
    }

    private static void decodeForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            into.put(k, v);
        }
    }

    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) b = b.substring(1, b.length() - 1);
                return b;
            }
        }
        throw Fail.param("multipart boundary missing");
    }

    /** multipart/form-data: the part named "file" becomes r.file, other parts become fields. */
    private static void multipart(byte[] body, String boundary, Req r) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;
            int he = indexOf(body, headEnd, start);
            if (he < 0) break;
            String headers = new String(body, start, he - start, StandardCharsets.UTF_8);
            int dataStart = he + headEnd.length;
            int end = indexOf(body, next, dataStart);
            if (end < 0) break;
            byte[] data = new byte[end - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = null, fileName = null, type = "";
            for (String line : headers.split("\r\n")) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    fileName = headerParam(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    type = line.substring("content-type:".length()).trim();
                }
            }
            if ("file".equals(name) && fileName != null) {
                r.file = new Req.Upload(fileName, type, data);
            } else if (name != null) {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
            pos = end + 2;
        }
    }

    private static String headerParam(String line, String param) {
        for (String part : line.split(";")) {
            String p = part.trim();
            if (p.startsWith(param + "=")) {
                String v = p.substring(param.length() + 1);
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes;
        String type;
        synchronized (store) {
            bytes = store.file(path);
            type = store.fileType(path);
        }
        if (bytes == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static void send(HttpExchange ex, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }
}
