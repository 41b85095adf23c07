// Stand-in for org.entcore.common.service.impl.MongoDbCrudService, which no registry serves: the
// create, read, update and delete of one collection's documents through mongodb-helper.
package org.entcore.common.service.impl;

import com.mongodb.DBObject;
import com.mongodb.QueryBuilder;

import fr.wseduc.mongodb.MongoDb;
import fr.wseduc.mongodb.MongoQueryBuilder;
import fr.wseduc.webutils.Either;

import java.util.ArrayList;
import java.util.List;

import org.entcore.common.mongodb.MongoDbResult;
import org.entcore.common.user.UserInfos;
import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.json.JsonObject;

public class MongoDbCrudService {
    protected final MongoDb mongo = MongoDb.getInstance();
    protected final String collection;

    public MongoDbCrudService(String collection) {
        this.collection = collection;
    }

    public void create(JsonObject data, UserInfos user, Handler<Either<String, JsonObject>> handler) {
        JsonObject now = new JsonObject().putNumber("$date", System.currentTimeMillis());
        data.putObject("owner", new JsonObject()
                        .putString("userId", user.getUserId())
                        .putString("displayName", user.getUsername()))
                .putObject("created", now)
                .putObject("modified", now);
        mongo.insert(collection, data, MongoDbResult.validActionResultHandler(handler));
    }

    public void retrieve(String id, Handler<Either<String, JsonObject>> handler) {
        mongo.findOne(collection, new JsonObject().putString("_id", id), documentHandler(handler));
    }

    /** The document, if the user owns it or a shared entry names the user or one of the user's groups. */
    public void retrieve(String id, UserInfos user, Handler<Either<String, JsonObject>> handler) {
        List<DBObject> sharedTo = new ArrayList<>();
        sharedTo.add(QueryBuilder.start("userId").is(user.getUserId()).get());
        for (String groupId : user.getGroupsIds()) {
            sharedTo.add(QueryBuilder.start("groupId").is(groupId).get());
        }
        QueryBuilder query = QueryBuilder.start("_id").is(id).or(
                QueryBuilder.start("owner.userId").is(user.getUserId()).get(),
                QueryBuilder.start("shared").elemMatch(new QueryBuilder().or(sharedTo.toArray(new DBObject[sharedTo.size()])).get()).get());
        mongo.findOne(collection, MongoQueryBuilder.build(query), documentHandler(handler));
    }

    public void update(String id, JsonObject data, Handler<Either<String, JsonObject>> handler) {
        data.putObject("modified", new JsonObject().putNumber("$date", System.currentTimeMillis()));
        mongo.update(collection, new JsonObject().putString("_id", id), new JsonObject().putObject("$set", data),
                MongoDbResult.validActionResultHandler(handler));
    }

    public void delete(String id, Handler<Either<String, JsonObject>> handler) {
        mongo.delete(collection, new JsonObject().putString("_id", id), MongoDbResult.validActionResultHandler(handler));
    }

    private static Handler<Message<JsonObject>> documentHandler(final Handler<Either<String, JsonObject>> handler) {
        return new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> reply) {
                JsonObject result = reply.body().getObject("result");
                if ("ok".equals(reply.body().getString("status")) && result != null) {
                    handler.handle(new Either.Right<String, JsonObject>(result));
                } else {
                    handler.handle(new Either.Left<String, JsonObject>(reply.body().getString("message", "not found")));
                }
            }
        };
    }
}
