// Stand-in for the app's backend (test/launcher use only): the in-memory store seeded from data.json, plus served files.
package com.calrilia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class Store {
    static final String FILES_PLACEHOLDER = "${files}";

    final JsonObject root;
    /** Absolute URL prefix the served files live under, e.g. http://127.0.0.1:port/files/ */
    final String filesPrefix;
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();

    Store(String dataFile, String filesPrefix) throws IOException {
        this.filesPrefix = filesPrefix;
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        this.root = (JsonObject) substitute(JsonParser.parseString(text));
        for (JsonElement e : table("images")) {
            JsonObject img = e.getAsJsonObject();
            putFile(s(img, "path"), png(s(img, "color"), img.get("width").getAsInt(), img.get("height").getAsInt()), "image/png");
        }
        JsonObject update = root.getAsJsonObject("update");
        if (update != null && !s(update, "apkName").isEmpty()) {
            putFile("apk/" + s(update, "apkName"), apk(update), "application/vnd.android.package-archive");
        }
    }

    private JsonElement substitute(JsonElement e) {
        if (e.isJsonObject()) {
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) en.setValue(substitute(en.getValue()));
        } else if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) a.set(i, substitute(a.get(i)));
        } else if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().contains(FILES_PLACEHOLDER)) {
            return new JsonPrimitive(e.getAsString().replace(FILES_PLACEHOLDER, filesPrefix));
        }
        return e;
    }

    // ---- tables ----

    JsonArray table(String name) {
        JsonArray a = root.getAsJsonArray(name);
        if (a == null) {
            a = new JsonArray();
            root.add(name, a);
        }
        return a;
    }

    List<JsonObject> rows(String table) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : table(table)) out.add(e.getAsJsonObject());
        return out;
    }

    List<JsonObject> where(String table, String field, String value) {
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows(table)) if (s(o, field).equals(value)) out.add(o);
        return out;
    }

    JsonObject first(String table, String field, String value) {
        List<JsonObject> l = where(table, field, value);
        return l.isEmpty() ? null : l.get(0);
    }

    JsonObject byId(String table, String id) {
        return first(table, "id", id);
    }

    void insert(String table, JsonObject row) {
        table(table).add(row);
    }

    void delete(String table, JsonObject row) {
        JsonArray a = table(table);
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i) == row) {
                a.remove(i);
                return;
            }
        }
    }

    // ---- sessions ----

    JsonObject sessions() {
        JsonObject s = root.getAsJsonObject("sessions");
        if (s == null) {
            s = new JsonObject();
            root.add("sessions", s);
        }
        return s;
    }

    JsonObject userForToken(String token) {
        JsonElement id = sessions().get(token);
        return id == null ? null : byId("accounts", id.getAsString());
    }

    // ---- helpers ----

    static String s(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    static String money(BigDecimal v) {
        return v.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    static BigDecimal num(JsonObject o, String field) {
        String v = s(o, field).trim();
        return v.isEmpty() ? BigDecimal.ZERO : new BigDecimal(v);
    }

    /** Rows whose given fields contain the search text (all rows when the text is blank). */
    static List<JsonObject> search(List<JsonObject> rows, String text, String... fields) {
        String q = text == null ? "" : text.trim();
        if (q.isEmpty()) return rows;
        List<JsonObject> out = new ArrayList<>();
        for (JsonObject o : rows) {
            for (String f : fields) {
                if (s(o, f).contains(q)) {
                    out.add(o);
                    break;
                }
            }
        }
        return out;
    }

    static List<JsonObject> sorted(List<JsonObject> rows, final String field, boolean descending) {
        List<JsonObject> out = new ArrayList<>(rows);
        Comparator<JsonObject> c = new Comparator<JsonObject>() {
            public int compare(JsonObject a, JsonObject b) {
                return s(a, field).compareTo(s(b, field));
            }
        };
        Collections.sort(out, descending ? Collections.reverseOrder(c) : c);
        return out;
    }

    /** One page (1-based "page", size "pagesize") of the rows, as a JSON array of copies. */
    static JsonArray page(List<JsonObject> rows, Req r, int defaultSize) {
        int page = Math.max(1, r.intParam("page", 1));
        int size = r.intParam("pagesize", defaultSize);
        if (size <= 0) size = defaultSize;
        JsonArray out = new JsonArray();
        long from = (long) (page - 1) * size;
        for (long i = from; i < Math.min(rows.size(), from + size); i++) out.add(rows.get((int) i).deepCopy());
        return out;
    }

    static JsonObject totalRows(int total, JsonArray rows) {
        JsonObject o = new JsonObject();
        o.addProperty("total", total);
        o.add("rows", rows);
        return o;
    }

    static JsonArray array(List<JsonObject> rows) {
        JsonArray out = new JsonArray();
        for (JsonObject o : rows) out.add(o.deepCopy());
        return out;
    }

    // ---- served files ----

    void putFile(String path, byte[] bytes, String contentType) {
        files.put(path, bytes);
        fileTypes.put(path, contentType);
    }

    byte[] file(String path) {
        return files.get(path);
    }

    String fileType(String path) {
        String t = fileTypes.get(path);
        return t == null || t.isEmpty() ? "application/octet-stream" : t;
    }

    /** A solid-colour PNG placeholder. */
    static byte[] png(String color, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode(color).getRGB();
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A small zip payload standing for the update package. */
    private static byte[] apk(JsonObject update) throws IOException {
        // Android's package installer rejects this archive because it has no manifest and no
        // signature; only its file name and version text follow the update record.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("version.txt"));
        zip.write(("versionCode=" + s(update, "versionCode") + "\nversionName=" + s(update, "versionName") + "\n").getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.close();
        return out.toByteArray();
    }
}
