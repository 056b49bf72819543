/*
 * Carries the values a home screen content request binds to: the content record, its category,
 * list search criteria and the source id used by rename and copy. Each accessor just stores or
 * returns its field, with no copying and no checks.
 */
package au.com.priritra.bamboo.ui.controller.admin.homescreencontent;

import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;
import au.com.priritra.bamboo.model.jcr.HomeScreenContent;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;

public class HomeScreenContentForm {

    private HomeScreenContent homeScreenContent;
    /**
     * Read by the controller's validation for the category's data group ids. The edit page sets it
     * from the content's homeScreenCategoryId.
     */
    private HomeScreenCategory homeScreenCategory;
    private SingleDependentFieldSearchCriteria searchCriteria;
    /**
     * Id of the existing item a rename or copy starts from. The controller passes it to the
     * service together with the content, which carries the new values.
     */
    private String fromHomeScreenContentId;
    
    public void setSearchCriteria(SingleDependentFieldSearchCriteria sdsc) {
    	this.searchCriteria = sdsc;
    }
    
    public SingleDependentFieldSearchCriteria getSearchCriteria() {
    	return this.searchCriteria;
    }
    
    public void setHomeScreenContent(HomeScreenContent hsr) {
        this.homeScreenContent = hsr;
    }
    public HomeScreenContent getHomeScreenContent() {
        return this.homeScreenContent;
    }

    public void setFromHomeScreenContentId(String id) {
        this.fromHomeScreenContentId = id;
        
    }    
    public String getFromHomeScreenContentId() {
        return this.fromHomeScreenContentId;
    }

    public void setHomeScreenCategory(HomeScreenCategory hsc) {
        this.homeScreenCategory = hsc;
    }
    public HomeScreenCategory getHomeScreenCategory() {
        return this.homeScreenCategory;
    }
    
}
