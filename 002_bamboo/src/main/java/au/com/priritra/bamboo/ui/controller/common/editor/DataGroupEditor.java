/*
 * Spring property editor that binds the DataGroup whose id was submitted, via dataGroupService,
 * and shows a bound group as its id. The service is fetched by bean name when the editor is
 * constructed.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.model.jcr.DataGroup;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class DataGroupEditor extends PropertyEditorSupport {

    private DataGroupService dataGroupService;

    public DataGroupEditor(WebApplicationContext wac) {
        this.dataGroupService = (DataGroupService) wac.getBean("dataGroupService");
    }
    
    @Override
    public void setAsText(String text) {
        DataGroup dataGroup = null;
        // Null or empty text binds null; any other text is passed unchanged to findById.
        if (null == text || StringUtils.isEmpty(text)) {
            dataGroup = null;
        } else {
            dataGroup = dataGroupService.findById(text);
        }
        setValue(dataGroup);
    }

    @Override
    public String getAsText() {
        DataGroup dataGroup = (DataGroup) getValue();
        // An empty string is returned for no value or a group without an id.
        if (dataGroup == null || dataGroup.getId() == null) {
            return "";
        }
        return dataGroup.getId().toString();
    }
}
