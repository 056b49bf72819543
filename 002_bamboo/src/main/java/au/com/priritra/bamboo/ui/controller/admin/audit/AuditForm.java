/*
 * Holds the audit search criteria that request parameters bind into, which setupForm fills with a
 * fresh object before each request, plus an audit id kept as plain text.
 */
package au.com.priritra.bamboo.ui.controller.admin.audit;

import au.com.priritra.bamboo.model.searchcriteria.AuditDateFieldSearchCriteria;

public class AuditForm {

    private String auditId;
    
    private AuditDateFieldSearchCriteria searchCriteria;

    public AuditDateFieldSearchCriteria getSearchCriteria() {
        return searchCriteria;
    }

    public void setSearchCriteria(AuditDateFieldSearchCriteria searchCriteria) {
        this.searchCriteria = searchCriteria;
    }

    public void setAuditId(String auditId) {
		this.auditId = auditId;
	}

	public String getAuditId() {
		return auditId;
	}

}
