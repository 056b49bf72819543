/*
 * Exposes office lookups, saves, geocoding saves, renames and deletes as a Spring service, with
 * each method handing its arguments straight to the injected OfficeLogic inside a transaction.
 * Reads run in read-only transactions. Writes use REQUIRED propagation, so a write joins the
 * caller's transaction or starts its own. findOffices also registers a restrictive Jackson mixin
 * for Office on the injected ObjectMapper before wrapping the search results in an Offices holder.
 * The list form of delete looks up each inbound record's stored office by external id and deletes
 * only the ones it finds.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.OfficeService;
import au.com.priritra.bamboo.business.service.logic.OfficeLogic;
import au.com.priritra.bamboo.model.api.admin.Offices;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("officeService")
@Transactional
public class OfficeServiceImpl implements OfficeService {
	@Autowired
	private OfficeLogic officeLogic;

	@Autowired
	private ObjectMapper objectMapper;
	
	@Override
	@Transactional(readOnly = true)
	public Office findById(String id) {
		Office office = officeLogic.findById(id);		
		return office;		
	}

	@Override
	@Transactional(readOnly = true)
	public Office findByExternalId(String id) {
		return officeLogic.findByExternalId(id);
	}

	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(Office office) {
		officeLogic.save(office);		
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void saveAndGeocode(Office office){
		officeLogic.saveAndGeocode(office);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(Office office) {
		officeLogic.delete(office);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(String fromOfficeId, Office office) {
		officeLogic.rename(fromOfficeId, office);
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<Office> findAll() {
		return officeLogic.find(null);
	}
	
	 
		@Override
		@Transactional(readOnly = true)
		public Offices findOffices(SearchCriteria searchCriteria) {
			// The mixin goes into the serialization config of the request's mapper, so it affects
			// every Office of this response.
			Offices offices = new Offices();
			// Map in the mixin annotations to get restrictive view of Office
			objectMapper.getSerializationConfig().addMixInAnnotations(Office.class, au.com.priritra.bamboo.model.api.pub.OfficeApiMixIn.class);
			
			List<Office> officeList = officeLogic.find(searchCriteria);
			offices.setItems(officeList);
			
			return offices;
		}	
	 

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(String id) {
		return officeLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Office> findByDataGroups(String dataGroupIds) {
		return officeLogic.findByDataGroupIds(dataGroupIds);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(List<au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest.OfficeApi> offices) {
		officeLogic.save(offices);
	}
	
	@Override
	public void delete(List<au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest.OfficeApi> offices){
		for (au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest.OfficeApi office : offices) {
			Office officeToDelete = officeLogic.findByExternalId(office.getExternalOfficeId());
			// An external id with no stored office is skipped, so a list naming unknown offices
			// deletes only the known ones and raises nothing here.
			if(officeToDelete != null){
				delete(officeToDelete);
			}
		}
	}
}
