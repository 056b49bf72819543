package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.LocateMyTeamProfile;

import java.util.List;

/**
 * Wrapper {@code LocateMyTeamProfiles} is a list of type {@code LocateMyTeamProfile}
 * @see LocateMyTeamProfile
 */
public class LocateMyTeamProfiles {
    /**
     * Null until setItems is called. The given list is stored and returned as is, without copying.
     */
    private List<LocateMyTeamProfile> items;

    public List<LocateMyTeamProfile> getItems() {
        return items;
    }
    public void setItems(final List<LocateMyTeamProfile> items) {
        this.items = items;
    }
}
