/*
 * Holds the values bound from an admin request about a home screen category: the category record,
 * search criteria and a separate source id string. It only stores and returns them, with no checks
 * or defaults.
 */
package au.com.priritra.bamboo.ui.controller.admin.homescreencategory;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class HomeScreenCategoryForm {

    private HomeScreenCategory homeScreenCategory;    
    private SingleDependentFieldSearchCriteria searchCriteria;
    /**
     * A plain id string, independent of the id inside homeScreenCategory; the setter stores
     * whatever it receives, null included.
     */
    private String fromHomeScreenCategoryId;

    public HomeScreenCategory getHomeScreenCategory() {
        return homeScreenCategory;
    }
    
    public void setHomeScreenCategory(HomeScreenCategory homeScreenCategory) {
        this.homeScreenCategory = homeScreenCategory;
    }
    public SingleDependentFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }
    
    public void setSearchCriteria(SingleDependentFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }
    public void setFromHomeScreenCategoryId(String id) {
        this.fromHomeScreenCategoryId = id;
        
    }    
    public String getFromHomeScreenCategoryId() {
        return this.fromHomeScreenCategoryId;
    }    
    
    

}
