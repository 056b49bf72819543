/*
 * Declares storage, copy, rename and lookup of procedures, admin and public listings, lookups by
 * plan id, data group ids and external id, and bulk save and delete of inbound ProcedureApi items.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Procedures;
import au.com.priritra.bamboo.model.api.inbound.ProcedureApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiProcedures;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface ProcedureService {
	void save(Procedure procedure);
	void delete(Procedure procedure);
	void copy(String newName, Procedure procedure);
	/**
	 * Takes newName, as do MessageTemplateService and PlanService, not oldName.
	 */
	void rename(String newName, Procedure procedure);
	Procedure findById(String nodeId);
	List<Procedure> findAll();
	Procedures findProcedures(SearchCriteria criteria);
	Procedures findProcedureListWithAction(SearchCriteria criteria);
	ApiProcedures findProcedures();
	boolean hasWeakReferences(String id);
	List<Procedure> findProceduresByPlanId(String planId);
	/**
	 * Takes one String named searchValue for the data group ids, not a list.
	 */
	List<Procedure> findByDataGroupIds(String searchValue);

	void deleteByExternalId(List<ProcedureApiRequest.ProcedureApi> procedures);

	void save(List<ProcedureApiRequest.ProcedureApi> procedures);

	Procedure findByExternalId(String externalId);
}
