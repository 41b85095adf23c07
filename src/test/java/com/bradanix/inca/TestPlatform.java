package com.bradanix.inca;

import fr.wseduc.webutils.security.HmacSha1;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.PlatformLocator;
import org.vertx.java.platform.PlatformManager;

/** Deploys the platform stand-in with stubs/conf.json once per JVM, as the README's start does. */
public final class TestPlatform {
    /**
     * Session ids, not cookies: send and Client turn each into a signed cookie.
     */
    public static final String ALICE = "alice-session", BOB = "bob-session", CAROL = "carol-session";
    private static final HttpClient http = HttpClient.newHttpClient();
    private static JsonObject config;
    private static PlatformManager platform;

    /**
     * The lock and the null check make the deploy happen once even when both test classes call
     * start; later calls return the same manager.
     */
    public static synchronized PlatformManager start() throws Exception {
        if (platform == null) {
            // Tests run in target/classes, where view/ is.
            config = new JsonObject(new String(Files.readAllBytes(new File("../../stubs/conf.json").toPath()), "UTF-8"));
            platform = PlatformLocator.factory.createPlatformManager();
            final CompletableFuture<String> deployed = new CompletableFuture<>();
            platform.deployVerticle("standin.PlatformStandIn", config, new URL[]{new File(".").toURI().toURL()}, 1, null,
                    new Handler<AsyncResult<String>>() {
                        @Override
                        public void handle(AsyncResult<String> result) {
                            if (result.failed()) {
                                deployed.completeExceptionally(result.cause());
                            } else {
                                deployed.complete(result.result());
                            }
                        }
                    });
            // Waits up to 30 seconds; a failed deploy rethrows its cause wrapped in an
            // ExecutionException, failing the class setup.
            deployed.get(30, TimeUnit.SECONDS);
        }
        return platform;
    }

    public static JsonObject incaConfig() {
        return config.getObject("inca");
    }

    /** The signed cookie that the platform stand-in logs for a session. */
    public static String cookie(String sessionId) throws Exception {
        // The value is the session id, a colon, and the HMAC-SHA1 of the string shown, keyed with
        // signKey.
        return "oneSessionId=" + sessionId + ":" + HmacSha1.sign("nulloneSessionId/" + sessionId, config.getString("signKey"));
    }

    public static HttpResponse<String> send(String method, String path, String session, String body) throws Exception {
        // Every path is under /inca on the configured HTTP port; a null body sends no body and a
        // null session sends no cookie.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + incaConfig().getInteger("port") + "/inca" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (session != null) {
            request.header("Cookie", cookie(session));
        }
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The body of a 200 answer. */
    public static String ok(String method, String path, String session, String body) throws Exception {
        HttpResponse<String> response = send(method, path, session, body);
        // Any other status fails the calling test with method, path, status and body in the
        // message.
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    /** A new thematic of Alice's and her private map. */
    public static String[] thematicAndMap() throws Exception {
        // Creating answers the new _id; the map id then comes from the first privateMapId entry,
        // which creation adds for the creator.
        String thematicId = new JsonObject(ok("POST", "/thematic", ALICE, "{\"title\":\"Rivers\"}")).getString("_id");
        JsonObject thematic = new JsonObject(ok("GET", "/thematic/" + thematicId, ALICE, null));
        return new String[]{thematicId, ((JsonObject) thematic.getArray("privateMapId").get(0)).getString("mapId")};
    }

    /** A socket message: {event, id, data}, without what is null. */
    public static JsonObject message(String event, String id, JsonObject data) {
        JsonObject message = new JsonObject().putString("event", event);
        return data == null ? message.putString("id", id) : message.putString("id", id).putObject("data", data);
    }

    /** A socket on one thematic and map, and the messages that it receives. */
    public static class Client implements WebSocket.Listener {
        /**
         * Filled by onText on the client's listener thread and drained by next.
         */
        final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
        final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Gathers the parts of one text message until its last part arrives.
         */
        private final StringBuilder text = new StringBuilder();
        WebSocket ws;

        static WebSocket.Builder builder(String cookie) {
            return HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", cookie);
        }

        static URI uri(String thematicId, String mapId) {
            return URI.create("ws://localhost:" + incaConfig().getInteger("wsPort") + "/inca/ws/" + thematicId + "/" + mapId);
        }

        /** Connects and waits until the server has taken the user in. */
        public Client(String session, String thematicId, String mapId) throws Exception {
            // Blocks up to 10 seconds for the handshake, then for the first userList, which the
            // server sends once it has added this user.
            ws = builder(cookie(session)).buildAsync(uri(thematicId, mapId), this).get(10, TimeUnit.SECONDS);
            next("userList");
        }

        /**
         * Leaves ws null, for a caller that builds the socket itself with this client as listener.
         */
        public Client() {
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                received.add(new JsonObject(text.toString()));
                text.setLength(0);
            }
            // Asks for one more message; without this the java.net.http WebSocket delivers nothing
            // after the current one.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // An error also ends the wait on closed, with -1 in place of a status code.
            closed.complete(-1);
        }

        public void send(JsonObject message) throws Exception {
            ws.sendText(message.encode(), true).get(10, TimeUnit.SECONDS);
        }

        /** The next message of this event, skipping the others. */
        public JsonObject next(String event) throws Exception {
            // Each poll waits up to 10 seconds; messages of other events are discarded for good,
            // so a later next cannot find them.
            for (JsonObject message; (message = received.poll(10, TimeUnit.SECONDS)) != null; ) {
                if (event.equals(message.getString("event"))) {
                    return message;
                }
            }
            throw new AssertionError("no " + event);
        }
    }

    private TestPlatform() {
    }
}
