/*
 * Pairs a server API token with a list of RoleResponsibilityApi entries for one upload; both
 * fields start null, and setRoleResponsibilities stores the passed list itself, so later changes
 * to that list show through the getter.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * InboundAPI object for RoleResponsibilities.
 */
public class RoleResponsibilityApiRequest {

    private String serverApiToken;
    private List<RoleResponsibilityApi> roleResponsibilities;

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setRoleResponsibilities(List<RoleResponsibilityApi> roleResponsibilities) {
        this.roleResponsibilities = roleResponsibilities;
    }

    public List<RoleResponsibilityApi> getRoleResponsibilities() {
        return roleResponsibilities;
    }
}
