package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Audits;
import au.com.priritra.bamboo.model.api.pub.ApiAudit;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

/**
 * Audit trail logic.
 */
public interface AuditService {

	/**
	 * Saves the audit trails to a node generated with the name 'newNode'
	 */
	ApiAudit save(String newNode, List<AuditTrail> auditTrails);

	/**
	 * Finds {@link AuditTrail} by ID
	 */
	AuditTrail findById(String id);

	/**
	 * Finds {@link AuditTrail} using search criteria
	 */
	Audits findAudits(SearchCriteria searchCriteria);

}
