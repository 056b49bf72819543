/*
 * Maps a title id in form text to the Title the title service finds, and a held Title back to its
 * id text, with "" standing for no title.
 */
package au.com.priritra.bamboo.ui.controller.common.editor;

import au.com.priritra.bamboo.business.TitleService;
import au.com.priritra.bamboo.model.jcr.Title;

import java.beans.PropertyEditorSupport;

import org.apache.commons.lang.StringUtils;
import org.springframework.web.context.WebApplicationContext;

public class TitleEditor extends PropertyEditorSupport {

    private TitleService titleService;

    public TitleEditor(WebApplicationContext wac) {
        // Throws if "titleService" is absent or not a TitleService.
        this.titleService = (TitleService) wac.getBean("titleService");
    }

    @Override
    public void setAsText(String text) {
        Title title = null;
        // Null or "" stores null without calling the service; " " is still looked up.
        if (StringUtils.isEmpty(text)) {
            title = null;
        } else {
            title = titleService.findById(text);
        }
        setValue(title);
    }

    public String getAsText() {
        Title title = (Title) getValue();
        // Returns "" for a Title without an id, which round-trips to null.
        if (title != null && title.getId() != null) {
            return title.getId().toString();
        } else {
            return "";
        }
    }
}
