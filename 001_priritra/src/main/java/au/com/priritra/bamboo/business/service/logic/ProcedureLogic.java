/*
 * Declares the procedure service: save, delete, copy and rename, lookups by id, ids, external id,
 * plan, data-group ids or search, weak-reference checks, affected-person search, and batch upsert
 * and delete of inbound API procedures by external id.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.ProcedureApiRequest.ProcedureApi;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface ProcedureLogic {
  void save(Procedure procedure);
  void delete(Procedure procedure);
  void copy(String fromProcedureId, Procedure newProcedure);
  void rename(String fromProcedureId, Procedure newProcedure);
  Procedure findById(String id);
  List<Procedure> findByIds(String[] ids);
  /**
   * When loadDataGroupRef is true the implementation resolves each procedure's data groups, and
   * when it is false it leaves them unloaded.
   */
  List<Procedure> find(SearchCriteria searchCriteria, boolean loadDataGroupRef);
  boolean hasWeakReferences(String id);
  Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node n);
  List<Procedure> findByPlanId(String planId, boolean loadDataGroupRef);
  List<Procedure> findByDataGroupIds(String dataGroupIds);
  void deleteByExternalId(List<ProcedureApi> generalContents);
  void save(List<ProcedureApi> generalContents);
  Procedure findByExternalId(String externalId);
}
