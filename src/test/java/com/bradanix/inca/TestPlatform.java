package com.bradanix.inca;

import fr.wseduc.webutils.security.HmacSha1;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.PlatformLocator;
import org.vertx.java.platform.PlatformManager;

/** Deploys the platform stand-in with stubs/conf.json once per JVM, as the README's start does. */
public final class TestPlatform {
    public static final String ALICE = "alice-session", BOB = "bob-session", CAROL = "carol-session";
    private static final HttpClient http = HttpClient.newHttpClient();
    private static JsonObject config;
    private static PlatformManager platform;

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
            deployed.get(30, TimeUnit.SECONDS);
        }
        return platform;
    }

    public static JsonObject incaConfig() {
        return config.getObject("inca");
    }

    /** The signed cookie that the platform stand-in logs for a session. */
    public static String cookie(String sessionId) throws Exception {
        return "oneSessionId=" + sessionId + ":" + HmacSha1.sign("nulloneSessionId/" + sessionId, config.getString("signKey"));
    }

    public static HttpResponse<String> send(String method, String path, String session, String body) throws Exception {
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
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + ": " + response.statusCode() + " " + response.body());
        }
        return response.body();
    }

    private TestPlatform() {
    }
}
