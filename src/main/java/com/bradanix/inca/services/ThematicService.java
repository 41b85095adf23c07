package com.bradanix.inca.services;

import fr.wseduc.webutils.Either;

import org.entcore.common.user.UserInfos;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Every method answers through handler, with a Left message on failure. In the Mongo
 * implementation, a thematic document holds publicMapId, a privateMapId array of mapId and userId
 * pairs with at most one entry per user, a userList array and a shared array of userId or groupId
 * entries. listThematics reads the shared array to decide visibility.
 */
public interface ThematicService {

    /** List all thematics
     * @param user
     * @param handler
     */
    void listThematics(UserInfos user, Handler<Either<String, JsonArray>> handler);


    /** Get a thematic
     * @param id
     * @param user
     * @param handler
     */
    void getThematic(String id, UserInfos user, Handler<Either<String, JsonObject>> handler);


    /** Create a new thematic
     * @param user
     * @param data
     * @param handler
     */
    void createThematic(UserInfos user, JsonObject data, Handler<Either<String, JsonObject>> handler);

    /** Update a thematic
     * @param id
     * @param data
     * @param handler
     */
    void updateThematic(String id, JsonObject data, Handler<Either<String, JsonObject>> handler);

    /** Delete a thematic
     * @param id
     * @param handler
     */
    void deleteThematic(String id, Handler<Either<String, JsonObject>> handler);

    /** Set public map for a thematic
     * @param id
     * @param mapId
     * @param handler
     */
    void setPublicMap(String id, String mapId, Handler<Either<String, JsonObject>> handler);

    /** Add a private user map for a thematic, unless the user already has one
     * @param id
     * @param mapId
     * @param user
     * @param handler
     */
    void upsertPrivateMap(String id, String mapId, UserInfos user, Handler<Either<String, JsonObject>> handler);


    /** Get the user list of a thematic
     * @param id
     * @param handler
     */
    void getUserlist(String id, Handler<Either<String, JsonArray>> handler);

    /** Add an user to the user list of a thematic
     * @param id
     * @param user
     * @param handler
     */
    void upsertUser(String id, JsonObject user, Handler<Either<String, JsonObject>> handler);

    /** Remove an user from the user list of a thematic
     * @param id
     * @param userId
     * @param handler
     */
    void removeUser(String id, String userId, Handler<Either<String, JsonObject>> handler);
}
