/*
 * Provides a base class for websocket endpoints whose path matches a regular expression.
 * registerSocket accepts a socket only if its path matches and it carries a Cookie header. It then
 * resolves the session from the oneSessionId cookie, registers an event bus handler that forwards
 * text to the socket, and records the socket id in a per-path shared map. Broadcasting sends a
 * message on the event bus to every id in that map, and each incoming frame is parsed as JSON and
 * offered to every registered Message. The shared maps live in a Hazelcast map when the server
 * runs clustered and in local Vert.x shared data otherwise.
 */
package com.bradanix.inca.controllers;

import com.hazelcast.core.IMap;

import fr.wseduc.webutils.Server;

import io.netty.handler.codec.http.Cookie;
import io.netty.handler.codec.http.CookieDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.entcore.common.user.UserUtils;
import org.vertx.java.core.Handler;
import org.vertx.java.core.Vertx;
import org.vertx.java.core.buffer.Buffer;
import org.vertx.java.core.http.HttpServer;
import org.vertx.java.core.http.ServerWebSocket;
import org.vertx.java.core.impl.VertxInternal;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.core.shareddata.ConcurrentSharedMap;
import org.vertx.java.core.spi.cluster.ClusterManager;

public abstract class WebsocketController {
    /**
     * A regular expression that the whole websocket path must match; subclasses supply it through
     * the constructor.
     */
    protected String path;

    private Vertx vertx;
    /**
     * Handlers tried in registration order for every incoming frame; registerMessage appends to
     * this list.
     */
    private ArrayList<Message> messageList;
    /**
     * Cluster-wide map from socket path to a map of socket id to JSON text. It is null when not
     * clustered, which switches every shared-map method to local shared data.
     */
    private final IMap<String, HashMap<String, String>> clusteredMap;

    public WebsocketController(Vertx vertx, String path) {
        this.path = path;
        this.vertx = vertx;
        this.messageList = new ArrayList<>();
        ConcurrentSharedMap<Object, Object> server = vertx.sharedData().getMap("server");

        // The cluster flag is read from the server shared map, and a missing value counts as not
        // clustered.
        Boolean cluster = (Boolean)server.get("cluster");
        if (Boolean.TRUE.equals(cluster)) {
            ClusterManager cm = ((VertxInternal) vertx).clusterManager();
            // Gets the map named incaMap from the cluster manager and casts it to Hazelcast's
            // IMap, whose per-key lock and unlock are used below.
            this.clusteredMap = (IMap<String, HashMap<String, String>>) cm.<String, HashMap<String, String>>getSyncMap("incaMap");
        } else {
            this.clusteredMap = null;
        }
    }


    protected Map<String, String> getSharedMap(String path) {
        if (clusteredMap != null) {
            Map<String, String> map = clusteredMap.get(path);
            // An absent path yields a new empty map, so callers can iterate the result without a
            // null check.
            return map == null? new HashMap<String, String>() : map;
        } else {
            return vertx.sharedData().getMap(path);
        }
    }

    protected void updateSharedMap(String path, String key, String data) {
        if (clusteredMap != null) {
            // The inner map for the path is read, changed and written back as a whole. Locking the
            // path key keeps concurrent updates to the same path from overwriting each other, and
            // the unlock in finally runs even if the put throws.
            clusteredMap.lock(path);
            try {
                HashMap<String, String> map = clusteredMap.get(path);
                if (map == null) {
                    map = new HashMap<>();
                }

                map.put(key, data);
                clusteredMap.put(path, map);
            } finally {
                clusteredMap.unlock(path);
            }
        } else {
            vertx.sharedData().getMap(path).put(key, data);
        }
    }

    protected void removeFromSharedMap(String path, String key) {
        if (clusteredMap != null) {
            clusteredMap.lock(path);
            try {
                HashMap<String, String> map = clusteredMap.get(path);
                if (map == null) {
                    // A missing entry is replaced by an empty map, so removing a key from an
                    // unknown path stores an empty map under that path.
                    map = new HashMap<>();
                }

                map.remove(key);
                clusteredMap.put(path, map);
            } finally {
                clusteredMap.unlock(path);
            }
        } else {
            vertx.sharedData().getMap(path).remove(key);
        }
    }

    protected String getWsId(ServerWebSocket ws) {
        // Appends the character '0' to the textHandlerID. The result is both this socket's key in
        // the shared map and the event bus address of its forwarding handler.
        return ws.textHandlerID()+'0';
    }

    protected JsonObject getSharedJson(ServerWebSocket ws) {
        Object sharedJson = getSharedMap(ws.path()).get(getWsId(ws));
        // Missing state reads as an empty object, so callers always get a JsonObject.
        return new JsonObject(sharedJson == null ? "{}" : sharedJson.toString());
    }

    protected void updateSharedJson(ServerWebSocket ws, JsonObject json) {
        // The JSON is stored as encoded text because the shared maps hold strings.
        updateSharedMap(ws.path(), getWsId(ws), json.encode());
    }

    protected void broadcast(JsonObject data, String path) {
        // Sends to every socket id registered under the path, the sender's own included. Each id
        // is an event bus address whose handler writes the text to its socket.
        for(Object id : getSharedMap(path).keySet()){
            Server.getEventBus(vertx).send(id.toString(), data.toString());
        }
    }

