package au.com.priritra.bamboo.ui.controller.admin.locatemypeople;

import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;

/**
 * Backs the locate my people page and its APIs. The data groups bind through
 * searchCriteria.dataGroups; longitude and latitude are used by the reverse geocode API only.
 */
public class LocateMyPeopleForm {

    private DataGroupAndFieldSearchCriteria searchCriteria;

    private String longitude;

    private String latitude;

    public DataGroupAndFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(DataGroupAndFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }
}
