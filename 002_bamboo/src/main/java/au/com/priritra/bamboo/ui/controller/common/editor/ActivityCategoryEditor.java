/*
 * Spring property editor that turns a submitted activity category id into the ActivityCategory
 * returned by activityCategoryService, and turns a bound category back into its id for form
 * display. The service is fetched by bean name in the constructor, so the web context must define
 * activityCategoryService.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ActivityCategoryService;
import au.com.priritra.bamboo.model.jcr.ActivityCategory;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class ActivityCategoryEditor extends PropertyEditorSupport {

    private ActivityCategoryService activityCategoryService;


    public ActivityCategoryEditor(WebApplicationContext wac) {
        this.activityCategoryService = (ActivityCategoryService) wac.getBean("activityCategoryService");
    }
    
    @Override
    public void setAsText(String text) {
        ActivityCategory activityCategory = null;
        // Null or empty text binds null without touching the service; otherwise whatever findById
        // returns, possibly null, is bound.
        if (null == text || StringUtils.isEmpty(text)) {
            activityCategory = null;
        } else {
            activityCategory = activityCategoryService.findById(text);
        }
        setValue(activityCategory);
    }

    @Override
    public String getAsText() {
        ActivityCategory activityCategory = (ActivityCategory) getValue();
        // An empty string is shown when nothing is bound or the category has no id, which
        // setAsText turns back into null.
        if (activityCategory == null || activityCategory.getId() == null) {
            return "";
        }
        return activityCategory.getId().toString();
    }
}
