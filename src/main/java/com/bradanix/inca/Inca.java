/*
 * Starts the module: after the base server starts, it binds the shared Mongo helper to the
 * event-bus address from config, builds one controller over the thematics collection and one over
 * the maps collection, and maps each HTTP route to a controller method named by a string. Last it
 * opens a second HTTP server for map sockets on the configured wsPort.
 */
package com.bradanix.inca;

import com.bradanix.inca.controllers.IncaWebsocketController;
import com.bradanix.inca.controllers.MapController;
import com.bradanix.inca.controllers.ThematicController;

import fr.wseduc.mongodb.MongoDb;
import fr.wseduc.webutils.Server;

public class Inca extends Server {
    /**
     * Each constant is used through name(), so renaming one renames the Mongo collection it stands
     * for.
     */
    public enum mongoCollections {
        inca_thematics, inca_maps, inca_nodes, inca_links, inca_history
    }

    @Override
    public void start() {
        super.start();
        MongoDb.getInstance().init(Server.getEventBus(vertx), config.getString("mongo-address"));

        ThematicController thematicController = new ThematicController(mongoCollections.inca_thematics.name());
        MapController mapController = new MapController(mongoCollections.inca_maps.name());
        addController(thematicController);
        addController(mapController);

        // The empty path serves the module root itself.
        thematicController.get("", "space");
        thematicController.get("/thematics", "listThematics");
        thematicController.get("/thematic/:id", "getThematic");
        thematicController.post("/thematic", "createThematic");
        thematicController.put("/thematic/:id", "updateThematic");
        thematicController.delete("/thematic/:id", "deleteThematic");
        thematicController.post("/thematic/:id/publish", "publishMap");
        thematicController.post("/thematic/:id/private", "pushPrivateMap");
        thematicController.get("/share/json/:id", "listRights");
        thematicController.put("/share/json/:id", "addRights");
        thematicController.put("/share/remove/:id", "dropRights");
        mapController.get("/map/:mapid", "getMap");
        mapController.get("/map/:mapid/export", "exportMap");

        new IncaWebsocketController(vertx).registerSocket(vertx.createHttpServer()).listen(config.getInteger("wsPort"));
    }
}
