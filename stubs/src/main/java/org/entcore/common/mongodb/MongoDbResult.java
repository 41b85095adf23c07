// Stand-in for org.entcore.common.mongodb.MongoDbResult, which no registry serves: turns a
// persistor reply into an Either.
package org.entcore.common.mongodb;

import fr.wseduc.webutils.Either;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class MongoDbResult {

    public static Handler<Message<JsonObject>> validResultsHandler(final Handler<Either<String, JsonArray>> handler) {
        return new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> reply) {
                if ("ok".equals(reply.body().getString("status"))) {
                    handler.handle(new Either.Right<String, JsonArray>(reply.body().getArray("results")));
                } else {
                    handler.handle(new Either.Left<String, JsonArray>(reply.body().getString("message", "")));
                }
            }
        };
    }

    public static Handler<Message<JsonObject>> validActionResultHandler(final Handler<Either<String, JsonObject>> handler) {
        return new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> reply) {
                if ("ok".equals(reply.body().getString("status"))) {
                    JsonObject result = reply.body().copy();
                    result.removeField("status");
                    handler.handle(new Either.Right<String, JsonObject>(result));
                } else {
                    handler.handle(new Either.Left<String, JsonObject>(reply.body().getString("message", "")));
                }
            }
        };
    }
}
