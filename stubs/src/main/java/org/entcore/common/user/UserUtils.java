// Stand-in for org.entcore.common.user.UserUtils, which no registry serves: reads the signed
// oneSessionId cookie and asks the session stand-in (standin.PlatformStandIn) for that session.
package org.entcore.common.user;

import fr.wseduc.webutils.request.CookieHelper;

import java.util.ArrayList;
import java.util.List;

import org.vertx.java.core.Handler;
import org.vertx.java.core.eventbus.EventBus;
import org.vertx.java.core.eventbus.Message;
import org.vertx.java.core.http.HttpServerRequest;
import org.vertx.java.core.json.JsonArray;
import org.vertx.java.core.json.JsonObject;

public class UserUtils {
    /**
     * Session look-ups go to this address with only a sessionId, unlike the platform's UserUtils,
     * which asks the wse.session address and adds a find action to the message.
     */
    public static final String SESSION_ADDRESS = "inca.session";

    public static void getUserInfos(EventBus eb, HttpServerRequest request, final Handler<UserInfos> handler) {
        String sessionId = CookieHelper.getInstance().getSigned("oneSessionId", request);
        if (sessionId == null) {
            handler.handle(null);
            return;
        }
        getSession(eb, sessionId, new Handler<JsonObject>() {
            @Override
            public void handle(JsonObject session) {
                if (session == null) {
                    handler.handle(null);
                    return;
                }
                List<String> groupsIds = new ArrayList<>();
                for (Object groupId : session.getArray("groupsIds", new JsonArray())) {
                    groupsIds.add(groupId.toString());
                }
                handler.handle(new UserInfos(session.getString("userId"), session.getString("username"), groupsIds));
            }
        });
    }

    public static void getSession(EventBus eb, String sessionId, final Handler<JsonObject> handler) {
        eb.send(SESSION_ADDRESS, new JsonObject().putString("sessionId", sessionId), new Handler<Message<JsonObject>>() {
            @Override
            public void handle(Message<JsonObject> reply) {
                handler.handle("ok".equals(reply.body().getString("status")) ? reply.body().getObject("session") : null);
            }
        });
    }
}
