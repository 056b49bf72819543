/*
 * Holds what ProcedureController binds from a request: the procedure being created, edited or
 * deleted, the search criteria used for listing, and the source id used by copy and rename.
 */
package au.com.priritra.bamboo.ui.controller.admin.procedure;

import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

public class ProcedureForm {
    private Procedure procedure;
    private SingleFieldSearchCriteria searchCriteria;
    /**
     * Id of the existing procedure to copy or rename, while the name to validate sits in
     * procedure.
     */
    private String fromProcedureId;

    public Procedure getProcedure() {
        return procedure;
    }

    public void setProcedure(Procedure procedure) {
        this.procedure = procedure;
    }

    public SingleFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(SingleFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void setFromProcedureId(String fromProcedureId) {
        this.fromProcedureId = fromProcedureId;

    }

    public String getFromProcedureId() {
        return fromProcedureId;
    }

}
