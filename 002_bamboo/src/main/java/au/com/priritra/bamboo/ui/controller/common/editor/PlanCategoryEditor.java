/*
 * Looks up a PlanCategory by the id in form text and stores it as the editor value; getAsText
 * turns the stored PlanCategory back into its id, or "" when there is no category or no id, so an
 * empty field round-trips to null.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.PlanCategoryService;
import au.com.priritra.bamboo.model.jcr.PlanCategory;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class PlanCategoryEditor extends PropertyEditorSupport {

    private PlanCategoryService planCategoryService;

    public PlanCategoryEditor(WebApplicationContext wac) {
        // The context must define a bean named "planCategoryService" of this type before the
        // editor is created, or the lookup or cast throws here.
        this.planCategoryService = (PlanCategoryService) wac.getBean("planCategoryService");
    }

    @Override
    public void setAsText(String text) {
        PlanCategory planCategory = null;
        // Empty text means no category, and findById is not called.
        if (StringUtils.isEmpty(text)) {
            planCategory = null;
        } else {
            planCategory = planCategoryService.findById(text);
        }
        setValue(planCategory);
    }

    public String getAsText() {
        PlanCategory planCategory = (PlanCategory) getValue();
        if (planCategory != null && planCategory.getId() != null) {
            return planCategory.getId().toString();
        } else {
            return "";
        }
    }
}