    /**
     * Works like the path overload, using the socket's own path.
     */
    protected void broadcast(JsonObject data, ServerWebSocket ws) {
        for(Object id : getSharedMap(ws.path()).keySet()){
            Server.getEventBus(vertx).send(id.toString(), data.toString());
        }
    }

    /**
     * Handles one named event: match calls the subclass's action only when a frame's event field
     * equals the name given to the constructor.
     */
    public abstract class Message {
        protected String event;

        public Message(String event) {
            this.event = event;
        }

        protected abstract void action(ServerWebSocket ws, JsonObject msg);
        protected void match(JsonObject msg, ServerWebSocket ws) {
            // A frame without an event field is compared as the empty string.
            if (msg.getString("event", "").equals(this.event)) {
                this.action(ws, msg);
            }
        }

        /**
         * These forwarders give subclasses access to the outer controller's shared state and
         * broadcasting.
         */
        protected JsonObject getSharedJson(ServerWebSocket ws) {
            return WebsocketController.this.getSharedJson(ws);
        }

        protected void broadcast(JsonObject data, String path) {
            WebsocketController.this.broadcast(data, path);
        }

        protected void broadcast(JsonObject data, ServerWebSocket ws) {
            WebsocketController.this.broadcast(data, ws);
        }
    }

    public void registerMessage(Message m) {
        this.messageList.add(m);
    }

    protected abstract void onConnect(ServerWebSocket ws, JsonObject infos);
    protected abstract void onClose(ServerWebSocket ws);

    public HttpServer registerSocket(HttpServer server) {
        server.websocketHandler(new Handler<ServerWebSocket>() {
            @Override
            public void handle(final ServerWebSocket ws) {
                // matches() requires the whole path to fit the pattern. The pattern is compiled
                // again for each connection.
                Matcher match = Pattern.compile(WebsocketController.this.path).matcher(ws.path());

                if (match.matches() && ws.headers().get("Cookie") != null) {
                    String sessionId = "";

                    Set<Cookie> cookies = CookieDecoder.decode(ws.headers().get("Cookie"));
                    for (Cookie c : cookies) {
                        // Only oneSessionId values containing a colon are used. The session id is
                        // the text before the last colon, so abc:def:1 gives abc:def.
                        if (c.getName().equals("oneSessionId") && c.getValue().contains(":")) {
                            int idx = c.getValue().lastIndexOf(":");

                            if (idx > c.getValue().length() - 1)
                                continue;

                            sessionId = c.getValue().substring(0, idx);
                        }
                    }

                    // The socket is paused while the session lookup is pending, so incoming frames
                    // are not handled before the session is known.
                    ws.pause();

                    UserUtils.getSession(
                        Server.getEventBus(WebsocketController.this.vertx),
                        sessionId,
                        new Handler<JsonObject>() {
                            @Override
                            public void handle(JsonObject infos) {
                                ws.resume();
                                // A null result means no session was found for the id, and the
                                // socket is closed.
                                if (infos == null) {
                                    ws.close();
                                    return;
                                }

                                final Handler<org.vertx.java.core.eventbus.Message<String>> wsHandler = new Handler<org.vertx.java.core.eventbus.Message<String>>() {
                                    @Override
                                    public void handle(org.vertx.java.core.eventbus.Message<String> msg) {
                                        ws.writeTextFrame(msg.body());
                                    }
                                };
                                // The handler is registered before the id is added to the shared
                                // map, so a broadcast that finds the id has a handler to deliver
                                // to.
                                Server.getEventBus(WebsocketController.this.vertx).registerHandler(WebsocketController.this.getWsId(ws), wsHandler);
                                updateSharedMap(ws.path(), getWsId(ws), "{}");

                                // onConnect runs after registration, so a subclass can broadcast
                                // to the new socket from it.
                                onConnect(ws, infos);
                                ws.closeHandler(new Handler<Void>() {
                                    @Override
                                    public void handle(Void event) {
                                        // onClose runs before the id leaves the shared map, so a
                                        // subclass can still read this socket's shared JSON there.
                                        WebsocketController.this.onClose(ws);
                                        removeFromSharedMap(ws.path(), WebsocketController.this.getWsId(ws));
                                        Server.getEventBus(WebsocketController.this.vertx).unregisterHandler(WebsocketController.this.getWsId(ws), wsHandler);
                                    }
                                });

                                ws.dataHandler(new Handler<Buffer>() {
                                    @Override
                                    public void handle(Buffer data) {
                                        // Each frame is decoded as UTF-8 and must parse as a JSON
                                        // object. Every registered Message sees the frame and acts
                                        // only if its event matches, so several messages may
                                        // handle one frame.
                                        JsonObject dataObj = new JsonObject(data.toString("UTF-8"));
                                        for (Message m : WebsocketController.this.messageList) {
                                            m.match(dataObj, ws);
                                        }
                                    }
                                });
                            }
                        });
                } else {
                    // Sockets whose path does not match, or that have no Cookie header, are
                    // refused during the handshake.
                    ws.reject();
                }
            }
        });

        // The same server is returned so the call can be chained.
        return server;
    }
}
