/*
 * Serves HTTP requests for single maps stored in a MongoDB collection, and hands all reads to a
 * MapService built on the same collection name the controller helper uses. getMap returns one map
 * document as JSON. exportMap fetches the map's history entries, rewrites each entry's Mongo date
 * as locale-formatted text, and renders the entries through a CSV template that is sent back as a
 * file download.
 */
package com.bradanix.inca.controllers;

import com.bradanix.inca.services.MapService;
import com.bradanix.inca.services.impl.MapServiceMongoImpl;

import fr.wseduc.webutils.Either;
import fr.wseduc.webutils.http.Renders;
import fr.wseduc.webutils.http.response.DefaultResponseHandler;

import java.text.DateFormat;
import java.util.Date;

import org.entcore.common.mongodb.MongoDbControllerHelper;
import org.vertx.java.core.Handler;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.http.HttpServerResponse;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class MapController extends MongoDbControllerHelper {
    /**
     * Created in the constructor over the same collection that is passed to the Mongo helper, so
     * the service and the helper both work on one collection.
     */
    private final MapService mapService;

    public MapController(String collection) {
        super(collection);
        this.mapService = new MapServiceMongoImpl(collection);
    }

    public void getMap(final HttpServerRequest request) {
        // The map id comes from the mapid route parameter and is passed on as is, including null
        // when the parameter is absent.
        final String mapId =  request.params().get("mapid");

        this.mapService.getMap(mapId, DefaultResponseHandler.defaultResponseHandler(request));
    }

    public void exportMap(final HttpServerRequest request) {
        final String mapId =  request.params().get("mapid");

        this.mapService.getHistory(mapId, new Handler<Either<String, JsonArray>>() {
            @Override
            public void handle(final Either<String, JsonArray> event) {
                // On failure the error string is rendered through the array response handler, and
                // the template is never processed.
                if (event.isLeft()) {
                    DefaultResponseHandler.arrayResponseHandler(request).handle(event);
                } else {
                    // One formatter serves the whole loop. getDateTimeInstance uses the JVM
                    // default locale and time zone, so the exported text depends on server
                    // settings.
                    DateFormat formatter = DateFormat.getDateTimeInstance();
                    for (Object entryObj : event.right().getValue()) {
                        JsonObject entry = (JsonObject)entryObj;
                        // Each entry's created field holds a Mongo extended JSON date such as
                        // {"$date": <milliseconds>}. The object is replaced in place by formatted
                        // text, so the template sees strings rather than objects.
                        long timestamp = entry.getObject("created").getLong("$date");
                        entry.putString("created", formatter.format(new Date(timestamp)));
                    }

                    // The rewritten array is exposed to the template under the key entries.
                    processTemplate(request, "export/history.csv", new JsonObject().putArray("entries", event.right().getValue()),
                            new Handler<String>() {
                        @Override
                        public void handle(String export) {
                            // A null result is treated as a rendering failure and answered with an
                            // error response instead of an empty file.
                            if (export != null) {
                                HttpServerResponse response = request.response();
                                // These two headers make the response a CSV attachment named
                                // historyExport.csv rather than a page to display.
                                response.putHeader("Content-Type", "application/csv");
                                response.putHeader(
                                        "Content-Disposition",
                                        "attachment; filename=historyExport.csv");
                                response.end(export);
                            } else {
                                Renders.renderError(request);
                            }
                        }
                    });
                }
            }
        });

    }
}
