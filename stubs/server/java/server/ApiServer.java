/*
 * Stand-in (stubs/) for the app's API and web servers (api.service.example, web.service.example
 * and their -staging twins), which can't be had here. Built on OkHttp's mockwebserver: it listens
 * where the JVM's https.proxyHost and https.proxyPort point (pom.xml, surefire's argLine), takes
 * each CONNECT tunnel the app's connections open through that proxy and speaks TLS inside it with
 * the certificate the build made for those host names (target/server.p12, which the run also
 * trusts). The app keeps its hosts and scheme. Production and staging names share one state.
 *
 * It runs inside a Robolectric test (outside the sandbox mockwebserver's thread dies on a missing
 * Android library), as a JUnit rule with the seed data to start from. Robolectric creates the
 * application before rules run, so a test whose app calls the server at start-up creates it lazily:
 *
 *     @LazyApplication(LazyApplication.LazyLoad.ON)
 *     ...
 *     @Rule public ApiServer server = new ApiServer(ApiServer.SEED);
 */
package server;

import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import com.squareup.okhttp.mockwebserver.SocketPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;

public class ApiServer extends ExternalResource {

    // Constants
    // ===========================================================

    /** The seed data of the start command, relative to the project folder. */
    public static final String SEED = "stubs/server/seed.json";

    /** Held so that its quieter level stays: mockwebserver logs every request. */
    private static final Logger LOGGER = Logger.getLogger(MockWebServer.class.getName());

    // Fields
    // ===========================================================

    private final String seedFile;
    private MockWebServer server;
    private Data data;
    private Api api;
    private volatile boolean maintenance;
    private volatile boolean signInPage;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    public ApiServer(String seedFile) {
        this.seedFile = seedFile;
    }

    // Methods
    // ===========================================================

    /** The server's state, for a test to arrange or check. */
    public Data data() {
        return data;
    }

    /** Each call the app made, in order, as its method and the path it sent with its query. */
    public List<String> requests() {
        return requests;
    }

    /** While on, every call is answered 503, which the app shows as maintenance. */
    public void setMaintenance(boolean maintenance) {
        this.maintenance = maintenance;
    }

    /** While on, every call is answered 200 with a web page, as a network's sign-in page answers. */
    public void setSignInPage(boolean signInPage) {
        this.signInPage = signInPage;
    }

    @Override
    protected void before() throws Throwable {
        LOGGER.setLevel(Level.WARNING);
        data = new Data(new File(seedFile));
        api = new Api(data);
        server = new MockWebServer();
        server.setProtocolNegotiationEnabled(false);
        server.useHttps(sslContext().getSocketFactory(), true);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return ApiServer.this.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                // Each connection is a proxy tunnel: TLS starts after its CONNECT is answered
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        server.start(InetAddress.getByName(System.getProperty("https.proxyHost")), Integer.parseInt(System.getProperty("https.proxyPort")));
    }

    @Override
    protected void after() {
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The build's key (the run's trust store) serves every host name the certificate holds. */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // mockwebserver 2.7.5 rejects TLS 1.3, which the JDK's own HttpURLConnection would choose
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    private synchronized MockResponse dispatch(RecordedRequest request) {
        if ("CONNECT".equals(request.getMethod())) {
            return new MockResponse();
        }
        requests.add(request.getMethod() + " " + request.getPath());
        try {
            if (maintenance) {
                return error(503, "Server down for maintenance");
            }
            if (signInPage) {
                return html("<h1>Sign in to this network</h1>");
            }
            Call call = new Call(request, data);
            if (call.host.startsWith("web.") || call.host.startsWith("web-staging.")) {
                return web(call);
            }
            if (!call.host.startsWith("api.") && !call.host.startsWith("api-staging.") || call.path.isEmpty() || !call.path.remove(0).equals("v6")) {
                return error(404, "Not found");
            }
            return api.handle(call);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(e.toString());
        }
    }

