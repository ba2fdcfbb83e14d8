// Stands in for the payment server: payments, bank/email update, automatons XML, notify* answers and timeline dumps.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Serves the data folder on loopback: payments.json (id to payment), automatons.json (which
 * automatons XML serves a bank, an automaton id, a request id or a fingerprint), the XML files
 * and images/. "{{baseUrl}}" and "{{paymentId}}" in served text are replaced at serve time.
 */
public class StandInPaymentServer {

    /** One request as received: path without the leading "/" and query, decoded form fields. */
    public static class Call {
        public final String method;
        public final String path;
        public final Map<String, String> fields;
        public final String body;

        Call(String method, String path, Map<String, String> fields, String body) {
            this.method = method;
            this.path = path;
            this.fields = fields;
            this.body = body;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + (fields.isEmpty() ? body : fields);
        }
    }

    private static final Pattern EXTERNAL_ID = Pattern.compile("<ExternalId>([^<{]+)</ExternalId>");

    private final MockWebServer server = new MockWebServer();
    private final File dataDir;
    private final Map<String, JsonObject> payments = new ConcurrentHashMap<>();
    private final JsonObject index;
    private final Set<String> knownIds = ConcurrentHashMap.newKeySet();
    private final Set<String> refused = ConcurrentHashMap.newKeySet();
    private final List<Call> calls = new CopyOnWriteArrayList<>();

    public StandInPaymentServer() throws IOException {
        this(new File("stubs/standin/data"));
    }

    public StandInPaymentServer(File dataDir) throws IOException {
        this.dataDir = dataDir;
        for (Map.Entry<String, JsonElement> e : readJson("payments.json").entrySet()) {
            payments.put(e.getKey(), e.getValue().getAsJsonObject());
            knownIds.add(e.getKey());
        }
        index = readJson("automatons.json");
        File[] files = dataDir.listFiles();
        for (File f : files != null ? files : new File[0]) {
            if (!f.getName().endsWith(".xml")) continue;
            Matcher m = EXTERNAL_ID.matcher(read(f));
            while (m.find()) knownIds.add(m.group(1).trim());
        }
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return answer(request);
            }
        });
    }

    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server.start(InetAddress.getLoopbackAddress(), port);
    }

    /** Base URL ending in "/". */
    public String url() {
        return server.url("/").toString();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** Every later call whose path starts with pathPrefix gets {"success":false} (e.g. "notifyPreAuthorization"). */
    public void refuse(String pathPrefix) {
        refused.add(pathPrefix);
    }

    public List<Call> calls() {
        return new ArrayList<>(calls);
    }

    /** The latest call whose path starts with pathPrefix, or null. */
    public Call last(String pathPrefix) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).path.startsWith(pathPrefix)) return calls.get(i);
        }
        return null;
    }

    private MockResponse answer(RecordedRequest request) {
        String path = request.getPath().substring(1);
        if (path.indexOf('?') >= 0) path = path.substring(0, path.indexOf('?'));
        String body = request.getBody().readUtf8();
        String type = request.getHeader("Content-Type");
        Map<String, String> fields = type != null && type.startsWith("application/x-www-form-urlencoded") ? decodeForm(body) : new LinkedHashMap<String, String>();
        calls.add(new Call(request.getMethod(), path, fields, body));
        String[] parts = path.split("/");
        try {
            if ("POST".equals(request.getMethod())) {
                if (path.equals("payment")) {
                    return payment(fields.get("paymentId"));
                } else if (path.equals("updatePayment")) {
                    JsonObject p = payments.get(String.valueOf(fields.get("paymentId")));
                    if (p != null) {
                        if (fields.containsKey("bank.id")) p.addProperty("bankId", fields.get("bank.id"));
                        if (fields.containsKey("email")) p.addProperty("email", fields.get("email"));
                    }
                    return payment(fields.get("paymentId"));
                } else if (path.startsWith("notify") && parts.length == 2) {
                    for (String prefix : refused) {
                        if (path.startsWith(prefix)) return json("{\"success\":false,\"error\":\"refused\"}");
                    }
                    return json(knownIds.contains(parts[1]) ? "{\"success\":true}" : "{\"success\":false,\"error\":\"unknown id\"}");
                } else if (path.equals("appDump/uploadOk") || path.equals("appDump/uploadError")) {
                    return new MockResponse();
                }
            } else if ("GET".equals(request.getMethod())) {
                if (parts.length == 3 && parts[0].equals("automatons")) {
                    return automatons(parts[1], parts[2]);
                } else if (parts.length == 2 && parts[0].equals("images")) {
                    File f = new File(new File(dataDir, "images"), parts[1]);
                    if (f.isFile()) return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(Files.readAllBytes(f.toPath())));
                }
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse payment(String id) {
        JsonObject p = id == null ? null : payments.get(id);
        if (p == null) return json("{\"success\":false,\"error\":\"unknown payment " + id + "\"}");
        return json(p.toString().replace("{{baseUrl}}", url()));
    }

    /** kind is payment (through the payment's bank), automaton, request or fingerprint. */
    private MockResponse automatons(String kind, String key) throws IOException {
        String lookup = key;
        if (kind.equals("payment")) {
            JsonObject p = payments.get(key);
            JsonElement bank = p == null ? null : p.get("bankId");
            lookup = bank == null || bank.isJsonNull() ? null : bank.getAsString();
            kind = "bank";
        }
        JsonObject map = index.getAsJsonObject(kind);
        if (lookup == null || map == null || !map.has(lookup)) return new MockResponse().setResponseCode(404);
        knownIds.add(key);
        String xml = read(new File(dataDir, map.get(lookup).getAsString()));
        return new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
                .setBody(xml.replace("{{baseUrl}}", url()).replace("{{paymentId}}", key));
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static Map<String, String> decodeForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        try {
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                fields.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return fields;
    }

    private JsonObject readJson(String name) throws IOException {
        try (Reader r = new InputStreamReader(Files.newInputStream(new File(dataDir, name).toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(r).getAsJsonObject();
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
