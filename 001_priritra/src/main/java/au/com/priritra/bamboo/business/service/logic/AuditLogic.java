/*
 * Contract for saving audit trail entries under a parent id, and for loading them by id or search
 * criteria.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface AuditLogic {

    public void save(String parentId, List<AuditTrail> auditTrails);
    public AuditTrail findById(String id);
    public List<AuditTrail> find(SearchCriteria searchCriteria);

}
