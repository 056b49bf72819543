/*
 * Pairs a server API token with a list of RoleApi entries for one role upload; both fields start
 * null and keep whatever reference is passed in.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API request for roles.
 */
public class RoleApiRequest {

    private String serverApiToken;
    private List<RoleApi> roles;

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setRoles(List<RoleApi> roles) {
        this.roles = roles;
    }

    public List<RoleApi> getRoles() {
        return roles;
    }
}