    // Methods: the web host
    // ===========================================================

    /** What the app's web views load: the blank page it sets the token on, post pages and files. */
    private MockResponse web(Call c) throws Exception {
        if (c.path.isEmpty() && c.method.equals("GET")) {
            StringBuilder page = new StringBuilder("<h1>Businesses</h1><ul>");
            for (JSONObject business : data.businesses.values()) {
                page.append("<li>").append(business.getString("business_name")).append("</li>");
            }
            return html(page.append("</ul>").toString());
        } else if (c.on("GET", "static/blank.html")) {
            return html("");
        } else if (c.on("GET", "files/*")) {
            File file = new File(new File(data.folder, "files"), c.arg(0));
            if (!file.isFile()) {
                return error(404, "Not found");
            }
            String type = Files.probeContentType(file.toPath());
            return file(type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
        } else if (c.on("GET", "business/*/newsfeed/*") || c.on("GET", "business/*/calendar/*")) {
            boolean ics = c.arg(1).endsWith(".ics");
            JSONObject post = data.posts.get(Api.number(c.arg(1).replace(".ics", "")));
            if (post == null || post.getLong("business_id") != c.id(0) || !data.isPublished(post) || (ics && !post.has("start"))) {
                return error(404, "Not found");
            }
            if (ics) {
                return file("text/calendar", ics(post).getBytes(StandardCharsets.UTF_8));
            }
            return html("<h1>" + post.getString("title") + "</h1>" + post.getString("body_html"));
        }
        return error(404, "Not found");
    }

    /** The calendar post as one event, in the form IcsFile reads. */
    private static String ics(JSONObject post) throws JSONException {
        boolean allDay = post.optBoolean("all_day");
        SimpleDateFormat format = new SimpleDateFormat(allDay ? "yyyyMMdd" : "yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(allDay ? TimeZone.getDefault() : TimeZone.getTimeZone("UTC"));
        long start = post.getLong("start");
        // An all-day event ends before the day after its last day
        long end = allDay ? post.optLong("end", start) + 24 * 3600 * 1000L : post.optLong("end", start);
        String value = allDay ? ";VALUE=DATE:" : ":";
        SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        return "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//stubs//server//EN\r\nBEGIN:VEVENT\r\n"
                + "UID:post-" + post.getLong("id") + "\r\n"
                + "DTSTAMP:" + stamp.format(new Date(post.getLong("published"))) + "\r\n"
                + "DTSTART" + value + format.format(new Date(start)) + "\r\n"
                + "DTEND" + value + format.format(new Date(end)) + "\r\n"
                + "SUMMARY:" + icsText(post.getString("title")) + "\r\n"
                + "DESCRIPTION:" + icsText(post.getString("body_html").replaceAll("<[^>]*>", "")) + "\r\n"
                + "LOCATION:" + icsText(post.optString("location", post.optString("address"))) + "\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n";
    }

    private static String icsText(String text) {
        return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n");
    }

    // Methods: responses
    // ===========================================================

    static MockResponse json(int code, JSONObject body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
    }

    static MockResponse error(int code, String message) throws JSONException {
        return json(code, new JSONObject().put("error", new JSONObject().put("message", message)));
    }

    static MockResponse file(String type, byte[] bytes) {
        return new MockResponse().setHeader("Content-Type", type).setBody(new Buffer().write(bytes));
    }

    private static MockResponse html(String body) {
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>");
    }

    // Inner classes
    // ===========================================================

    /**
     * One request: its host, its path decoded into segments (a "users%2F1%2Fbusinesses" segment
     * is split too), its form or multipart fields, and the user its bearer token names.
     */
    static final class Call {

        private static final Pattern NAME = Pattern.compile("; name=\"([^\"]*)\"");
        private static final Pattern FILE_NAME = Pattern.compile("; filename=\"([^\"]*)\"");
        private static final Pattern CONTENT_TYPE = Pattern.compile("Content-Type: *([^\\r\\n]*)", Pattern.CASE_INSENSITIVE);

        final String method;
        final String host;
        final List<String> path = new ArrayList<>();
        /** The request as an absolute URL with plain slashes, the base of "next" page links. */
        final HttpUrl url;
        final Map<String, String> form = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final Map<String, String> fileTypes = new HashMap<>();
        final JSONObject user;
        private final List<String> args = new ArrayList<>();

        Call(RecordedRequest request, Data data) {
            host = request.getHeader("Host").replaceAll(":\\d+$", "");
            HttpUrl raw = HttpUrl.parse("https://" + host + request.getPath());
            HttpUrl.Builder builder = new HttpUrl.Builder().scheme("https").host(host);
            for (String segment : raw.pathSegments()) {
                for (String part : segment.split("/")) {
                    if (!part.isEmpty()) {
                        path.add(part);
                        builder.addPathSegment(part);
                    }
                }
            }
            url = builder.encodedQuery(raw.encodedQuery()).build();

            String contentType = request.getHeader("Content-Type") == null ? "" : request.getHeader("Content-Type");
            byte[] body = request.getBody().readByteArray();
            if (contentType.startsWith("application/x-www-form-urlencoded")) {
                for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                    int equals = pair.indexOf('=');
                    if (!pair.isEmpty()) {
                        form.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
                    }
                }
            } else if (contentType.startsWith("multipart/form-data")) {
                multipart(new String(body, StandardCharsets.ISO_8859_1), "--" + contentType.substring(contentType.indexOf("boundary=") + 9));
            }
            // A multipart POST carries a PUT in its "_method" field
            method = request.getMethod().equals("POST") && form.containsKey("_method") ? form.get("_method").toUpperCase(Locale.US) : request.getMethod();

            String authorization = request.getHeader("Authorization");
            Long userId = authorization == null ? null : data.tokens.get(authorization.replaceFirst("^Bearer ", ""));
            user = userId == null ? null : data.users.get(userId);
        }

        /** Whether this is the method and path, "*" matching any one segment; the matches become args. */
        boolean on(String method, String pattern) {
            String[] parts = pattern.split("/");
            if (!method.equals(this.method) || parts.length != path.size()) {
                return false;
            }
            List<String> matched = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("*")) {
                    matched.add(path.get(i));
                } else if (!parts[i].equals(path.get(i))) {
                    return false;
                }
            }
            args.clear();
            args.addAll(matched);
            return true;
        }

