/*
 * Manages relocation records stored as JCR nodes. Storage goes through relocationInfo, and each
 * record's referred contact is resolved through personLogic or thirdPartyContactLogic. Most reads,
 * including findById, findByPath, findByExternalId and the email/scenario find, build the record
 * with getInstanceWithAllRef so its person or contact is attached; the search-criteria find builds
 * records without them. The email/scenario find walks from a person node through positions and
 * role positions to one scenario, filtering by data-group ids. API batches are matched on external
 * id, get a scenario and geocoded coordinates, and are then saved or deleted.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.ContactInfo;
import au.com.priritra.bamboo.info.GoogleMapGeocodeInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.RelocationInfo;
import au.com.priritra.bamboo.model.api.inbound.RelocationApiRequest;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.googlemap.GeocodeResults;
import au.com.priritra.bamboo.model.jcr.Contact;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.Relocation;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("relocationLogic")
@Transactional
public class RelocationLogicImpl implements RelocationLogic {

	private static final Log LOG = LogFactory.getLog(RelocationLogicImpl.class);
	
	@Autowired
	private PersonLogic personLogic;
	
	@Autowired
	private RelocationInfo relocationInfo;
	
	@Autowired
	private ContactInfo contactInfo;
	
	@Autowired
	private ThirdPartyContactLogic thirdPartyContactLogic;
	
	@Autowired
	private PersonInfo personInfo;
	
	@Autowired
	private GoogleMapGeocodeInfo googleMapGeocodeInfo;
	
	@Autowired
	private ScenarioLogic scenarioLogic;

	@Autowired
	private PlanLogic planLogic;
	
	@Override
	public void save(Relocation relocation){
		relocationInfo.save(relocation);
	}
	
	@Override
	public void delete(Relocation relocation){
		relocationInfo.delete(relocation);
	}
	
	/**
	 * Copies the source node as a sibling named "bamboo:Relocation " plus the new name with
	 * characters illegal in a JCR name escaped. For example, a source at .../S/bamboo:Relocation
	 * Site A and new name Site B give .../S/bamboo:Relocation Site B. The copy is then reloaded by
	 * that path and given the new name value, because the copied node carries the source's name. A
	 * RepositoryException is rethrown unchecked, which by Spring's default rule rolls back the
	 * transaction.
	 */
	@Override
	public void copy(String fromRelocationId, Relocation newRelocation){
		 try {
			Node fromRelocationNode = relocationInfo.findById(fromRelocationId);
			String newPath = StringUtils.substringBeforeLast(fromRelocationNode.getPath(), "/") + "/" + "bamboo:Relocation" + 
					" " + Text.escapeIllegalJcrChars(newRelocation.getName());
			relocationInfo.copy(fromRelocationNode.getPath(), newPath);
			Relocation relocation = findByPath(newPath);
			relocation.setName(newRelocation.getName());
			relocationInfo.save(relocation);
		 } catch (RepositoryException re) {
	        throw new RuntimeException(re);
		 }
	}
	
	/**
	 * Unlike copy, no new path is built; only the name on the loaded record is replaced before it
	 * is saved.
	 */
	@Override
	public void rename(String fromRelocationId, Relocation newRelocation){
		Relocation relocation = findById(fromRelocationId);
		relocation.setName(newRelocation.getName());
		relocationInfo.save(relocation);
	}
	
	/**
	 * Attaches at most one reference. INTERNAL_KEY_CONTACT loads a Person, while
	 * EXTERNAL_KEY_CONTACT or THIRD_PARTY_CONTACT loads a Contact. Any other type code, including
	 * a missing one, leaves both null.
	 */
	private Relocation getInstanceWithAllRef(Node node){
		try {
			Contact contact = null;
			Person person = null;
			String contactId = NodeUtils.getString(node, "contact");
			String contactTypeCode = NodeUtils.getString(node, "contactTypeCode");
			if("INTERNAL_KEY_CONTACT".equals(contactTypeCode)){
				person = personLogic.findById(contactId);
			}else if(EclipseStringUtils.equalsOr(contactTypeCode, "EXTERNAL_KEY_CONTACT", "THIRD_PARTY_CONTACT")){
				// read with its data groups, which the plan's data-group check needs
				contact = thirdPartyContactLogic.findById(contactId);
			}
			return Relocation.getInstance(node, contact, person);
		}catch (RepositoryException re) {
	        throw new RuntimeException(re);
		}
	}
	
	@Override
	public Relocation findById(String id){
		Relocation relocation = null;
		Node node = relocationInfo.findById(id);
		relocation = getInstanceWithAllRef(node);
		return relocation;
	}

	/**
	 * Builds records with Relocation.getInstance(node) alone, so person and contact are not loaded
	 * here; the result is ordered newest-modified first.
	 */
	@Override
	public List<Relocation> find(SearchCriteria searchCriteria) {
		List<Relocation> relocations = new ArrayList<>();
		try {
			NodeIterator nodeIterator  = relocationInfo.find(searchCriteria);
			while(nodeIterator.hasNext()){
				Node node = nodeIterator.nextNode();
				relocations.add(Relocation.getInstance(node));
			}
		}catch (RepositoryException re) {
	        throw new RuntimeException(re);
		}
		return Relocation.sortByLastModifiedDesc(relocations);
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return relocationInfo.hasWeakReferences(id);
	}

	/**
	 * Returns the relocations of the requested scenario, reached from the person with this email.
	 * A position counts only if its data-group ids contain the person's, and the scenario's plan
	 * must pass the same check.
	 */
	@Override
	public List<Relocation> find(String email, String scenarioId) {
		List<Relocation> relocations = new ArrayList<Relocation>();
		boolean populated = false;
		try{
			Node personNode = personInfo.findByEmail(email);
			// Positions are the bamboo:Position nodes that weakly reference the person through
			// their "assignTo" property.
			List<Node> positionNodeList = NodeUtils.getWeakReferences(personNode, "assignTo","bamboo:Position");
			for (Node positionNode : positionNodeList) {
				String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIdsStr);
				if(hasPermission){
					// Each role position referencing this position sits directly under a scenario,
					// whose parent is the plan.
					List<Node> rolePositionNodeList = NodeUtils.getWeakReferences(positionNode, "position","bamboo:RolePosition");
					for (Node rolePositionNode : rolePositionNodeList) {
						Node scenarioNode = rolePositionNode.getParent();
						Node planNode = scenarioNode.getParent();
						String planDataGroupIdsStr = NodeUtils.getString(planNode, "dataGroupIds");
						boolean planHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, personDataGroupIdsStr);
						// Skips role positions whose plan fails the person's data-group check or
						// whose scenario is not the one asked for.
						if(!planHasPermission || !StringUtils.equals(scenarioNode.getIdentifier(), scenarioId)){
							continue;
						}
						// Set before any relocation is read, so a matching scenario with no
						// relocation children still ends the outer search with an empty list.
						populated = true;
						// Matches the child-name prefix that copy uses when it names new
						// relocation nodes.
						NodeIterator relocationNodeIterator = scenarioNode.getNodes("bamboo:Relocation *");
						while(relocationNodeIterator.hasNext()){
							Node relocationNode = relocationNodeIterator.nextNode();
							if(relocationNode != null){
								Relocation relocation = getInstanceWithAllRef(relocationNode);
								String contactId = "";
								// A referred person stays visible only if both the plan's and the
								// position's data-group ids contain the person's. A referred
								// contact is checked against the plan alone. On failure only the
								// id and type code are blanked; the loaded Person or Contact
								// object stays on the record.
								if(relocation.getPerson() != null){
									contactId = relocation.getPerson().getId();
									String personDataGroupIds = relocation.getPerson().getDataGroupIds();
									boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, personDataGroupIds);
									if(!referToHasPermission){
										contactId = "";
										relocation.setContactTypeCode("");
									}else{
										boolean hasPermissionForPosition = EclipseStringUtils.stringListContains(positionDataGroupIdsStr, personDataGroupIds);
										if(!hasPermissionForPosition){
											contactId = "";
											relocation.setContactTypeCode("");
										}
									}
								}else if(relocation.getContact() != null){
									contactId = relocation.getContact().getId();
									String thirdPartyDataGroupIds = relocation.getContact().getDataGroupIds();
									boolean referToHasPermission = EclipseStringUtils.stringListContains(planDataGroupIdsStr, thirdPartyDataGroupIds);
									if(!referToHasPermission){
										contactId = "";
										relocation.setContactTypeCode("");
									}
								}
								relocation.setContactId(contactId);
								relocations.add(relocation);
							}
						}
						// only the first matching scenario is read
						break;
					}
				}
				// Once one scenario has matched, no further positions are scanned, so the result
				// comes from a single position and scenario.
				if(populated){
					break;
				}
			}
		} catch (RepositoryException re) {
	        throw new RuntimeException(re);
		}
		// Ordered by the records' sort order, not by modification time as in the criteria search.
		return Relocation.sortByOrder(relocations);
	}

	@Override
	public GeocodeResponse geocode(String address) {
		return googleMapGeocodeInfo.geocode(address);
	}

	/**
	 * Used by copy to reload the new node with its references attached.
	 */
	private Relocation findByPath(String path) {
		Node node = relocationInfo.findNodeByPath(path);
		return getInstanceWithAllRef(node);
	}
	
	/**
	 * Acts only on nodes whose path starts with "/Plans"; any other node returns an empty set. It
	 * pushes a browser message naming the node, loads the relocation by the node's id and returns
	 * the persons that scenarioLogic reports for its scenario.
	 */
	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		Set<String> personIds = new HashSet<String>();
		if(StringUtils.startsWith(NodeUtils.getNodePath(node), "/Plans")){
			BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
			String relocationId = NodeUtils.getNodeId(node);
			if(StringUtils.isNotEmpty(relocationId)){
				Relocation relocation = findById(relocationId);
				if(relocation != null){
					String scenarioId = relocation.getScenarioId();
					personIds.addAll(scenarioLogic.findPersonAffectedByThisNode(msa, scenarioId));
				}
			}
		}
		return personIds;
	}

	/**
	 * Upserts keyed on external id: an existing record is updated in place, otherwise a new one is
	 * created. A null list does nothing.
	 */
	@Override
	public void save(List<RelocationApiRequest.RelocationApi> relocations) {
		if(relocations != null){
			for(RelocationApiRequest.RelocationApi relocationApi : relocations){
				Relocation relocation = findByExternalId(relocationApi.getExternalId());
				if(relocation != null){
					LOG.debug("Existing relocation, doing an update");
					save(relocation, relocationApi);
				}else{
					LOG.debug("New Relocation, creating");
					save(new Relocation(), relocationApi);
				}
			}
		}
	}

	@Override
	public Relocation findByExternalId(String externalId) {
		Relocation relocation = null;
		Node node = relocationInfo.findByExternalId(externalId);
		if(node != null){
			relocation = getInstanceWithAllRef(node);
		}
		return relocation;
	}

	/**
	 * Overwrites name, external id, address and sort order from the API entry, resolves the
	 * scenario, geocodes the address and sets the contact reference before saving.
	 */
	private void save(Relocation relocation, RelocationApiRequest.RelocationApi relocationApi) {
		relocation.setName(relocationApi.getName());
		relocation.setExternalId(relocationApi.getExternalId());
		relocation.setAddress(relocationApi.getAddress());
		relocation.setSortOrder(relocationApi.getSortOrder());
		// Without a scenario external id the site belongs to the plan's internal scenario, as the
		// API controller's validation expects. A given scenario external id has to resolve, because
		// its result is dereferenced without a check.
		if (relocationApi.getScenarioExternalId() == null) {
			// The plan is found by its external id, and its internal scenario supplies the id.
			relocation.setScenarioId(scenarioLogic.findInternalScenario(
					planLogic.findByExternalId(relocationApi.getPlanExternalId()).getId()).getId());
		} else {
			relocation.setScenarioId(scenarioLogic.findByExternalId(relocationApi.getScenarioExternalId()).getId());
		}
		
		// Coordinates change only when the response is present, has status "OK", has at least one
		// result and that first result has a geometry location. Otherwise the record keeps the
		// latitude and longitude it already had.
		GeocodeResponse geocodeResponse = geocode(relocation.getAddress());
		
		if(geocodeResponse != null && "OK".equals(geocodeResponse.getStatus())
				&& ArrayUtils.isNotEmpty(geocodeResponse.getResults())){
			GeocodeResults result = geocodeResponse.getResults()[0];
			if(result.getGeometry() != null && result.getGeometry().getLocation() != null){
				relocation.setLatitude(result.getGeometry().getLocation().getLat());
				relocation.setLongitude(result.getGeometry().getLocation().getLng());								
			}
		}
				
		// Only THIRD_PARTY_CONTACT and INTERNAL_KEY_CONTACT set a reference from
		// referToExternalId; any other code leaves the record's references as loaded.
		if("THIRD_PARTY_CONTACT".equals(relocationApi.getContactTypeCode())){
			relocation.setContact(thirdPartyContactLogic.findByExternalId(relocationApi.getReferToExternalId()));
		}else if("INTERNAL_KEY_CONTACT".equals(relocationApi.getContactTypeCode())){
			relocation.setPerson(personLogic.findByExternalId(relocationApi.getReferToExternalId()));
		}
		save(relocation);
	}

	/**
	 * Entries whose external id matches no relocation are skipped without error.
	 */
	@Override
	public void delete(List<RelocationApiRequest.RelocationApi> relocations) {
		if(relocations != null){
			for(RelocationApiRequest.RelocationApi relocationApi : relocations){
				Relocation relocation = findByExternalId(relocationApi.getExternalId());
				if(relocation != null){
					LOG.debug("Existing relocation, doing an update");
					delete(relocation);
				}
			}
		}
	}

}
