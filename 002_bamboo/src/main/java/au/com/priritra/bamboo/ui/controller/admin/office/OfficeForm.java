/*
 * Carries the bound Office, the search criteria used for listing, and the source office id used
 * for renames; OfficeController.setupForm fills office and searchCriteria with empty objects
 * before binding.
 */
package au.com.priritra.bamboo.ui.controller.admin.office;

import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class OfficeForm {

    private Office office;

    private SingleFieldSearchCriteria searchCriteria;

    /**
     * Id of the office being renamed; the rename handler loads the stored office by this id, while
     * office carries the submitted values.
     */
    private String fromOfficeId;

    public Office getOffice() {
        return this.office;
    }

    public void setOffice(Office office) {
        this.office = office;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return this.searchCriteria;
    }

    public void setFromOfficeId(String fromOfficeId) {
        this.fromOfficeId = fromOfficeId;
    }

    public String getFromOfficeId() {
        return this.fromOfficeId;
    }
}
