/*
 * Stand-in for the app's own backend, which can't be had here. It answers the app's POSTs to
 * /api/web/<name> with HTTP 200 and {"response_code": ..., "obj": ...}, and GETs of /images/<file>
 * from stubs/images, on every host name the app uses: https only, with the key store that the JVM
 * also trusts (javax.net.ssl.trustStore). Users, OTPs and inquiries are kept
 * in memory; the catalog is read from stubs/catalog.json. SMS is a stand-in too: a text is printed
 * and kept as the mobile's last message.
 */
package com.fenmebex.kalash.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    static final Path DIR = Paths.get(System.getProperty("stub.dir", "stubs"));

    final JSONObject catalog;
    public final List<JSONObject> users = new ArrayList<>();
    final Map<String, String> otps = new HashMap<>();
    /** The last SMS text sent to each mobile. */
    public final Map<String, String> sms = new HashMap<>();
    public final List<JSONObject> inquiries = new ArrayList<>();
    /** The last body posted to each /api/web/ name. */
    public final Map<String, JSONObject> requests = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    final ExecutorService executor = Executors.newCachedThreadPool();
    HttpsServer https;

    public static void main(String[] args) throws Exception {
        start(443);
        System.out.println("Stub backend on https port 443");
    }

    public static StubServer start(int httpsPort) throws Exception {
        StubServer server = new StubServer();
        server.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.https.createContext("/", server::handle);
        server.https.setExecutor(server.executor);
        server.https.start();
        return server;
    }

    StubServer() throws IOException, JSONException {
        catalog = new JSONObject(new String(Files.readAllBytes(DIR.resolve("catalog.json")), StandardCharsets.UTF_8));
    }

    static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try (InputStream in = exchange.getRequestBody()) {
            if (path.startsWith("/images/")) {
                Path file = DIR.resolve("images").resolve(Paths.get(path.substring(8)).getFileName().toString());
                body = Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            } else if (path.startsWith("/api/web/")) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject answer = answer(path.substring(9), new JSONObject(text.isEmpty() ? "{}" : text));
                body = answer == null ? null : answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            body = ("{\"response_code\":\"400\",\"obj\":" + JSONObject.quote(e.getMessage()) + "}")
                    .getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public synchronized JSONObject answer(String name, JSONObject in) throws JSONException {
        requests.put(name, in);
        switch (name) {
            case "loginIOSUser": {
                String username = in.optString("username");
                JSONObject user = findUser(username, username);
                if (user == null || !user.optString("password").equals(in.optString("password"))) {
                    return fail("Invalid username or password");
                }
                return ok(new JSONObject().put("id", user.getString("id")));
            }
            case "registerIOSUser":
                if (findUser(in.optString("mobile"), null) != null) {
                    return fail("Mobile number is already registered");
                }
                return ok(newUser(in).getString("id"));
            case "registerUser": {
                String mobile = in.optString("mobile");
                if (!in.has("otp")) {
                    String otp = String.format("%04d", random.nextInt(10000));
                    otps.put(mobile, otp);
                    send(mobile, otp + " is your OTP for My Kalash App");
                    return ok("OTP sent to " + mobile);
                }
                if (!in.getString("otp").equals(otps.get(mobile))) {
                    return fail("Invalid OTP");
                }
                otps.remove(mobile);
                JSONObject user = findUser(mobile, null);
                return ok((user != null ? user : newUser(in)).getString("id"));
            }
            case "forgotPassword": {
                JSONObject user = findUser(in.optString("mobile"), in.optString("email"));
                if (user == null) {
                    return fail("No user with that mobile number or email");
                }
                send(user.getString("mobile"), "Your password for My Kalash App is " + user.optString("password"));
                return ok("Password sent to your registered mobile number");
            }
            case "getProfile": {
                JSONObject user = userById(in.optString("userId"));
                if (user == null) {
                    return fail("User not found");
                }
                String categoryId = "0";
                for (JSONObject category : list(catalog.getJSONArray("categories"))) {
                    if (category.getString("name").equals(user.optString("category"))) {
                        categoryId = category.getString("id");
                    }
                }
                return ok(new JSONObject().put("name", user.optString("name")).put("mobile", user.optString("mobile"))
                        .put("email", user.optString("email")).put("stateId", user.optString("stateId"))
                        .put("category", categoryId));
            }
            case "updateProfile": {
                JSONObject user = userById(in.optString("userId"));
                if (user == null) {
                    return fail("User not found");
                }
                for (String key : new String[]{"name", "mobile", "category", "stateId", "email"}) {
                    user.put(key, in.optString(key));
                }
                return ok(user.getString("id"));
            }
            case "getCategoryList": {
                JSONArray categories = new JSONArray();
                for (JSONObject category : list(catalog.getJSONArray("categories"))) {
                    categories.put(summary(category));
                }
                return ok(categories);
            }
            case "getVarietyList": {
                JSONArray varieties = new JSONArray();
                for (JSONObject category : list(catalog.getJSONArray("categories"))) {
                    if (category.getString("id").equals(in.optString("categoryId"))) {
                        for (JSONObject variety : list(category.getJSONArray("varieties"))) {
                            varieties.put(summary(variety));
                        }
                    }
                }
                return ok(varieties);
            }
            case "getVarietyDetail": {
                JSONObject variety = variety(in.optString("id"));
                if (variety == null) {
                    return fail("Variety not found");
                }
                JSONObject detail = summary(variety).put("description", variety.getString("description"))
                        .put("category", variety.getString("category"));
                JSONArray images = new JSONArray();
                for (int i = 0; i < variety.getJSONArray("images").length(); i++) {
                    images.put(new JSONObject().put("fileName", variety.getJSONArray("images").getString(i)));
                }
                JSONArray videos = new JSONArray();
                for (int i = 0; i < variety.getJSONArray("videos").length(); i++) {
                    videos.put(new JSONObject().put("youtubeLink", variety.getJSONArray("videos").getString(i)));
                }
                return ok(detail.put("imageList", images).put("videoList", videos)
                        .put("reviewList", variety.getJSONArray("reviews")));
            }
            case "submitInquiry":
                if (variety(in.optString("varietyId")) == null) {
                    return fail("Unknown variety");
                }
                inquiries.add(in);
                return ok("Thank you, your inquiry has been submitted");
            case "getGalleryImageList": {
                JSONArray images = new JSONArray();
                for (int i = 0; i < catalog.getJSONArray("gallery").length(); i++) {
                    images.put(new JSONObject().put("image", catalog.getJSONArray("gallery").getString(i)));
                }
                return ok(images);
            }
            case "getUpcomingProductList":
                return ok(catalog.getJSONArray("upcoming"));
            default:
                return null;
        }
    }

    JSONObject newUser(JSONObject in) throws JSONException {
        JSONObject user = new JSONObject().put("id", String.valueOf(users.size() + 1));
        for (String key : new String[]{"name", "mobile", "category", "stateId", "email", "password"}) {
            user.put(key, in.optString(key));
        }
        users.add(user);
        return user;
    }

    /** The user whose mobile is the given one, or whose email is; empty values match nobody. */
    JSONObject findUser(String mobile, String email) throws JSONException {
        for (JSONObject user : users) {
            if (!user.getString("mobile").isEmpty() && user.getString("mobile").equals(mobile)
                    || !user.getString("email").isEmpty() && user.getString("email").equals(email)) {
                return user;
            }
        }
        return null;
    }

    JSONObject userById(String id) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("id").equals(id)) {
                return user;
            }
        }
        return null;
    }

    /** The variety with that id, with its category's name under "category". */
    JSONObject variety(String id) throws JSONException {
        for (JSONObject category : list(catalog.getJSONArray("categories"))) {
            for (JSONObject variety : list(category.getJSONArray("varieties"))) {
                if (variety.getString("id").equals(id)) {
                    return variety.put("category", category.getString("name"));
                }
            }
        }
        return null;
    }

    void send(String mobile, String text) {
        System.out.println("SMS to " + mobile + ": " + text);
        sms.put(mobile, text);
    }

    static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    static JSONObject summary(JSONObject item) throws JSONException {
        return new JSONObject().put("id", item.getString("id")).put("name", item.getString("name"))
                .put("image", item.getString("image"));
    }

    static JSONObject ok(Object obj) throws JSONException {
        return new JSONObject().put("response_code", "200").put("obj", obj);
    }

    static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("response_code", "400").put("obj", message);
    }
}
