/*
 * Tests live map editing with real websocket clients, mostly Alice and Bob on one thematic's
 * private map. An edit sent by one client must reach both, the sender included, and then show
 * through the HTTP map or export route. It also checks the user list sent on connect and close,
 * and that a socket without a valid session is refused or closed before any message.
 */
package com.bradanix.inca;

import static com.bradanix.inca.TestPlatform.ALICE;
import static com.bradanix.inca.TestPlatform.BOB;
import static com.bradanix.inca.TestPlatform.message;
import static com.bradanix.inca.TestPlatform.ok;
import static com.bradanix.inca.TestPlatform.thematicAndMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradanix.inca.TestPlatform.Client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.http.WebSocket;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class IncaWebsocketTest {

    @BeforeClass
    public static void start() throws Exception {
        TestPlatform.start();
    }

    private static JsonObject map(String mapId) throws Exception {
        return new JsonObject(ok("GET", "/map/" + mapId, ALICE, null));
    }

    @Test
    public void aNodeCreatedByOneReachesBothAndIsInTheMap() throws Exception {
        String[] ids = thematicAndMap();
        // Each Client constructor returns only after its own userList message, so both users are
        // in the room before Alice sends.
        Client alice = new Client(ALICE, ids[0], ids[1]), bob = new Client(BOB, ids[0], ids[1]);

        alice.send(message("createNode", null, new JsonObject().putString("label", "Danube")));
        JsonObject node = alice.next("createNode").getObject("data");
        // Bob gets the same data Alice gets back, including the new _id and the owner's display
        // name.
        assertEquals(node, bob.next("createNode").getObject("data"));
        assertEquals("Alice", node.getObject("owner").getString("displayName"));

        // The map now holds this node at index 0, with the same _id.
        JsonObject stored = (JsonObject) map(ids[1]).getArray("nodeList").get(0);
        assertEquals(node.getString("_id"), stored.getString("_id"));
        assertEquals("Danube", stored.getString("label"));
    }

    @Test
    public void aLinkIsUpdatedAndRemoved() throws Exception {
        String[] ids = thematicAndMap();
        Client alice = new Client(ALICE, ids[0], ids[1]), bob = new Client(BOB, ids[0], ids[1]);
        alice.send(message("createLink", null, new JsonObject().putString("label", "flows into")));
        // The id is read from Bob's copy, showing that the other client receives the stored id
        // too.
        String linkId = bob.next("createLink").getObject("data").getString("_id");

        bob.send(message("updateLink", linkId, new JsonObject().putString("label", "joins")));
        JsonObject updated = alice.next("updateLink");
        // Update and remove messages carry the child's id at the top level, not inside data.
        assertEquals(linkId, updated.getString("id"));
        assertEquals("joins", updated.getObject("data").getString("label"));
        assertEquals("joins", ((JsonObject) map(ids[1]).getArray("linkList").get(0)).getString("label"));

        bob.send(message("removeLink", linkId, null));
        assertEquals(linkId, alice.next("removeLink").getString("id"));
        // The server broadcasts only after a successful write, so once an echo arrives the map
        // read next already shows the removal.
        bob.next("removeLink");
        assertEquals(0, map(ids[1]).getArray("linkList").size());
    }

    @Test
    public void aHistoryEntryIsCreatedAndRemoved() throws Exception {
        String[] ids = thematicAndMap();
        Client alice = new Client(ALICE, ids[0], ids[1]), bob = new Client(BOB, ids[0], ids[1]);
        alice.send(message("createHistoryEntry", null, new JsonObject().putString("action", "added Danube")));
        String entryId = bob.next("createHistoryEntry").getObject("data").getString("_id");
        // The export line ends with the author's display name and the action, as in ;Alice;added
        // Danube.
        assertTrue(ok("GET", "/map/" + ids[1] + "/export", ALICE, null).contains(";Alice;added Danube"));

        alice.send(message("removeHistoryEntry", entryId, null));
        assertEquals(entryId, bob.next("removeHistoryEntry").getString("id"));
        alice.next("removeHistoryEntry");
        assertEquals(0, map(ids[1]).getArray("historyList").size());
    }

    @Test
    public void theUserListFollowsWhoIsConnected() throws Exception {
        String[] ids = thematicAndMap();
        Client alice = new Client(ALICE, ids[0], ids[1]);
        Client bob = new Client(BOB, ids[0], ids[1]);
        JsonArray both = new JsonArray()
                .add(new JsonObject().putString("userId", "alice").putString("username", "Alice"))
                .add(new JsonObject().putString("userId", "bob").putString("username", "Bob"));
        // Alice's own first list was consumed in her constructor, so this is the one sent when Bob
        // joined, listing Alice then Bob.
        assertEquals(both, alice.next("userList").getArray("data"));

        // Waiting for the close frame to be sent lets the server's onClose run, whose broadcast
        // leaves only Alice.
        bob.ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
        assertEquals(new JsonArray().add(both.get(0)), alice.next("userList").getArray("data"));
    }

    @Test
    public void aSocketWithoutAValidSessionIsRefused() throws Exception {
        String[] ids = thematicAndMap();
        // A raw handshake without a cookie: the first response line must be an HTTP status other
        // than 101, so no upgrade happens.
        try (Socket noCookie = new Socket("localhost", TestPlatform.incaConfig().getInteger("wsPort"))) {
            noCookie.setSoTimeout(10000);
            noCookie.getOutputStream().write(("GET " + Client.uri(ids[0], ids[1]).getPath() + " HTTP/1.1\r\nHost: localhost\r\n"
                    + "Upgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Version: 13\r\n"
                    + "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes("UTF-8"));
            String status = new BufferedReader(new InputStreamReader(noCookie.getInputStream(), "UTF-8")).readLine();
            assertTrue(status, status.startsWith("HTTP/1.1 ") && !status.contains(" 101 "));
        }

        Client noSession = new Client();
        // With a cookie naming a session that does not exist the handshake may complete, but the
        // server must close the socket before sending anything.
        Client.builder("oneSessionId=no-such-session:x").buildAsync(Client.uri(ids[0], ids[1]), noSession).get(10, TimeUnit.SECONDS);
        noSession.closed.get(10, TimeUnit.SECONDS);
        // closed also completes on an error, with -1, so either kind of ending passes; only a
        // received message fails.
        assertTrue(noSession.received.isEmpty());
    }
}
