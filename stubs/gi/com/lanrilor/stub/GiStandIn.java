// Stand-in for the Selravan GI API and its login and payment site, a sign-in and billing service
// that cannot be had here. It runs on okhttp's MockWebServer on this machine and computes each
// answer from the request and from the users, payments and published apk that its caller set. As
// billing it answers unpaid unless its caller sets the next answer. interceptor() sends the SDK's
// requests to it.
package com.lanrilor.stub;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class GiStandIn extends Dispatcher {
    /** The sandbox site, where transaction pages live. */
    private static final String FRONTEND = "sbox-www.selravan.net";
    /** What billing answers to a PUT that nobody paid for: 402 Payment Required. */
    private static final int UNPAID = 402;

    private static final class User {
        final JsonObject profile = new JsonObject();
        volatile boolean activeSub;
    }

    private final MockWebServer server = new MockWebServer();
    private final Map<String, User> usersByToken = new ConcurrentHashMap<>();
    private final Map<Integer, User> usersById = new ConcurrentHashMap<>();
    private final Map<String, Integer> paymentOwners = new ConcurrentHashMap<>();
    private volatile int nextPutAnswer = UNPAID;
    private volatile Integer gameServerCode = 200;
    private volatile int apkVersion;
    private volatile String apkUrl;

    public void start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    /** Requests in the order they came, as the SDK sent them; null after five seconds of none. */
    public RecordedRequest takeRequest() throws InterruptedException {
        return server.takeRequest(5, TimeUnit.SECONDS);
    }

    /** Sends each request to this stand-in, keeping its path, query, headers and body. */
    public Interceptor interceptor() {
        HttpUrl here = server.url("/");
        return chain -> chain.proceed(chain.request().newBuilder()
                .url(chain.request().url().newBuilder().scheme("http").host(here.host()).port(here.port()).build())
                .build());
    }

    /** Adds a user; adding one with a known id gives that user a new token and refuses the old. */
    public void addUser(int id, String nugt, String nickname, int test, int grade, String language) {
        User user = new User();
        user.profile.addProperty("nugt", nugt);
        user.profile.addProperty("id", id);
        user.profile.addProperty("nickname", nickname);
        user.profile.addProperty("test", test);
        user.profile.addProperty("grade", grade);
        user.profile.addProperty("language", language);
        usersByToken.put(nugt, user);
        User replaced = usersById.put(id, user);
        if (replaced != null) usersByToken.remove(replaced.profile.get("nugt").getAsString());
    }

    public void setActiveSub(int userId, boolean activeSub) {
        usersById.get(userId).activeSub = activeSub;
    }

    /** The next PUT answers this code (200 paid, 424 the game's payment server failed). */
    public void setNextPutAnswer(int code) {
        nextPutAnswer = code;
    }

    /** What the game's server answers the handshake; null when it does not answer. */
    public void setGameServerCode(Integer code) {
        gameServerCode = code;
    }

    public void publishApk(int version, String url) {
        apkVersion = version;
        apkUrl = url;
    }

    /**
     * The login site's part: the user logs in on the page that the SDK opened, and the browser
     * hands back to the app a Uri whose result is the Base64 of the user's JSON.
     */
    public String browserLogin(String loginPageUrl, int userId) {
        HttpUrl page = HttpUrl.get(loginPageUrl);
        String app = page.queryParameter("androidPackageName");
        if (!page.encodedPath().equals("/apk-browser-login/") || app == null) {
            throw new IllegalArgumentException("not a login page: " + loginPageUrl);
        }
        JsonObject result = usersById.get(userId).profile.deepCopy();
        result.addProperty("n2i", "1".equals(page.queryParameter("n2i")) ? 1 : 0);
        String encoded = Base64.getEncoder().withoutPadding()
                .encodeToString(result.toString().getBytes(StandardCharsets.UTF_8));
        return app + "://apk-browser-login?result=" + URLEncoder.encode(encoded, StandardCharsets.UTF_8);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        List<String> path = url.pathSegments();
        User user = usersByToken.get(String.valueOf(request.getHeader("GI-NUGT")));
        String route = request.getMethod() + " " + path.get(0);
        switch (route) {
            case "GET profile":
                if (user == null) return answer(401, "unknown token");
                JsonObject profile = user.profile.deepCopy();
                if ("activeSub".equals(url.queryParameter("fields"))) {
                    profile.addProperty("activeSub", user.activeSub ? "1" : "0");
                }
                return answer(200, profile.toString());
            case "GET apk-info":
                JsonObject apk = new JsonObject();
                apk.addProperty("version", apkVersion);
                apk.addProperty("url", apkUrl);
                return answer(200, apk.toString());
            default:
                break;
        }
        // The other routes act for the user in the path: /{route}/{titleId}/android_app/{userId}
        if (path.size() < 4 || user == null || !path.get(3).equals(user.profile.get("id").getAsString())) {
            return answer(401, "token is not this user's");
        }
        switch (route) {
            case "POST login":
                return answer(200, user.profile.toString());
            case "POST game-handshake":
                JsonObject handshake = new JsonObject();
                Integer code = gameServerCode;
                if (code != null) handshake.addProperty("game_rc", String.valueOf(code));
                handshake.addProperty("message", code != null ? "game server answered " + code : "game server did not answer");
                return answer(200, handshake.toString());
            case "POST payment":
                return createPayment(request, url, Integer.parseInt(path.get(3)));
            case "PUT payment":
                if (path.size() < 5 || !Integer.valueOf(path.get(3)).equals(paymentOwners.get(path.get(4)))) {
                    return answer(404, "unknown payment");
                }
                int put = nextPutAnswer;
                nextPutAnswer = UNPAID;
                return answer(put, put == 200 ? "paid" : put == 424 ? "game payment server failed" : "unpaid");
            default:
                return answer(404, "no route " + route);
        }
    }

    private MockResponse createPayment(RecordedRequest request, HttpUrl url, int userId) {
        JsonObject payment = JsonParser.parseString(request.getBody().clone().readUtf8()).getAsJsonObject();
        for (String field : new String[]{"skuId", "name"}) {
            if (!payment.has(field) || payment.get(field).getAsString().isEmpty()) {
                return answer(400, field + " is empty");
            }
        }
        String paymentId = UUID.randomUUID().toString();
        paymentOwners.put(paymentId, userId);
        payment.addProperty("paymentId", paymentId);
        payment.addProperty("next", "1".equals(url.queryParameter("allowPut")) ? "put" : "browser");
        payment.addProperty("transactionUrl", "https://" + FRONTEND + "/payment/?paymentId=" + paymentId);
        return answer(200, payment.toString());
    }

    private static MockResponse answer(int code, String body) {
        return new MockResponse().setResponseCode(code).setBody(body);
    }
}
