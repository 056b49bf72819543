/*
 * Pairs a server API token with a list of PlanApi entries for one plan upload; both fields start
 * null and are stored exactly as passed.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API for plan requests.
 */
public class PlanApiRequest {

    private String serverApiToken;
    private List<PlanApi> plans;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public List<PlanApi> getPlans() {
        return plans;
    }

    public void setPlans(List<PlanApi> plans) {
        this.plans = plans;
    }
}
