/*
 * Serves procedures by handing each call to ProcedureLogic, inside a read-only transaction for
 * finders or a REQUIRED one for writes. The paged finders wrap their results in Procedures. The
 * no-argument findProcedures builds the public ApiProcedures response, and it is the only method
 * that registers a Jackson mix-in on the injected ObjectMapper. The service keeps no state of its
 * own beyond its two injected beans.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.ProcedureService;
import au.com.priritra.bamboo.business.service.logic.ProcedureLogic;
import au.com.priritra.bamboo.model.api.admin.Procedures;
import au.com.priritra.bamboo.model.api.inbound.ProcedureApiRequest;
import au.com.priritra.bamboo.model.api.pub.ApiProcedureMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiProcedures;
import au.com.priritra.bamboo.model.jcr.Procedure;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("procedureService")
@Transactional
public class ProcedureServiceImpl implements ProcedureService {

    @Autowired
    private ObjectMapper objectMapper;

    @Autowired
    private ProcedureLogic procedureLogic;

    @Transactional(readOnly = true)
    public Procedure findById(String id) {
        Procedure procedure = procedureLogic.findById(id);
        return procedure;
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Procedure procedure) {
        procedureLogic.save(procedure);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Procedure procedure) {
        procedureLogic.delete(procedure);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void copy(String fromProcedureId, Procedure newProcedure) {
        procedureLogic.copy(fromProcedureId, newProcedure);
    }

    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromProcedureId, Procedure newProcedure) {
        procedureLogic.rename(fromProcedureId, newProcedure);
    }

    @Transactional(readOnly = true)
    public List<Procedure> findAll() {
        // A null criteria with false as the flag, the same flag findProcedures(SearchCriteria)
        // uses.
        return procedureLogic.find(null, false);
    }

    @Transactional(readOnly = true)
    public Procedures findProcedures(SearchCriteria searchCriteria) {

        Procedures procedures = new Procedures();

        List<Procedure> procedureList = procedureLogic.find(searchCriteria, false);
        procedures.setItems(procedureList);
        return procedures;
    }

    @Transactional(readOnly = true)
    public Procedures findProcedureListWithAction(SearchCriteria searchCriteria) {

        Procedures procedures = new Procedures();

        // Identical to findProcedures(SearchCriteria) except that it passes true as the second
        // argument to find.
        List<Procedure> procedureList = procedureLogic.find(searchCriteria, true);
        procedures.setItems(procedureList);
        return procedures;
    }

    @Transactional(readOnly = true)
    public ApiProcedures findProcedures() {
        // The mix-in is registered on the request's mapper. The SearchCriteria finders register
        // none, so their output uses Procedure's own mapping.
        objectMapper.getSerializationConfig().addMixInAnnotations(Procedure.class, ApiProcedureMixIn.class);

        ApiProcedures templates = new ApiProcedures();

        // Loads every procedure, as findAll does, then places the list in the public wrapper.
        List<Procedure> templateList = procedureLogic.find(null, false);
        templates.setProcedures(templateList);

        return templates;
    }

    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return procedureLogic.hasWeakReferences(id);
    }


    @Transactional(readOnly = true)
    public List<Procedure> findProceduresByPlanId(String planId) {
    	// Passes false as the second argument, the same value that findAll and the paged
    	// findProcedures use.
    	List<Procedure> procedureList = procedureLogic.findByPlanId(planId, false);
        return procedureList;
    }
    
    @Transactional(readOnly = true)
    public List<Procedure> findByDataGroupIds(String dataGroupIdsRefs) {
        // The data group references arrive as a single String and are passed on to the logic layer
        // unparsed.
        return procedureLogic.findByDataGroupIds(dataGroupIdsRefs);
    }
    
    @Transactional(propagation = Propagation.REQUIRED)
    public void deleteByExternalId(List<ProcedureApiRequest.ProcedureApi> procedures) {
    	// Deletes a batch identified by external ids inside one REQUIRED transaction.
    	procedureLogic.deleteByExternalId(procedures);
    }
    
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(List<ProcedureApiRequest.ProcedureApi> procedures) {
		procedureLogic.save(procedures);
	}

	@Override
	@Transactional(readOnly = true)
	public Procedure findByExternalId(String procedureExternalId) {
		// Looks a procedure up by its external id, not by the id findById takes.
		return procedureLogic.findByExternalId(procedureExternalId);
	}
}
