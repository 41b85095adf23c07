package com.bradanix.inca.services;

import fr.wseduc.webutils.Either;

import org.entcore.common.user.UserInfos;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

/**
 * Every method answers through handler, with a Left message on failure. In the Mongo
 * implementation, a map keeps its nodes, links and history entries in their own collections and
 * holds only their ids in nodeList, linkList and historyList. For most methods id is the parent
 * map id. In updateNode and updateLink it is the id of the node or link itself.
 */
public interface MapService {

    /** Create a new map
     * @param user
     * @param handler
     */
    void createMap(UserInfos user, Handler<Either<String, JsonObject>> handler);

    /** Delete a map
     * @param id
     * @param handler
     */
    public void deleteMap(String id, Handler<Either<String, JsonObject>> handler);

    /** Get a map
     * @param id
     * @param handler
     */
    void getMap(String id, Handler<Either<String, JsonObject>> handler);

    /** Create a new Node in a map
     * @param id
     * @param nodeData
     * @param user
     * @param handler
     */
    void createNode(String id, JsonObject nodeData, JsonObject user, Handler<Either<String, JsonObject>> handler);

    /** Update a node in a map
     * @param id
     * @param nodeData
     * @param handler
     */
    void updateNode(String id, JsonObject nodeData, Handler<Either<String, JsonObject>> handler);

    /** Remove a node from a map
     * @param id
     * @param nodeId
     * @param handler
     */
    void removeNode(String id, String nodeId, Handler<Either<String, JsonObject>> handler);

    /** Create a new link in a map
     * @param id
     * @param linkData
     * @param user
     * @param handler
     */
    void createLink(String id, JsonObject linkData, JsonObject user, Handler<Either<String, JsonObject>> handler);


    /** Update a link in a map
     * @param id
     * @param linkData
     * @param handler
     */
    void updateLink(String id, JsonObject linkData, Handler<Either<String, JsonObject>> handler);

    /** Delete a link from a map
     * @param id
     * @param linkId
     * @param handler
     */
    void removeLink(String id, String linkId, Handler<Either<String, JsonObject>> handler);

    /** Get a map history (list of actions)
     * @param id
     * @param handler
     */
    void getHistory(String id, Handler<Either<String, JsonArray>> handler);

    /** Create an history entry (action) for a map
     * @param id
     * @param entryData
     * @param user
     * @param handler
     */
    void createHistoryEntry(String id, JsonObject entryData, JsonObject user, Handler<Either<String, JsonObject>> handler);


    /** Delete an history entry (action) for a map
     * @param id
     * @param entryId
     * @param handler
     */
    void removeHistoryEntry(String id, String entryId, Handler<Either<String, JsonObject>> handler);
}
