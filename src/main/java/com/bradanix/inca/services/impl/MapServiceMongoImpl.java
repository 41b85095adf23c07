package com.bradanix.inca.services.impl;

import com.bradanix.inca.Inca;
import com.bradanix.inca.services.MapService;

import fr.wseduc.webutils.Either;

import org.entcore.common.mongodb.MongoDbResult;
import org.entcore.common.service.impl.MongoDbCrudService;
import org.entcore.common.user.UserInfos;
import org.vertx.java.core.Handler;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class MapServiceMongoImpl extends MongoDbCrudService implements MapService {

    public MapServiceMongoImpl(String collection) {
        super(collection);
    }

    /**
     * Mutates data in place and returns it. A missing id or name is stored as an empty string.
     * created and modified get the same timestamp, wrapped in $date so MongoDB stores a date.
     */
    private static JsonObject injectCreationFields(JsonObject user, JsonObject data) {
        JsonObject now = new JsonObject().putNumber("$date", System.currentTimeMillis());
        return data
                .putObject("owner", new JsonObject()
                        .putString("userId", user.getString("id", ""))
                        .putString("displayName", user.getString("name", "")))
                .putObject("created", now)
                .putObject("modified", now);
    }

    /** Create a new map
     * @param user the creator user
     * @param handler
     */
    @Override
    public void createMap(UserInfos user, Handler<Either<String, JsonObject>> handler)
    {
        // A new map starts with three empty id lists. The child create and remove methods add and
        // pull ids in them, and getMap, deleteMap and getHistory read them back.
        super.create(new JsonObject()
                .putArray("nodeList", new JsonArray())
                .putArray("linkList", new JsonArray())
                .putArray("historyList", new JsonArray()), user, handler);
    }

    /** Get a map and all its children
     * @param id map id
     * @param handler
     */
    @Override
    public void getMap(String id, final Handler<Either<String, JsonObject>> handler)
    {
        // Retrieve map
        super.retrieve(id, new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> event) {
                // A failed or missing map read is passed on as is, and no child lookup runs.
                if (event.isLeft()) {
                    handler.handle(event);
                    return;
                }
                // Get map child ids
                JsonObject result = event.right().getValue();
                // A missing list defaults to empty. Because $in with an empty array matches
                // nothing, a map without children gets empty lists back rather than an error.
                final JsonArray nodes = result.getArray("nodeList", new JsonArray());
                final JsonArray links = result.getArray("linkList", new JsonArray());
                final JsonArray entries = result.getArray("historyList", new JsonArray());

                // Prepare matchers
                JsonObject nodesMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", nodes));
                final JsonObject linksMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", links));
                final JsonObject entriesMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", entries));
                // Newest history entries come first.
                final JsonObject sorter = new JsonObject().putNumber("created", -1);

                // Retrieve nodes
                mongo.find(Inca.mongoCollections.inca_nodes.name(), nodesMatcher, MongoDbResult.validResultsHandler(
                        new Handler<Either<String, JsonArray>>() {
                            // The three finds run one after another, each inside the previous
                            // callback. A failed find is not reported; it only shows up as an
                            // empty list in the result.
                            @Override
                            public void handle(final Either<String, JsonArray> nodeResults) {
                                // Retrieve links
                                mongo.find(Inca.mongoCollections.inca_links.name(), linksMatcher,
                                        MongoDbResult.validResultsHandler(new Handler<Either<String, JsonArray>>() {
                                            @Override
                                            public void handle(final Either<String, JsonArray> linkResults) {
                                                // Retrieve entries
                                                mongo.find(Inca.mongoCollections.inca_history.name(), entriesMatcher, sorter, null,
                                                        MongoDbResult.validResultsHandler(new Handler<Either<String, JsonArray>>() {
                                                            @Override
                                                            public void handle(Either<String, JsonArray> entriesResults) {
                                                                // Send results
                                                                JsonObject mapResult = new JsonObject()
                                                                        .putArray("nodeList", nodeResults.isLeft() ? new JsonArray() : nodeResults.right().getValue())
                                                                        .putArray("linkList", linkResults.isLeft() ? new JsonArray() : linkResults.right().getValue())
                                                                        .putArray("historyList", entriesResults.isLeft() ? new JsonArray() : entriesResults.right().getValue());
                                                                // Once the map itself was found, the result is
                                                                // always Right.
                                                                handler.handle(new Either.Right<>(mapResult));
                                                            }
                                                        }));
                                            }
                                        }));
                            }
                        }));
            }
        });
    }

    /** Delete a map and all its children
     * @param id The id of the map to delete
     * @param handler
     */
    @Override
    public void deleteMap(final String id, final Handler<Either<String, JsonObject>> handler) {
        // Retrieve map
        super.retrieve(id, new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> event) {
                // If the map cannot be read, nothing is deleted.
                if (event.isLeft()) {
                    handler.handle(event);
                    return;
                }
                // Get map children ids
                JsonObject result = event.right().getValue();
                // An empty or missing list gives $in with an empty array, which deletes nothing
                // rather than the whole collection.
                JsonArray nodes = result.getArray("nodeList", new JsonArray());
                JsonArray links = result.getArray("linkList", new JsonArray());
                JsonArray entries = result.getArray("historyList", new JsonArray());

                // Prepare matchers
                JsonObject nodesMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", nodes));
                final JsonObject linksMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", links));
                final JsonObject entriesMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", entries));

                // delete nodes
                mongo.delete(Inca.mongoCollections.inca_nodes.name(), nodesMatcher,
                        MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
                            @Override
                            public void handle(final Either<String, JsonObject> nodesEvent) {
                                // Child deletions run in sequence. nodesEvent, linksEvent and
                                // entriesEvent are never checked, so the map document is deleted
                                // even when a child deletion fails.
                                mongo.delete(Inca.mongoCollections.inca_links.name(), linksMatcher,
                                        MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
                                            @Override
                                            public void handle(final Either<String, JsonObject> linksEvent) {
                                                mongo.delete(Inca.mongoCollections.inca_history.name(), entriesMatcher,
                                                        MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
                                                            // The handler receives only the result of deleting
                                                            // the map document.
                                                            @Override
                                                            public void handle(final Either<String, JsonObject> entriesEvent) {
                                                                // delete the map
                                                                MapServiceMongoImpl.this.delete(id, handler);
                                                            }
                                                        }));
                                            }
                                        }));
                            }
                        }));

            }
        });
    }


    /** Create a new node in a map
     * @param id Id of the parent map
     * @param nodeData Data of the node to create
     * @param user Creator user data
     * @param handler
     */
    @Override
    public void createNode(final String id, JsonObject nodeData, JsonObject user, final Handler<Either<String, JsonObject>> handler)
    {
        mongo.insert(Inca.mongoCollections.inca_nodes.name(), injectCreationFields(user, nodeData), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                // If the insert fails, the map's nodeList is left unchanged.
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                String nodeId = result.right().getValue().getString("_id");
                // $addToSet keeps nodeList free of duplicates. This update has no callback, so the
                // handler runs without waiting for it and its outcome is not reported. If no map
                // has this id, the node still exists but is listed in no map.
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$addToSet", new JsonObject().putString("nodeList", nodeId)));
                handler.handle(result);
            }
        }));
    }

    /** Update a node in a map
     * @param id Id of the node to update
     * @param nodeData Data of the node to update
     * @param handler
     */
    @Override
    public void updateNode(String id, JsonObject nodeData, final Handler<Either<String, JsonObject>> handler)
    {
        JsonObject now = new JsonObject().putNumber("$date", System.currentTimeMillis());
        // id here is the node id, not a map id. nodeData, with modified added to it in place, is
        // the whole update document. It must hold plain fields only, because MongoDB rejects
        // mixing them with $ operators. The stored node is then replaced, so fields that nodeData
        // lacks, such as owner and created, are not kept.
        mongo.update(Inca.mongoCollections.inca_nodes.name(), new JsonObject().putString("_id", id), nodeData.putObject("modified", now), MongoDbResult.validActionResultHandler(handler));
    }

    /** Delete a node from a map
     * @param id Id of the parent map
     * @param nodeId Id of the node to delete
     * @param handler
     */
    @Override
    public void removeNode(final String id, final String nodeId, final Handler<Either<String, JsonObject>> handler)
    {
        // The node document is deleted first. Its id is pulled from the map's nodeList only when
        // that delete succeeds.
        mongo.delete(Inca.mongoCollections.inca_nodes.name(), new JsonObject().putString("_id", nodeId), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                // $pull removes every occurrence of nodeId. As in createNode, this update is not
                // awaited before the handler runs.
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$pull", new JsonObject().putString("nodeList", nodeId)));
                handler.handle(result);
            }
        }));
    }

    /** Create a new link in a map
     * @param id Id of the parent map
     * @param linkData Data of the link to create
     * @param user Creator user data
     * @param handler
     */
    @Override
    public void createLink(final String id, JsonObject linkData, JsonObject user, final Handler<Either<String, JsonObject>> handler)
    {
        // Same order as createNode: insert the link first, then add its id to the map's linkList
        // without waiting for that update.
        mongo.insert(Inca.mongoCollections.inca_links.name(), injectCreationFields(user, linkData), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                String linkId = result.right().getValue().getString("_id");
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$addToSet", new JsonObject().putString("linkList", linkId)));
                handler.handle(result);
            }
        }));
    }

    /** Update a link in a map
     * @param id Id of the link to update
     * @param linkData Data of the link to update
     * @param handler
     */
    @Override
    public void updateLink(String id, JsonObject linkData, Handler<Either<String, JsonObject>> handler)
    {
        JsonObject now = new JsonObject().putNumber("$date", System.currentTimeMillis());
        // As in updateNode, id is the link id, and linkData replaces the stored link together with
        // the added modified field.
        mongo.update(Inca.mongoCollections.inca_links.name(), new JsonObject().putString("_id", id), linkData.putObject("modified", now), MongoDbResult.validActionResultHandler(handler));
    }

    /** Delete a link from a map
     * @param id Id of the parent map
     * @param linkId Id of the link to delete
     * @param handler
     */
    @Override
    public void removeLink(final String id, final String linkId, final Handler<Either<String, JsonObject>> handler)
    {
        // Same order as removeNode: delete the link first, then pull its id from linkList without
        // waiting.
        mongo.delete(Inca.mongoCollections.inca_links.name(), new JsonObject().putString("_id", linkId), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$pull", new JsonObject().putString("linkList", linkId)));
                handler.handle(result);
            }
        }));
    }

    /** Create an history entry (action) for a map
     * @param id Id of the parent map
     * @param entryData Data of the entry to create
     * @param user Creator user data
     * @param handler
     */
    @Override
    public void createHistoryEntry(final String id, JsonObject entryData, JsonObject user, final Handler<Either<String, JsonObject>> handler)
    {
        // Same order as createNode: insert the entry first, then add its id to historyList without
        // waiting.
        mongo.insert(Inca.mongoCollections.inca_history.name(), injectCreationFields(user, entryData), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                String entryId = result.right().getValue().getString("_id");
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$addToSet", new JsonObject().putString("historyList", entryId)));
                handler.handle(result);
            }
        }));
    }

    /** Delete an history entry (action) for a map
     * @param id Id of the parent map
     * @param entryId Id of the entry to delete
     * @param handler
     */
    @Override
    public void removeHistoryEntry(final String id, final String entryId, final Handler<Either<String, JsonObject>> handler)
    {
        // Same order as removeNode: delete the entry first, then pull its id from historyList
        // without waiting.
        mongo.delete(Inca.mongoCollections.inca_history.name(), new JsonObject().putString("_id", entryId), MongoDbResult.validActionResultHandler(new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> result) {
                if (result.isLeft()) {
                    handler.handle(result);
                    return;
                }
                mongo.update(collection, new JsonObject().putString("_id", id),
                        new JsonObject().putObject("$pull", new JsonObject().putString("historyList", entryId)));
                handler.handle(result);
            }
        }));
    }

    /** Get a map history (list of actions)
     * @param id Id of the parent map
     * @param handler
     */
    @Override
    public void getHistory(String id, final Handler<Either<String, JsonArray>> handler)
    {
        // Retrieve map
        super.retrieve(id, new Handler<Either<String, JsonObject>>() {
            @Override
            public void handle(Either<String, JsonObject> event) {
                if (event.isLeft()) {
                    // The Left message is rewrapped because this handler expects a JsonArray.
                    handler.handle(new Either.Left<String, JsonArray>(event.left().getValue()));
                    return;
                }

                // Get history child ids and prepare matchers
                JsonObject entriesMatcher = new JsonObject().putObject("_id", new JsonObject().putArray("$in", event.right().getValue().getArray("historyList", new JsonArray())));
                // Newest first, the same order getMap uses for historyList.
                JsonObject sorter = new JsonObject().putNumber("created", -1);
                // Retrieve entries
                mongo.find(Inca.mongoCollections.inca_history.name(), entriesMatcher, sorter, null,
                        MongoDbResult.validResultsHandler(handler));
            }
        });
    }
}
