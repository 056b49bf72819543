/*
 * Reads and writes office records held as JCR nodes through officeInfo, turning each node into an
 * Office from the node itself, its "bamboo:OtherAttribute" map and the data groups whose ids sit
 * in its "dataGroups" property. The bulk API path runs save(list), then the private save per
 * entry, then saveAndGeocode and finally officeInfo.save. Along the way each entry's fields are
 * copied, its data groups are resolved, a data group keyed by the office's external id is
 * optionally created, and missing coordinates are filled through relocationLogic. Data groups
 * assigned to earlier entries of one batch are passed on to later ones. Checked
 * RepositoryExceptions are rethrown unchecked.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.OfficeInfo;
import au.com.priritra.bamboo.model.api.inbound.OfficeApiRequest;
import au.com.priritra.bamboo.model.googlemap.GeocodeResponse;
import au.com.priritra.bamboo.model.googlemap.GeocodeResults;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Office;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("officeLogic")
@Transactional
public class OfficeLogicImpl implements OfficeLogic {

	/**
	 * Used only for the debug messages that tell whether a batch entry updates an existing office
	 * or creates a new one.
	 */
	private static final Log LOG = LogFactory.getLog(OfficeLogicImpl.class);
	@Autowired
	private OfficeInfo officeInfo;
	@Autowired
	private PersonLogic personLogic;
	@Autowired
	private DataGroupLogic dataGroupLogic;
	@Autowired
	private RelocationLogic relocationLogic;

	@Override
	public void save(Office office) {
		officeInfo.save(office);
	}

	@Override
	public void delete(Office office) {
		officeInfo.delete(office);
	}
	
	@Override
	public void rename(String fromOfficeId, Office newOffice) {
		// Only the name is copied from newOffice; its other fields are ignored. Saving goes
		// straight to officeInfo, so no geocoding happens on a rename.
		Office office = findById(fromOfficeId);
		office.setName(newOffice.getName());
		officeInfo.save(office);
	}

	@Override
	public Office findById(String id) {
		Office office = null;
		try {
			Node node = officeInfo.findById(id);
			// findById, findByExternalId, find and findByDataGroupIds build each Office the same
			// way: node, other-attribute map, then data groups looked up by the ids stored on the
			// node.
			office = Office.getInstance(node, NodeUtils.getMap(node, "bamboo:OtherAttribute"), dataGroupLogic
					.findByIds(NodeUtils.getStrings(node, "dataGroups")));
		} catch (RepositoryException re) {
			// Wrapping in a RuntimeException lets callers skip checked handling; under Spring's
			// default rule an unchecked exception also marks the @Transactional call for rollback.
			throw new RuntimeException(re);
		}
		return office;
	}

	@Override
	public Office findByExternalId(String id) {
		Office office = null;
		try {
			Node node = officeInfo.findByExternalId(id);
			office = Office.getInstance(node, NodeUtils.getMap(node, "bamboo:OtherAttribute"), dataGroupLogic
					.findByIds(NodeUtils.getStrings(node, "dataGroups")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return office;
	}

	@Override
	public List<Office> find(SearchCriteria searchCriteria) {
		List<Office> offices = new ArrayList<Office>();
		try {
			NodeIterator nodeIterator = officeInfo.find(searchCriteria);
			while (nodeIterator.hasNext()) {
				Node node = (Node) nodeIterator.next();
				offices.add(Office.getInstance(node, NodeUtils.getMap(node, "bamboo:OtherAttribute"), dataGroupLogic
						.findByIds(NodeUtils.getStrings(node, "dataGroups"))));
			}
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
		return offices;
	}

	@Override
	public boolean hasWeakReferences(String id) {
		return officeInfo.hasWeakReferences(id);
	}

	@Override
	public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
		// A Set, so a person reached through the call trees of several person nodes is counted
		// once.
		Set<String> personIds = new HashSet<String>();
		BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));
		// Collects Person nodes whose "office" property weakly references this office node, then
		// merges each one's call tree ids from personLogic.
		List<Node> persons = NodeUtils.getWeakReferences(node, "office", "bamboo:Person");
		if (persons != null && !persons.isEmpty()) {
			for (Node personNode : persons) {
				personIds.addAll(personLogic.findPersonCallTree(msa, NodeUtils.getNodeId(personNode)));
			}
		}
		return personIds;
	}

	@Override
	public List<Office> findByDataGroupIds(String dataGroupIds) {
		List<Office> offices = new ArrayList<Office>();
		// A null or empty id string returns an empty list without querying the repository.
		if (dataGroupIds != null && !dataGroupIds.isEmpty()) {
			try {
				NodeIterator nodeIterator = officeInfo.findByDataGroupIds(dataGroupIds);
				while (nodeIterator.hasNext()) {
					Node node = (Node) nodeIterator.next();
					offices.add(Office.getInstance(node, NodeUtils.getMap(node, "bamboo:OtherAttribute"),
							dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups"))));
				}
			} catch (RepositoryException re) {
				throw new RuntimeException(re);
			}
		}
		return offices;
	}

	@Override
	public void save(List<OfficeApiRequest.OfficeApi> offices) {
		if (offices != null) {
			// Grows as the batch proceeds: each entry's final data group list is appended and
			// handed to populateDataGroups for every later entry in the same call.
			List<DataGroup> previouslyAddedDataGroups = new ArrayList<DataGroup>();
			for (OfficeApiRequest.OfficeApi officeApi : offices) {
				// When the lookup by external id returns an office, that stored office is updated
				// in place; otherwise a fresh Office is filled from the API entry.
				Office office = findByExternalId(officeApi.getExternalOfficeId());
				List<DataGroup> dataGroupsAssigned;
				if (office != null) {
					LOG.debug("Existing office, doing an update");
					dataGroupsAssigned = save(office, officeApi, previouslyAddedDataGroups);
				} else {
					LOG.debug("New office, creating");
					dataGroupsAssigned = save(new Office(), officeApi, previouslyAddedDataGroups);
				}
				if (dataGroupsAssigned != null && !dataGroupsAssigned.isEmpty()) {
					previouslyAddedDataGroups.addAll(dataGroupsAssigned);
				}
			}
		}
	}

	/**
	 * Returns the office's data group list as it stands after saving; this is null when the entry
	 * carried no data groups and auto-creation was switched off on a new office.
	 */
	private List<DataGroup> save(Office office, OfficeApiRequest.OfficeApi officeApi, List<DataGroup> previouslyAddedDataGroups) {
		office.setExternalId(officeApi.getExternalOfficeId());
		office.setName(officeApi.getName());
		// A changed address clears both coordinates so saveAndGeocode geocodes again. For example,
		// "1 A St" replaced by "2 B St" gives null latitude and longitude and a new lookup.
		// ObjectUtils.equals counts two nulls as equal, so a null address left null keeps its
		// coordinates.
		if (!ObjectUtils.equals(office.getAddress(), officeApi.getAddress())) {
			office.setLatitude(null);
			office.setLongitude(null);
		}
		office.setAddress(officeApi.getAddress());
		office.setPhoneNumber(officeApi.getPhoneNumber());
		office.setOtherAttributes(officeApi.getOtherAttributes());
		// true maps to "active" and false to "inactive".
		office.setStatusCode(officeApi.getActive() ? "active" : "inactive");

		// datagroups
		if (officeApi.getDataGroups() != null) {
			List<DataGroup> officeDataGroups = dataGroupLogic.populateDataGroups(officeApi.getDataGroups(),
					previouslyAddedDataGroups);
			// An empty resolved list leaves the office's existing data groups untouched instead of
			// clearing them.
			if (!officeDataGroups.isEmpty()) {
				office.setDataGroups(officeDataGroups);
			}
		}

		// autocreate datagroup, defaults to true when not set
		if (officeApi.getAutoCreateDataGroup() == null || officeApi.getAutoCreateDataGroup()) {
			// The auto-created group shares the office's external id. If it is missing, it is
			// created with the office's name and read and write set to true, then saved. Otherwise
			// the stored group is reused.
			DataGroup foundDatagroup = dataGroupLogic.findByExternalId(officeApi.getExternalOfficeId());
			DataGroup datagroup = null;
			if (foundDatagroup == null) {
				datagroup = new DataGroup();
				datagroup.setExternalId(officeApi.getExternalOfficeId());
				datagroup.setName(officeApi.getName());
				datagroup.setRead(true);
				datagroup.setWrite(true);
				dataGroupLogic.save(datagroup);
			} else {
				datagroup = foundDatagroup;
			}
			// The group is appended to whatever list is already on the office, unless it is already there.
			if (office.getDataGroups() != null) {
				if (!office.getDataGroups().contains(datagroup)) {
					office.getDataGroups().add(datagroup);
				}
			} else if (office.getDataGroups() == null) {
				List<DataGroup> dataGroups = new ArrayList<DataGroup>();
				dataGroups.add(datagroup);
				office.setDataGroups(dataGroups);
			}
		}
		// Persisting through saveAndGeocode means coordinates cleared by an address change are
		// filled before the write.
		saveAndGeocode(office);
		return office.getDataGroups();
	}

	@Override
	public void saveAndGeocode(Office office) {
		// geocoding of address if latitude or longitude is empty
		if (StringUtils.isEmpty(office.getLatitude()) || StringUtils.isEmpty(office.getLongitude())) {
			GeocodeResponse geocodeResponse = relocationLogic.geocode(office.getAddress());
			// Only a response with status "OK" and at least one result is used, and only its first
			// result counts. Any other outcome leaves the coordinates empty, so the next
			// saveAndGeocode tries again.
			if (geocodeResponse != null && "OK".equals(geocodeResponse.getStatus())
					&& ArrayUtils.isNotEmpty(geocodeResponse.getResults())) {
				GeocodeResults result = geocodeResponse.getResults()[0];
				if (result.getGeometry() != null && result.getGeometry().getLocation() != null) {
					office.setLatitude(result.getGeometry().getLocation().getLat());
					office.setLongitude(result.getGeometry().getLocation().getLng());
				}
			}
		}
		// The office is saved whether or not geocoding succeeded.
		save(office);
	}

}
