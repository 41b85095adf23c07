// Stand-in for the ENT platform that loads the module, with its sessions and its timeline, which
// are not rebuilt here. It fills the shared map "server", answers session look-ups from the
// sessions of its config (there is no sign-in: it logs a ready oneSessionId cookie for each), logs
// what is sent to the timeline, deploys the persistor stand-in, then Inca with the "inca" config.
package standin;

import com.bradanix.inca.Inca;

import fr.wseduc.webutils.security.HmacSha1;

import org.entcore.common.mongodb.MongoDbControllerHelper;
import org.entcore.common.user.UserUtils;
import org.vertx.java.core.AsyncResult;
import org.vertx.java.core.AsyncResultHandler;
import org.vertx.java.core.Future;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.logging.Logger;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.platform.Verticle;

public class PlatformStandIn extends Verticle {

    @Override
    public void start(final Future<Void> startedResult) {
        final Logger log = container.logger();
        final JsonObject config = container.config();
        final JsonObject inca = config.getObject("inca");
        final JsonObject sessions = config.getObject("sessions");

        ConcurrentSharedMap<Object, Object> server = vertx.sharedData().getMap("server");
        server.put("signKey", config.getString("signKey"));
        server.put("cluster", false);

        for (String sessionId : sessions.getFieldNames()) {
            try {
                String signature = HmacSha1.sign("null" + "oneSessionId" + "/" + sessionId, config.getString("signKey"));
                log.info(sessions.getObject(sessionId).getString("username") + ": Cookie: oneSessionId=" + sessionId + ":" + signature);
            } catch (Exception e) {
                log.error("cannot sign session " + sessionId, e);
            }
        }

        vertx.eventBus().registerHandler(UserUtils.SESSION_ADDRESS, new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                JsonObject session = sessions.getObject(message.body().getString("sessionId", ""));
                message.reply(session == null ? new JsonObject().putString("status", "error")
                        : new JsonObject().putString("status", "ok").putObject("session", session));
            }
        });
        vertx.eventBus().registerHandler(MongoDbControllerHelper.TIMELINE_ADDRESS, new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                // Notifications are only logged, never stored or answered, unlike the platform's
                // timeline, which keeps them so they can be shown to the users they name.
                log.info("timeline: " + message.body().encode());
            }
        });

        JsonObject persistorConfig = new JsonObject().putString("address", inca.getString("mongo-address"));
        container.deployVerticle(MongoPersistorStandIn.class.getName(), persistorConfig, new AsyncResultHandler<String>() {
            @Override
            public void handle(AsyncResult<String> persistor) {
                if (persistor.failed()) {
                    startedResult.setFailure(persistor.cause());
                    return;
                }
                container.deployVerticle(Inca.class.getName(), inca, new AsyncResultHandler<String>() {
                    @Override
                    public void handle(AsyncResult<String> module) {
                        if (module.failed()) {
                            startedResult.setFailure(module.cause());
                        } else {
                            startedResult.setResult(null);
                        }
                    }
                });
            }
        });
    }
}
