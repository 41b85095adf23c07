/*
 * Handles HTTP requests for thematics and ties each thematic to maps kept in a separate maps
 * collection. Most handlers first resolve the current user asynchronously through UserUtils, then
 * call ThematicService or MapService and send the outcome through the default JSON response
 * handlers. Creating a thematic first creates a private map for the creator and writes its id into
 * the body. Publishing or pushing a map creates a map and then records its id on the thematic, and
 * deletion removes the referenced maps before the thematic itself. The sharing endpoints delegate
 * to the inherited Mongo controller helper.
 */
package com.bradanix.inca.controllers;

import com.bradanix.inca.Inca;
import com.bradanix.inca.services.MapService;
import com.bradanix.inca.services.ThematicService;
import com.bradanix.inca.services.impl.MapServiceMongoImpl;
import com.bradanix.inca.services.impl.ThematicServiceMongoImpl;

import fr.wseduc.webutils.Either;
import fr.wseduc.webutils.http.Renders;
import fr.wseduc.webutils.request.RequestUtils;

import java.util.concurrent.atomic.AtomicInteger;

import fr.wseduc.webutils.http.response.DefaultResponseHandler;
import org.entcore.common.mongodb.MongoDbControllerHelper;
import org.entcore.common.user.UserInfos;
import org.entcore.common.user.UserUtils;
import org.vertx.java.core.Handler;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class ThematicController extends MongoDbControllerHelper {
    /**
     * Works on the collection given to the constructor, which is also the collection the inherited
     * share helpers act on.
     */
    private final ThematicService thematicService;
    /**
     * Bound to the inca_maps collection whatever the constructor argument is, so maps are stored
     * apart from thematics.
     */
    private final MapService mapService;

    public ThematicController(String collection) {
        super(collection);
        this.thematicService = new ThematicServiceMongoImpl(collection);
        this.mapService = new MapServiceMongoImpl(Inca.mongoCollections.inca_maps.name());
    }

    public void space(final HttpServerRequest request) {
        // Renders the default view for this controller without model data.
        renderView(request);
    }

    public void getThematic(final HttpServerRequest request) {
        final String id = request.params().get("id");
        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(UserInfos user) {
                // A missing user, a null id or a blank id each give a 400 Bad Request without
                // reaching the service.
                if (user != null && id != null && !id.trim().isEmpty()) {
                    ThematicController.this.thematicService.getThematic(id, user, DefaultResponseHandler.defaultResponseHandler(request));
                } else {
                    Renders.badRequest(request);
                }
            }
        });
    }

    public void listThematics(final HttpServerRequest request) {
        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(UserInfos user) {
                // The service returns a JSON array here, so the array response handler is used
                // rather than the default one.
                ThematicController.this.thematicService.listThematics(user, DefaultResponseHandler.arrayResponseHandler(request));
            }
        });
    }

    public void createThematic(final HttpServerRequest request) {
        // The steps run in a fixed order: parse the body, look up the user, create a map, and only
        // then write the thematic. This way the thematic written here always carries the id of a
        // map that was created successfully.
        RequestUtils.bodyToJson(request, new Handler<JsonObject>() {
            @Override
            public void handle(final JsonObject body) {
                UserUtils.getUserInfos(ThematicController.this.eb, request, new Handler<UserInfos>() {
                    public void handle(final UserInfos user) {
                        ThematicController.this.mapService.createMap(user, new Handler<Either<String, JsonObject>>() {
                            @Override
                            public void handle(Either<String, JsonObject> mapRes) {
                                // If map creation fails, its error becomes the response and no
                                // thematic is created.
                                if (mapRes.isLeft()) {
                                    DefaultResponseHandler.defaultResponseHandler(request).handle(mapRes);
                                    return;
                                }
                                // privateMapId starts as a one-element array pairing the new map's
                                // _id with the creator's id, for example [{mapId: <new id>,
                                // userId: <creator id>}]. Any value the client sent for this field
                                // is overwritten.
                                body.putArray("privateMapId", new JsonArray().add(
                                        new JsonObject()
                                                .putString("mapId", mapRes.right().getValue().getString("_id"))
                                                .putString("userId", user.getUserId())

                                ));

                                // An empty publicMapId marks that no public map exists yet.
                                // deleteThematic counts a public map only when this id is
                                // non-empty.
                                body.putString("publicMapId", "");

                                ThematicController.this.thematicService.createThematic(user, body, DefaultResponseHandler.defaultResponseHandler(request));
                            }
                        });
                    }
                });
            }
        });
    }

    public void updateThematic(final HttpServerRequest request) {
        RequestUtils.bodyToJson(request, new Handler<JsonObject>() {
            @Override
            public void handle(JsonObject body) {
                // The id from the path and the raw parsed body are handed to the service together.
                final String id = request.params().get("id");

                ThematicController.this.thematicService.updateThematic(id, body, DefaultResponseHandler.defaultResponseHandler(request));
            }
        });
    }

    public void deleteThematic(final HttpServerRequest request) {
        final String id = request.params().get("id");
        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(UserInfos user) {
                // getThematic needs a user, so a request with no session user is refused before
                // any lookup.
                if (user == null) {
                    Renders.badRequest(request);
                    return;
                }

                // The thematic is loaded first to learn which maps it references. A failed lookup
                // ends the request before any map is deleted.
                ThematicController.this.thematicService.getThematic(id, user, new Handler<Either<String, JsonObject>>() {
                    @Override
                    public void handle(Either<String, JsonObject> thematic) {
                        if (thematic.isLeft()) {
                            DefaultResponseHandler.defaultResponseHandler(request).handle(thematic);
                            return;
                        }

                        // Both fields fall back to defaults: an absent publicMapId counts as no
                        // public map, and an absent privateMapId as an empty list.
                        final String publicMapId = thematic.right().getValue().getString("publicMapId", "");
                        final JsonArray privateMapId = thematic.right().getValue().getArray("privateMapId", new JsonArray());

                        // Counts the pending map deletions. For example, two private maps plus a
                        // public map start the counter at 3, and each deletion callback takes one
                        // off.
                        final AtomicInteger mapCount = new AtomicInteger(privateMapId.size() + (publicMapId.isEmpty()? 0 : 1));

                        // No map to delete: remove the thematic right away
                        if (mapCount.get() == 0) {
                            ThematicController.this.thematicService.deleteThematic(id, DefaultResponseHandler.defaultResponseHandler(request));
                            return;
                        }

                        // This one handler is shared by every deleteMap call. A failed map
                        // deletion is only logged, so the thematic is still removed once every
                        // deletion has answered, whether it succeeded or not.
                        Handler<Either<String, JsonObject>> finalHandler = new Handler<Either<String, JsonObject>>() {
                            @Override
                            public void handle(Either<String, JsonObject> event) {
                                if (event.isLeft()) {
                                    log.error("[INCA] !! deleteThematic - map deletion : " + event.left().toString());
                                }

                                // decrementAndGet reaches 0 in exactly one callback, so
                                // deleteThematic and the response happen once.
                                if (mapCount.decrementAndGet() == 0) {
                                    ThematicController.this.thematicService.deleteThematic(id, DefaultResponseHandler.defaultResponseHandler(request));
                                }
                            }
                        };

                        // Each privateMapId entry is an object whose mapId field names the map to
                        // remove.
                        for (Object mapObj : privateMapId) {
                            JsonObject map = (JsonObject)mapObj;
                            ThematicController.this.mapService.deleteMap(map.getString("mapId"), finalHandler);
                        }

                        if (!publicMapId.isEmpty()) {
                            ThematicController.this.mapService.deleteMap(publicMapId, finalHandler);
                        }
                    }
                });
            }
        });
    }

    /*
    *   Create a public map and register it
     */
    public void publishMap(final HttpServerRequest request) {
        // The thematic id comes from the path, and the new map is created for the calling user.
        final String thematicId = request.params().get("id");

        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(final UserInfos user) {
                ThematicController.this.mapService.createMap(user, new Handler<Either<String, JsonObject>>() {
                    @Override
                    public void handle(final Either<String, JsonObject> mapResult) {
                        if (mapResult.isLeft()) {
                            DefaultResponseHandler.defaultResponseHandler(request).handle(mapResult);
                            return;
                        }

                        // The new map's _id is recorded as the thematic's public map. An _id
                        // missing from the result would be stored as an empty string.
                        ThematicController.this.thematicService.setPublicMap(thematicId,
                                mapResult.right().getValue().getString("_id", ""),
                                new Handler<Either<String, JsonObject>>() {
                            @Override
                            public void handle(Either<String, JsonObject> event) {
                                if (event.isLeft()) {
                                    DefaultResponseHandler.defaultResponseHandler(request).handle(event);
                                } else {
                                    // On success the client receives the created map document
                                    // rather than the result of the thematic update, which is why
                                    // mapResult is final and visible to this inner handler.
                                    renderJson(request, mapResult.right().getValue());
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /*
    *   Create a private map and register it
     */
    public void pushPrivateMap(final HttpServerRequest request) {
        final String thematicId = request.params().get("id");

        UserUtils.getUserInfos(eb, request, new Handler<UserInfos>() {
            @Override
            public void handle(final UserInfos user) {
                ThematicController.this.mapService.createMap(user, new Handler<Either<String, JsonObject>>() {
                    @Override
                    public void handle(final Either<String, JsonObject> mapResult) {
                        if (mapResult.isLeft()) {
                            DefaultResponseHandler.defaultResponseHandler(request).handle(mapResult);
                            return;
                        }

                        // Unlike publishMap, the user is passed along with the map id, in line
                        // with the mapId and userId pairs that createThematic stores in
                        // privateMapId.
                        ThematicController.this.thematicService.upsertPrivateMap(thematicId,
                                mapResult.right().getValue().getString("_id", ""),
                                user,
                                new Handler<Either<String, JsonObject>>() {
                            @Override
                            public void handle(Either<String, JsonObject> event) {
                                if (event.isLeft()) {
                                    DefaultResponseHandler.defaultResponseHandler(request).handle(event);
                                } else {
                                    renderJson(request, mapResult.right().getValue());
                                }
                            }
                        });
                    }
                });
            }
        });
    }


    public void listRights(final HttpServerRequest request) {
        // The false flag is passed through to the inherited share helper. All three sharing
        // endpoints pass the same value.
        super.shareJson(request, false);
    }

    public void addRights(final HttpServerRequest request) {
        // notify-share.html is the template name handed to the helper for share submissions.
        super.shareJsonSubmit(request, "notify-share.html", false);
    }

    public void dropRights(final HttpServerRequest request) {
        super.removeShare(request, false);
    }
}
