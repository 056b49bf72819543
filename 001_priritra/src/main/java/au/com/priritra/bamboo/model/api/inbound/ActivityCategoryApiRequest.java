/*
 * Carries a batch of activity categories with a server API token as two plain fields; both stay
 * null until set, and the list is stored and returned by reference.
 */
package au.com.priritra.bamboo.model.api.inbound;

import java.util.List;

/**
 * API for the activity categories.
 */
public class ActivityCategoryApiRequest {

    private String serverApiToken;
    private List<ActivityCategoryApi> activityCategories;

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setActivityCategories(List<ActivityCategoryApi> activityCategories) {
        this.activityCategories = activityCategories;
    }

    public List<ActivityCategoryApi> getActivityCategories() {
        return activityCategories;
    }
}
