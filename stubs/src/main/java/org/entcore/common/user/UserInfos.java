// Stand-in for org.entcore.common.user.UserInfos, which no registry serves: the user of a session.
package org.entcore.common.user;

import java.util.List;

public class UserInfos {
    private final String userId;
    private final String username;
    private final List<String> groupsIds;

    public UserInfos(String userId, String username, List<String> groupsIds) {
        this.userId = userId;
        this.username = username;
        this.groupsIds = groupsIds;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public List<String> getGroupsIds() {
        return groupsIds;
    }
}
