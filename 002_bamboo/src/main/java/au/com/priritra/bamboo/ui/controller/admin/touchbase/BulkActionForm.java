package au.com.priritra.bamboo.ui.controller.admin.touchbase;

import java.util.ArrayList;
import java.util.List;

/**
 * Bulk action on touch base responses. value carries the SMS text or the new status, depending
 * on the action.
 */
public class BulkActionForm {

    /**
     * Starts empty, so nothing chosen reads as an empty list.
     */
    private List<String> bulkActionList = new ArrayList<String>();

    private String action;

    private String value;

    public List<String> getBulkActionList() {
        return bulkActionList;
    }

    public void setBulkActionList(final List<String> bulkActionList) {
        this.bulkActionList = bulkActionList;
    }

    public String getAction() {
        return action;
    }

    public void setAction(final String action) {
        this.action = action;
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }
}
