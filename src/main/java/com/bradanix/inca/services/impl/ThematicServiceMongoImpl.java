package com.bradanix.inca.services.impl;

import com.mongodb.DBObject;
import com.mongodb.QueryBuilder;
import com.bradanix.inca.services.ThematicService;

import fr.wseduc.mongodb.MongoQueryBuilder;
import fr.wseduc.webutils.Either;

import java.util.ArrayList;
import java.util.List;

import org.entcore.common.mongodb.MongoDbResult;
import org.entcore.common.service.impl.MongoDbCrudService;
import org.entcore.common.user.UserInfos;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class ThematicServiceMongoImpl extends MongoDbCrudService implements ThematicService {

    public ThematicServiceMongoImpl(String collection) {
        super(collection);
    }

    /** List thematics that the user can see
     * @param user
     * @param handler
     */
    @Override
    public void listThematics(UserInfos user, final Handler<Either<String, JsonArray>> handler)
    {
        // The user's own id is always added, so the $or built from groups is never empty even for
        // a user with no groups. MongoDB rejects an empty $or.
        List<DBObject> groups = new ArrayList<>();
        groups.add(QueryBuilder.start("userId").is(user.getUserId()).get());
        for (String gpId : user.getGroupsIds()) {
            groups.add(QueryBuilder.start("groupId").is(gpId).get());
        }

        // A thematic is listed when the user owns it, or when one shared entry names the user or
        // one of the user's groups.
        QueryBuilder query = new QueryBuilder().or(
                QueryBuilder.start("owner.userId").is(user.getUserId()).get(),
                QueryBuilder.start("shared").elemMatch(new QueryBuilder().or(groups.toArray(new DBObject[groups.size()])).get()).get()
        );

        // Fields not listed here are left out. $elemMatch returns at most the first privateMapId
        // entry whose userId is this user, so other users' private maps are not sent.
        JsonObject projection = new JsonObject()
                .putNumber("title", 1)
                .putNumber("icon", 1)
                .putNumber("publicMapId", 1)
                .putNumber("owner", 1)
                .putNumber("created", 1)
                .putNumber("modified", 1)
                .putNumber("userList", 1)
                .putNumber("shared", 1)
                .putObject("privateMapId", new JsonObject().putObject("$elemMatch", new JsonObject().putString("userId", user.getUserId())));

        // Most recently modified thematics come first.
        JsonObject sort = new JsonObject().putNumber("modified", -1);

        mongo.find(collection, MongoQueryBuilder.build(query), sort, projection, MongoDbResult.validResultsHandler(handler));
    }

    /** Get thematic
     * @param id Thematic id to get
     * @param user
     * @param handler
     */
    @Override
    public void getThematic(String id, UserInfos user, Handler<Either<String, JsonObject>> handler)
    {
        // Passes user to the base retrieve. deleteThematic and getUserlist retrieve by id alone.
        super.retrieve(id, user, handler);
    }

    /** Create a new thematic
     * @param user Creator user infos
     * @param data Thematic data to create
     * @param handler
     */
    @Override
    public void createThematic(UserInfos user, JsonObject data, Handler<Either<String, JsonObject>> handler)
    {
        super.create(data, user, handler);
    }

    /** Update thematic
     * @param id Thematic id to update
     * @param data updated data
     * @param handler
     */
    @Override
    public void updateThematic(String id, JsonObject data, Handler<Either<String, JsonObject>> handler)
    {
        super.update(id, data, handler);
    }

    /** Delete a thematic
     * @param id Thematic id to delete
     * @param handler
     */
    @Override
    public void deleteThematic(final String id, final Handler<Either<String, JsonObject>> handler)
    {
        // Check the thematic exists, then delete it
        super.retrieve(id, new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> event) {
                // A failed or missing thematic read is passed on, and nothing is deleted.
                if (event.isLeft()) {
                    handler.handle(event);
                    return;
                }
                ThematicServiceMongoImpl.this.delete(id, handler);
            }
        });
    }

    /** Set a public map to a thematic
     * @param id Thematic id
     * @param mapId New map for this thematic
     * @param handler
     */
    @Override
    public void setPublicMap(String id, String mapId, Handler<Either<String, JsonObject>> handler)
    {
        // $set replaces only publicMapId and leaves the other fields as they are. An unknown id
        // matches no document.
        mongo.update(collection, new JsonObject().putString("_id", id), new JsonObject().putObject("$set", new JsonObject().putString("publicMapId", mapId)), MongoDbResult.validActionResultHandler(handler));
    }

    /** Add a private map for a thematic and a user, unless the user already has one
     * @param id Thematic
     * @param mapId New map id
     * @param user Thematic user
     * @param handler
     */
    @Override
    public void upsertPrivateMap(String id, String mapId, UserInfos user, Handler<Either<String, JsonObject>> handler)
    {
        JsonObject mapObject = new JsonObject().putString("mapId", mapId).putString("userId", user.getUserId());
        // The filter matches only while no privateMapId entry has this userId, and also when the
        // array is absent. Example: with entries for users a and b, a call for a changes nothing,
        // while a call for c pushes a third entry.
        mongo.update(collection,
                new JsonObject().putString("_id", id).putObject("privateMapId.userId", new JsonObject().putArray("$nin", new JsonArray().add(user.getUserId()))),
                new JsonObject().putObject("$push", new JsonObject().putObject("privateMapId", mapObject)),
                MongoDbResult.validActionResultHandler(handler));
    }

    /** Get the user list of a thematic
     * @param id Thematic
     * @param handler
     */
    @Override
    public void getUserlist(String id, final Handler<Either<String, JsonArray>> handler)
    {
        super.retrieve(id, new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()){
                    // The Left message is rewrapped because this handler expects a JsonArray.
                    handler.handle(new Either.Left<String, JsonArray>(result.left().getValue()));
                    return;
                }

                // A thematic without userList gives an empty array.
                handler.handle(new Either.Right<String, JsonArray>(result.right().getValue().getArray("userList", new JsonArray())));
            }
        });
    }

    /** Add a user to the user list of a thematic
     * @param id Thematic
     * @param user user to set to this thematic
     * @param handler
     */
    @Override
    public void upsertUser(String id, JsonObject user, Handler<Either<String, JsonObject>> handler)
    {
        // $addToSet skips only an identical object. The same userId with other fields or another
        // field order is added again.
        mongo.update(collection, new JsonObject().putString("_id", id), new JsonObject().putObject("$addToSet", new JsonObject().putObject("userList", user)), MongoDbResult.validActionResultHandler(handler));
    }

    /** Remove a user from the user list of a thematic
     * @param id Thematic
     * @param userId id user to remove
     * @param handler
     */
    @Override
    public void removeUser(String id, String userId, Handler<Either<String, JsonObject>> handler)
    {
        // $pull removes every entry whose userId matches, whatever its other fields.
        mongo.update(collection, new JsonObject().putString("_id", id), new JsonObject().putObject("$pull", new JsonObject().putObject("userList", new JsonObject().putString("userId", userId))), MongoDbResult.validActionResultHandler(handler));
    }
}
