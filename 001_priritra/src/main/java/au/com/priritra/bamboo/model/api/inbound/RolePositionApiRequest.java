/*
 * Pairs a server API token with a list of RolePositionApi links for one upload; both fields start
 * null, and the list reference is stored and returned as is, without copying.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API request object to hold RolePositions.
 */
public class RolePositionApiRequest {

    private String serverApiToken;
    private List<RolePositionApi> rolePositions;

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setRolePositions(List<RolePositionApi> rolePositions) {
        this.rolePositions = rolePositions;
    }

    public List<RolePositionApi> getRolePositions() {
        return rolePositions;
    }
}
