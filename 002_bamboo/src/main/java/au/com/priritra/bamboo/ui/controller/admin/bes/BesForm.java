/*
 * Request-bound holder for BesController: the Bes that create, edit, rename and delete act on, the
 * criteria used by the list endpoint, and a source id.
 */
package au.com.priritra.bamboo.ui.controller.admin.bes;

import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

/**
 * @Title: BesForm.java
 * @Description: Form to hold BES fields
 */
public class BesForm {
    private Bes bes;
    private SingleFieldSearchCriteria searchCriteria;
    /**
     * Read only by rename, which passes it to BesService.rename alongside the bound Bes.
     */
    private String fromBesId;

    public Bes getBes() {
        return bes;
    }

    public void setBes(Bes bes) {
        this.bes = bes;
    }
   
    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }
 
    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setFromBesId(String fromBesId) {
        this.fromBesId = fromBesId;
    }

    public String getFromBesId() {
        return fromBesId;
    }    
}