        String arg(int index) {
            return args.get(index);
        }

        /** A matched id; one that isn't a number is -1, which no record has. */
        long id(int index) {
            try {
                return Long.parseLong(args.get(index));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String query(String name) {
            return url.queryParameter(name);
        }

        /** A form field, or "" when it wasn't sent. */
        String form(String name) {
            return form.containsKey(name) ? form.get(name) : "";
        }

        /** The API prefix on the host the app asked, for the absolute URLs in answers. */
        String base() {
            return "https://" + host + "/v6/";
        }

        private void multipart(String body, String boundary) {
            for (String part : body.split(Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) {
                    continue;
                }
                String headers = part.substring(0, split);
                byte[] content = part.substring(split + 4, Math.max(split + 4, part.length() - 2)).getBytes(StandardCharsets.ISO_8859_1);
                Matcher name = NAME.matcher(headers);
                if (!name.find()) {
                    continue;
                }
                Matcher fileName = FILE_NAME.matcher(headers);
                if (fileName.find()) {
                    Matcher type = CONTENT_TYPE.matcher(headers);
                    files.put(name.group(1), content);
                    fileNames.put(name.group(1), fileName.group(1));
                    fileTypes.put(name.group(1), type.find() ? type.group(1).trim() : "application/octet-stream");
                } else {
                    form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                }
            }
        }

        private static String decode(String text) {
            try {
                return URLDecoder.decode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
