/*
 * Spring property editor that converts a home screen category id into the HomeScreenCategory
 * returned by homeScreenCategoryService and converts a bound category back into its id. The
 * service is taken from the web context by bean name in the constructor, so that bean must exist
 * before the editor is registered.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.HomeScreenCategoryService;
import au.com.priritra.bamboo.model.jcr.HomeScreenCategory;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class HomeScreenCategoryEditor extends PropertyEditorSupport {

    private HomeScreenCategoryService homeScreenCategoryService;


    public HomeScreenCategoryEditor(WebApplicationContext wac) {
        this.homeScreenCategoryService = (HomeScreenCategoryService) wac.getBean("homeScreenCategoryService");
    }
    
    @Override
    public void setAsText(String text) {
        HomeScreenCategory homeScreenCategory = null;
        // Null or empty input binds null without calling the service; other text is used as the id
        // for findById.
        if (null == text || StringUtils.isEmpty(text)) {
            homeScreenCategory = null;
        } else {
          homeScreenCategory = homeScreenCategoryService.findById(text);
        }
        setValue(homeScreenCategory);
    }

    @Override
    public String getAsText() {
        HomeScreenCategory homeScreenCategory = (HomeScreenCategory) getValue();
        // An empty string is rendered when nothing is bound or the category lacks an id, and
        // setAsText maps that back to null.
        if (homeScreenCategory == null || homeScreenCategory.getId() == null) {
            return "";
        }
        return homeScreenCategory.getId().toString();
    }
}
