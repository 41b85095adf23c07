/*
 * Serves live editing of one map over websockets on paths of the form /inca/ws/X/Y. Each of eight
 * edit events is registered as a MapMessage, which writes through the map service and, on success,
 * rebroadcasts the sender's message to the socket's room. Connecting and closing add or remove the
 * user in the thematic's user list, then broadcast the new list to that path. The user's id and
 * name are stored as the socket's shared JSON on connect and read back for each edit and on close.
 */
package com.bradanix.inca.controllers;

import com.bradanix.inca.Inca;
import com.bradanix.inca.services.MapService;
import com.bradanix.inca.services.ThematicService;
import com.bradanix.inca.services.impl.MapServiceMongoImpl;
import com.bradanix.inca.services.impl.ThematicServiceMongoImpl;

import fr.wseduc.webutils.Either;

import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.http.ServerWebSocket;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Live edits of a map. A socket opens at /inca/ws/THEMATIC_ID/MAP_ID; that path is the room that
 * broadcast reaches.
 */
public class IncaWebsocketController extends WebsocketController {
    private final MapService mapService;
    private final ThematicService thematicService;

    public IncaWebsocketController(Vertx vertx) {
        super(vertx, "/inca/ws/[^/]+/[^/]+");
        this.mapService = new MapServiceMongoImpl(Inca.mongoCollections.inca_maps.name());
        this.thematicService = new ThematicServiceMongoImpl(Inca.mongoCollections.inca_thematics.name());

        for (String event : new String[]{"createNode", "updateNode", "removeNode", "createLink", "updateLink",
                "removeLink", "createHistoryEntry", "removeHistoryEntry"}) {
            registerMessage(new MapMessage(event));
        }
    }

    /**
     * Splitting /inca/ws/T/M on "/" gives ["", "inca", "ws", "T", "M"], so index 3 is the thematic
     * id and index 4 the map id; the constructor's pattern requires both segments.
     */
    private static String thematicId(ServerWebSocket ws) {
        return ws.path().split("/")[3];
    }

    private static String mapId(ServerWebSocket ws) {
        return ws.path().split("/")[4];
    }

    /** Applies a map edit, then broadcasts the message to the room; a failure goes to the sender alone. */
    private class MapMessage extends Message {
        public MapMessage(String event) {
            super(event);
        }

        @Override
        protected void action(final ServerWebSocket ws, final JsonObject msg) {
            // id is read only by update and remove events and data only by create and update
            // events, so either may be absent from a message.
            final String id = msg.getString("id");
            final JsonObject data = msg.getObject("data");
            JsonObject user = getSharedJson(ws);
            Handler<Either<String, JsonObject>> handler = new Handler<Either<String, JsonObject>>() {
                @Override
                public void handle(Either<String, JsonObject> result) {
                    if (result.isLeft()) {
                        ws.writeTextFrame(new JsonObject().putString("event", "error")
                                .putString("message", result.left().getValue()).encode());
                        return;
                    }
                    // data was read out of msg, so the stored _id put here travels in the
                    // broadcast copy of msg; createNode with {label: Danube} goes out with {label:
                    // Danube, _id: the new id}.
                    if (event.startsWith("create")) {
                        data.putString("_id", result.right().getValue().getString("_id"));
                    }
                    broadcast(msg, ws);
                }
            };

            // Only the eight names registered in the constructor create a MapMessage, so every
            // event reaching here has a case; updates take only the child's id, not the map id.
            switch (event) {
                case "createNode": mapService.createNode(mapId(ws), data, user, handler); break;
                case "updateNode": mapService.updateNode(id, data, handler); break;
                case "removeNode": mapService.removeNode(mapId(ws), id, handler); break;
                case "createLink": mapService.createLink(mapId(ws), data, user, handler); break;
                case "updateLink": mapService.updateLink(id, data, handler); break;
                case "removeLink": mapService.removeLink(mapId(ws), id, handler); break;
                case "createHistoryEntry": mapService.createHistoryEntry(mapId(ws), data, user, handler); break;
                case "removeHistoryEntry": mapService.removeHistoryEntry(mapId(ws), id, handler); break;
            }
        }
    }

    @Override
    protected void onConnect(final ServerWebSocket ws, JsonObject infos) {
        // The id and name kept here are what later edits pass as the author and what onClose uses
        // to find whom to remove.
        updateSharedJson(ws, new JsonObject().putString("id", infos.getString("userId")).putString("name", infos.getString("username")));
        thematicService.upsertUser(thematicId(ws),
                new JsonObject().putString("userId", infos.getString("userId")).putString("username", infos.getString("username")),
                userListBroadcast(ws));
    }

    @Override
    protected void onClose(ServerWebSocket ws) {
        // Relies on the shared JSON written in onConnect still being present for this socket.
        thematicService.removeUser(thematicId(ws), getSharedJson(ws).getString("id"), userListBroadcast(ws));
    }

    /** Once the user list has changed, sends it to the room. */
    private Handler<Either<String, JsonObject>> userListBroadcast(ServerWebSocket ws) {
        // Path and thematic id are captured now, before the asynchronous reply, so the list still
        // goes to this room when called from onClose, after the socket is gone.
        final String path = ws.path(), thematicId = thematicId(ws);
        return new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> changed) {
                // The change result is not checked: the list is re-read and broadcast either way,
                // and a failed read sends nothing.
                thematicService.getUserlist(thematicId, new Handler<Either<String, JsonArray>>() {
                    @Override
                    public void handle(Either<String, JsonArray> userList) {
                        if (userList.isRight()) {
                            broadcast(new JsonObject().putString("event", "userList").putArray("data", userList.right().getValue()), path);
                        }
                    }
                });
            }
        };
    }
}
