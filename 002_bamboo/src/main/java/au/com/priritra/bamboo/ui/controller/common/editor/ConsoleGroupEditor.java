/*
 * Spring property editor for a single console group: a submitted id is resolved through
 * consoleGroupService, which is fetched from the web context by bean name, and the bound object is
 * rendered back as its id.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.ConsoleGroupService;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class ConsoleGroupEditor extends PropertyEditorSupport {

    private ConsoleGroupService consoleGroupService;

    public ConsoleGroupEditor(WebApplicationContext wac) {
        this.consoleGroupService = (ConsoleGroupService) wac.getBean("consoleGroupService");
    }
    
    @Override
    public void setAsText(String text) {
        ConsoleGroup consoleGroup= null;
        // Null or empty text binds null without a lookup, which lets a form clear the selection.
        if (null == text || StringUtils.isEmpty(text)) {
            consoleGroup = null;
        } else {
            consoleGroup = consoleGroupService.findById(text);
        }
        setValue(consoleGroup);
    }

    @Override
    public String getAsText() {
        ConsoleGroup consoleGroup = (ConsoleGroup) getValue();
        // Returns an empty string if nothing is bound or the group has no id yet, so redisplaying
        // an empty choice round-trips to null.
        if (consoleGroup == null || consoleGroup.getId() == null) {
            return "";
        }
        return consoleGroup.getId().toString();
    }
}
