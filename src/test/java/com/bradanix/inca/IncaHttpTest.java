package com.bradanix.inca;

import static com.bradanix.inca.TestPlatform.ALICE;
import static com.bradanix.inca.TestPlatform.BOB;
import static com.bradanix.inca.TestPlatform.CAROL;
import static com.bradanix.inca.TestPlatform.message;
import static com.bradanix.inca.TestPlatform.ok;
import static com.bradanix.inca.TestPlatform.send;
import static com.bradanix.inca.TestPlatform.thematicAndMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradanix.inca.TestPlatform.Client;

import fr.wseduc.mongodb.MongoDb;

import java.net.http.HttpResponse;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class IncaHttpTest {
    /**
     * Only the share test causes and polls notices; each poll takes the oldest one.
     */
    private static final BlockingQueue<JsonObject> notices = new LinkedBlockingQueue<>();
    private static EventBus eb;

    @BeforeClass
    public static void start() throws Exception {
        eb = TestPlatform.start().vertx().eventBus();
        eb.registerHandler("inca.timeline", new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> notice) {
                notices.add(notice.body());
            }
        });
        // The test's own Mongo helper is bound to the platform's event bus, so the delete test can
        // query a collection directly.
        MongoDb.getInstance().init(eb, TestPlatform.incaConfig().getString("mongo-address"));
    }

    private static JsonObject thematic(String id) throws Exception {
        return new JsonObject(ok("GET", "/thematic/" + id, ALICE, null));
    }

    private static boolean sees(String session, String thematicId) throws Exception {
        // Visibility is checked through the session's /thematics listing: true only if an entry
        // carries this _id.
        for (Object thematic : new JsonArray(ok("GET", "/thematics", session, null))) {
            if (thematicId.equals(((JsonObject) thematic).getString("_id"))) {
                return true;
            }
        }
        return false;
    }

    /** Writes one map child over the socket, as the app does; answers its id. */
    private static String add(String[] thematicAndMap, String event, JsonObject data) throws Exception {
        // Alice's client waits for the echo of her own event, which carries the stored _id, then
        // closes with code 1000, a normal closure.
        Client alice = new Client(ALICE, thematicAndMap[0], thematicAndMap[1]);
        alice.send(message(event, null, data));
        String id = alice.next(event).getObject("data").getString("_id");
        alice.ws.sendClose(1000, "");
        return id;
    }

    @Test
    public void spaceRendersTheAppPage() throws Exception {
        HttpResponse<String> page = send("GET", "", ALICE, null);
        assertEquals(200, page.statusCode());
        assertTrue(page.body().contains("<title>Inca</title>"));
    }

    @Test
    public void createdThematicHoldsItsCreatorsPrivateMap() throws Exception {
        String[] ids = thematicAndMap();
        JsonObject created = thematic(ids[0]);
        assertEquals("Rivers", created.getString("title"));
        assertEquals("alice", created.getObject("owner").getString("userId"));
        // A new thematic has no public map yet, and privateMapId holds one {mapId, userId} entry,
        // the creator's.
        assertEquals("", created.getString("publicMapId"));
        assertEquals(1, created.getArray("privateMapId").size());
        assertEquals("alice", ((JsonObject) created.getArray("privateMapId").get(0)).getString("userId"));
        assertEquals(0, new JsonObject(ok("GET", "/map/" + ids[1], ALICE, null)).getArray("nodeList").size());
    }

    @Test
    public void updateChangesTheThematic() throws Exception {
        String id = thematicAndMap()[0];
        ok("PUT", "/thematic/" + id, ALICE, "{\"title\":\"Rivers of Europe\"}");
        assertEquals("Rivers of Europe", thematic(id).getString("title"));
    }

    @Test
    public void publishSetsThePublicMap() throws Exception {
        String id = thematicAndMap()[0];
        String mapId = new JsonObject(ok("POST", "/thematic/" + id + "/publish", ALICE, null)).getString("_id");
        assertEquals(mapId, thematic(id).getString("publicMapId"));
        ok("GET", "/map/" + mapId, ALICE, null);
    }

    @Test
    public void eachUserHasOnePrivateMap() throws Exception {
        String id = thematicAndMap()[0];
        // A second private-map post by Alice keeps one entry; Bob's post appends a second entry,
        // at index 1, naming his new map.
        ok("POST", "/thematic/" + id + "/private", ALICE, null);
        assertEquals(1, thematic(id).getArray("privateMapId").size());
        String bobsMap = new JsonObject(ok("POST", "/thematic/" + id + "/private", BOB, null)).getString("_id");
        JsonArray privateMaps = thematic(id).getArray("privateMapId");
        assertEquals(2, privateMaps.size());
        assertEquals(new JsonObject().putString("mapId", bobsMap).putString("userId", "bob"), privateMaps.get(1));
    }

    @Test
    public void sharesDecideWhoSeesAThematic() throws Exception {
        String id = thematicAndMap()[0];
        assertTrue(sees(ALICE, id));
        // Before any share only the owner sees the thematic.
        assertTrue(!sees(BOB, id) && !sees(CAROL, id));

        ok("PUT", "/share/json/" + id, ALICE, "{\"userId\":\"bob\",\"actions\":[\"read\"]}");
        assertTrue(sees(BOB, id));
        assertTrue(!sees(CAROL, id));
        // Each share publishes one notice whose recipient is the shared user or group id and whose
        // message names the thematic; poll gives null after 10 seconds, which fails here.
        JsonObject notice = notices.poll(10, TimeUnit.SECONDS);
        assertEquals("bob", notice.getString("recipient"));
        assertTrue(notice.getString("message").contains(id));

        ok("PUT", "/share/json/" + id, ALICE, "{\"groupId\":\"teachers\",\"actions\":[\"read\"]}");
        assertTrue(sees(CAROL, id));
        assertEquals("teachers", notices.poll(10, TimeUnit.SECONDS).getString("recipient"));
        // Entries keep the order they were added in, and each action becomes a true flag: actions
        // [read] gives read: true.
        assertEquals(new JsonArray()
                .add(new JsonObject().putString("userId", "bob").putBoolean("read", true))
                .add(new JsonObject().putString("groupId", "teachers").putBoolean("read", true)),
                new JsonArray(ok("GET", "/share/json/" + id, ALICE, null)));

        // Removing Bob's share drops only his entry; Carol still sees the thematic through the
        // teachers group.
        ok("PUT", "/share/remove/" + id, ALICE, "{\"userId\":\"bob\"}");
        assertTrue(!sees(BOB, id) && sees(CAROL, id));
    }

    @Test
    public void deleteThematicTakesItsMapsAndTheirChildren() throws Exception {
        String[] ids = thematicAndMap();
        String id = ids[0], privateMapId = ids[1];
        // Children go on both maps, a node on the private one and a history entry on the public
        // one, so the delete must clear the children of each.
        String publicMapId = new JsonObject(ok("POST", "/thematic/" + id + "/publish", ALICE, null)).getString("_id");
        String nodeId = add(ids, "createNode", new JsonObject().putString("label", "Danube"));
        add(new String[]{id, publicMapId}, "createHistoryEntry", new JsonObject().putString("action", "added Danube"));

        ok("DELETE", "/thematic/" + id, ALICE, null);
        // A thematic or map that no longer exists is answered with 400.
        assertEquals(400, send("GET", "/thematic/" + id, ALICE, null).statusCode());
        assertEquals(400, send("GET", "/map/" + privateMapId, ALICE, null).statusCode());
        assertEquals(400, send("GET", "/map/" + publicMapId, ALICE, null).statusCode());
        final CompletableFuture<JsonObject> node = new CompletableFuture<>();
        MongoDb.getInstance().findOne(Inca.mongoCollections.inca_nodes.name(), new JsonObject().putString("_id", nodeId),
                new Handler<Message<JsonObject>>() {
                    @Override
                    public void handle(Message<JsonObject> reply) {
                        node.complete(reply.body());
                    }
                });
        // findOne's reply has no result once the node is gone, so a null result shows the child
        // was deleted with its map.
        assertNull(node.get(10, TimeUnit.SECONDS).getObject("result"));
    }

    @Test
    public void badRequestsAreAnswered400() throws Exception {
        String id = thematicAndMap()[0];
        // A request without a cookie, a body that is not JSON and an unknown map id each get 400;
        // the unknown map's body also names an error.
        assertEquals(400, send("GET", "/thematic/" + id, null, null).statusCode());
        assertEquals(400, send("POST", "/thematic", ALICE, "not json").statusCode());
        HttpResponse<String> unknownMap = send("GET", "/map/no-such-map", ALICE, null);
        assertEquals(400, unknownMap.statusCode());
        assertTrue(unknownMap.body().contains("error"));
    }

    @Test
    public void exportPrintsOneLinePerHistoryEntry() throws Exception {
        String[] ids = thematicAndMap();
        String mapId = ids[1];
        add(ids, "createHistoryEntry", new JsonObject().putString("action", "added Danube"));
        add(ids, "createHistoryEntry", new JsonObject().putString("action", "linked Danube & Inn"));
        HttpResponse<String> export = send("GET", "/map/" + mapId + "/export", ALICE, null);
        assertEquals("application/csv", export.headers().firstValue("Content-Type").get());
        String[] lines = export.body().split("\n");
        // The header plus one line per entry gives 3; entries may come in either order, so each
        // line is checked against both texts.
        assertEquals(3, lines.length);
        assertEquals("Date;User;Action", lines[0]);
        assertTrue(lines[1].endsWith(";Alice;added Danube") || lines[1].endsWith(";Alice;linked Danube & Inn"));
        assertTrue(lines[2].endsWith(";Alice;added Danube") || lines[2].endsWith(";Alice;linked Danube & Inn"));
        // The two lines differ, and the first data line starts with its date field rather than an
        // empty one.
        assertTrue(!lines[1].equals(lines[2]) && !lines[1].startsWith(";"));
    }
}
