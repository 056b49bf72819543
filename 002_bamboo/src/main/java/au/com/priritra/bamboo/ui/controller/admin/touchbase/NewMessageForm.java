package au.com.priritra.bamboo.ui.controller.admin.touchbase;

import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.searchcriteria.FilterFieldsSearchCriteria;

import java.util.List;

/**
 * Command Object for new touch base message.
 *
 */
public class NewMessageForm {

    /**
     * This starts as the empty TouchBase from the controller's setupForm, so binding can fill
     * nested touchBase properties.
     */
    private TouchBase touchBase;

    //list of possible responses
    private List<String> touchBaseResponses;

    //audience
    private FilterFieldsSearchCriteria searchCriteria;

/**
 * default const.
 */
    public NewMessageForm() {

    }

    /**
     * @param touchBase touch base object
     */
    public void setTouchBase(final TouchBase touchBase) {
        this.touchBase = touchBase;
    }

    /**
     * @return touch base
     */
    public TouchBase getTouchBase() {
        return touchBase;
    }

    /**
     * @param touchBaseResponses set up of touch base responses
     */
    public void setTouchBaseResponses(final List<String> touchBaseResponses) {
        // This may be null or empty when no responses are posted. Validation then skips the
        // duplicate check.
        this.touchBaseResponses = touchBaseResponses;
    }

    /**
     * @return touch base responses
     */
    public List<String> getTouchBaseResponses() {
        return touchBaseResponses;
    }


    /**
     * @param searchCriteria search criteria with audience to send to
     */
    public void setSearchCriteria(final FilterFieldsSearchCriteria searchCriteria) {
        // This is the audience passed to sendMessage when the message is sent.
        this.searchCriteria = searchCriteria;
    }

    /**
     * @return search criteria
     */
    public FilterFieldsSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

}
