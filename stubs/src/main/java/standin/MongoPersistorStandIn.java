// Stand-in for the MongoDB persistor module, which no registry serves, and for a MongoDB server,
// which can't be had here: takes mongodb-helper's messages (insert, find, findone, update, delete)
// on the bus address in its config and does them on an in-memory Fongo database.
package standin;

import com.github.fakemongo.Fongo;
import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.util.JSON;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;
import org.vertx.java.platform.Verticle;

public class MongoPersistorStandIn extends Verticle {
    private final DB db = new Fongo("inca").getDB("inca");

    @Override
    public void start() {
        vertx.eventBus().registerHandler(container.config().getString("address"), new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> message) {
                try {
                    message.reply(execute(message.body()).putString("status", "ok"));
                } catch (RuntimeException e) {
                    message.reply(new JsonObject().putString("status", "error").putString("message", String.valueOf(e.getMessage())));
                }
            }
        });
    }

    private JsonObject execute(JsonObject request) {
        DBCollection collection = db.getCollection(request.getString("collection"));
        switch (request.getString("action")) {
            case "insert":
                DBObject document = parse(request.getObject("document"));
                if (document.get("_id") == null) {
                    document.put("_id", UUID.randomUUID().toString());
                }
                collection.insert(document);
                return new JsonObject().putString("_id", document.get("_id").toString());
            case "find":
                DBCursor cursor = collection.find(parse(request.getObject("matcher")), parse(request.getObject("keys")));
                if (request.getObject("sort") != null) {
                    cursor.sort(parse(request.getObject("sort")));
                }
                if (request.getInteger("skip", -1) > 0) {
                    cursor.skip(request.getInteger("skip"));
                }
                if (request.getInteger("limit", -1) > 0) {
                    cursor.limit(request.getInteger("limit"));
                }
                // All matches come back in one reply, while the persistor module replies in
                // batches (100 by default) with a more-exist status whenever more documents
                // remain.
                JsonArray results = new JsonArray();
                for (DBObject found : cursor) {
                    results.add(toJson(found));
                }
                return new JsonObject().putArray("results", results);
            case "findone":
                DBObject found = collection.findOne(parse(request.getObject("matcher")), parse(request.getObject("keys")));
                return new JsonObject().putValue("result", found == null ? null : toJson(found));
            case "update":
                return new JsonObject().putNumber("number", collection.update(parse(request.getObject("criteria")),
                        parse(request.getObject("objNew")), request.getBoolean("upsert", false), request.getBoolean("multi", false)).getN());
            case "delete":
                return new JsonObject().putNumber("number", collection.remove(parse(request.getObject("matcher"))).getN());
            default:
                throw new IllegalArgumentException("unknown action " + request.getString("action"));
        }
    }

    /** {"$date": n} becomes a date. */
    private static DBObject parse(JsonObject json) {
        return json == null ? new BasicDBObject() : (DBObject) JSON.parse(json.encode());
    }

    /** A date goes back out as {"$date": millis}. */
    @SuppressWarnings("unchecked")
    private static Object toJson(Object value) {
        if (value instanceof Date) {
            return new JsonObject().putNumber("$date", ((Date) value).getTime());
        } else if (value instanceof Map) {
            JsonObject json = new JsonObject();
            for (Map.Entry<String, Object> field : ((Map<String, Object>) value).entrySet()) {
                json.putValue(field.getKey(), toJson(field.getValue()));
            }
            return json;
        } else if (value instanceof List) {
            JsonArray json = new JsonArray();
            for (Object element : (List<Object>) value) {
                json.add(toJson(element));
            }
            return json;
        }
        return value;
    }
}
