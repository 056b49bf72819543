/*
 * Resolves a Scenario from its id in form text through the scenario service and renders a held
 * Scenario as its id, using "" for an absent scenario or id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ScenarioService;
import au.com.priritra.bamboo.model.jcr.Scenario;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class ScenarioEditor extends PropertyEditorSupport {

    private ScenarioService scenarioService;

    public ScenarioEditor(WebApplicationContext wac) {
        // Construction fails if the context has no "scenarioService" bean of this type.
        this.scenarioService = (ScenarioService) wac.getBean("scenarioService");
    }

    @Override
    public void setAsText(String text) {
        Scenario scenario = null;
        // Empty input clears the field without a lookup.
        if (StringUtils.isEmpty(text)) {
            scenario = null;
        } else {
            scenario = scenarioService.findById(text);
        }
        setValue(scenario);
    }

    public String getAsText() {
        Scenario scenario = (Scenario) getValue();
        // Uses the stored value, so the id shown matches the last bound Scenario.
        if (scenario != null && scenario.getId() != null) {
            return scenario.getId().toString();
        } else {
            return "";
        }
    }
}
