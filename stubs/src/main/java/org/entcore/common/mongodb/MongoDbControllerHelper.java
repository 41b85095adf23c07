// Stand-in for org.entcore.common.mongodb.MongoDbControllerHelper, which no registry serves: the
// share routes of a collection's documents. The notice of a new share goes to the timeline
// stand-in (standin.PlatformStandIn), which logs it.
package org.entcore.common.mongodb;

import fr.wseduc.mongodb.MongoDb;
import fr.wseduc.webutils.http.BaseController;
import fr.wseduc.webutils.request.RequestUtils;

import org.entcore.common.user.UserInfos;
import org.entcore.common.user.UserUtils;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class MongoDbControllerHelper extends BaseController {
    public static final String TIMELINE_ADDRESS = "inca.timeline";

    protected final MongoDb mongo = MongoDb.getInstance();
    protected final String collection;

    public MongoDbControllerHelper(String collection) {
        this.collection = collection;
    }

    /** Answers the shared array of the document whose id is the route's :id. */
    protected void shareJson(final HttpServerRequest request, boolean returnGroupsAndUsers) {
        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(UserInfos user) {
                if (user == null) {
                    unauthorized(request);
                    return;
                }
                mongo.findOne(collection, idMatcher(request), new Handler<Message<JsonObject>>() {
                    @Override
                    public void handle(Message<JsonObject> reply) {
                        JsonObject document = reply.body().getObject("result");
                        if (document == null) {
                            notFound(request);
                        } else {
                            renderJson(request, document.getArray("shared", new JsonArray()));
                        }
                    }
                });
            }
        });
    }

    /** Reads {"userId" or "groupId": ID, "actions": [...]}, puts that ID's entry in shared and sends the notice. */
    protected void shareJsonSubmit(final HttpServerRequest request, final String notificationTemplate, boolean bodyIsJson) {
        withShareBody(request, new Handler<JsonObject>() {
            @Override
            public void handle(JsonObject body) {
                final JsonObject entry = shareEntry(body);
                final String recipient = body.getString("userId", body.getString("groupId"));
                for (Object action : body.getArray("actions", new JsonArray())) {
                    entry.putBoolean(action.toString(), true);
                }
                mongo.update(collection, idMatcher(request), pull(body), new Handler<Message<JsonObject>>() {
                    @Override
                    public void handle(Message<JsonObject> pulled) {
                        mongo.update(collection, idMatcher(request),
                                new JsonObject().putObject("$push", new JsonObject().putObject("shared", entry)),
                                new Handler<Message<JsonObject>>() {
                            @Override
                            public void handle(final Message<JsonObject> pushed) {
                                JsonObject params = new JsonObject().putString("resourceId", request.params().get("id"));
                                processTemplate(request, notificationTemplate, params, new Handler<String>() {
                                    @Override
                                    public void handle(String notice) {
                                        eb.publish(TIMELINE_ADDRESS, new JsonObject()
                                                .putString("recipient", recipient).putString("message", notice));
                                        renderJson(request, pushed.body());
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /** Reads {"userId" or "groupId": ID} and takes that ID's entry out of shared. */
    protected void removeShare(final HttpServerRequest request, boolean bodyIsJson) {
        withShareBody(request, new Handler<JsonObject>() {
            @Override
            public void handle(JsonObject body) {
                mongo.update(collection, idMatcher(request), pull(body), new Handler<Message<JsonObject>>() {
                    @Override
                    public void handle(Message<JsonObject> reply) {
                        renderJson(request, reply.body());
                    }
                });
            }
        });
    }

    /**
     * shareJsonSubmit and removeShare both read their body here, so their bodyIsJson argument is
     * ignored and the body is always parsed as JSON, whereas the platform helper reads form fields
     * when that flag is false.
     */
    private void withShareBody(final HttpServerRequest request, final Handler<JsonObject> handler) {
        RequestUtils.bodyToJson(request, new Handler<JsonObject>() {
            @Override
            public void handle(final JsonObject body) {
                UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
                    @Override
                    public void handle(UserInfos user) {
                        if (user == null) {
                            unauthorized(request);
                        } else {
                            handler.handle(body);
                        }
                    }
                });
            }
        });
    }

    private static JsonObject idMatcher(HttpServerRequest request) {
        return new JsonObject().putString("_id", request.params().get("id"));
    }

    private static JsonObject shareEntry(JsonObject body) {
        return body.containsField("userId") ? new JsonObject().putString("userId", body.getString("userId"))
                : new JsonObject().putString("groupId", body.getString("groupId"));
    }

    private static JsonObject pull(JsonObject body) {
        return new JsonObject().putObject("$pull", new JsonObject().putObject("shared", shareEntry(body)));
    }
}
