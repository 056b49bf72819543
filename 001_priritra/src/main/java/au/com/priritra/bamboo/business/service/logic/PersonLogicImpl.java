/*
 * Spring-managed service that turns person nodes read through personInfo into Person objects and
 * keeps the XMPP, LDAP and auth-token side of a person in step with the repository on save, delete
 * and password changes. The private getInstance* loaders differ only in which referenced objects
 * they resolve (title, department, office, positions, other attributes, console and data groups),
 * and each public finder picks one of them. The paged search walks the node iterator by position,
 * except when sorting by title name: then it loads every match, sorts in memory and slices the
 * page afterwards. The call-tree methods build supervisors, the person and two levels of reports
 * from position reportsTo/assignTo links. Every link in that tree is filtered by comparing
 * dataGroupIds strings with EclipseStringUtils.stringListContains.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.GoogleMapGeocodeInfo;
import au.com.priritra.bamboo.info.LocateMyTeamProfileInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.PersonLdapInfo;
import au.com.priritra.bamboo.info.PositionInfo;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.api.inbound.PersonApiRequest;
import au.com.priritra.bamboo.model.api.pub.CallTree;
import au.com.priritra.bamboo.model.api.pub.CallTrees;
import au.com.priritra.bamboo.model.api.pub.PersonTree;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.jcr.Picklist;
import au.com.priritra.bamboo.model.jcr.Position;
import au.com.priritra.bamboo.model.jcr.Title;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.LdapUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.query.Row;
import javax.jcr.query.RowIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service(value = "personLogic")
@Transactional
public class PersonLogicImpl implements PersonLogic {

	/**
	 * Used only by delete(Person), to trace each step of the removal.
	 */
	private static final Log LOG = LogFactory.getLog(PersonLogicImpl.class);
	@Autowired
	private AuthLogic authLogic;
	/**
	 * Gateway to the person nodes; every lookup, query and write in this class goes through it.
	 */
	@Autowired
	private PersonInfo personInfo;
	@Autowired
	private TitleLogic titleLogic;
	@Autowired
	private DepartmentLogic departmentLogic;
	@Autowired
	private OfficeLogic officeLogic;
	@Autowired
	private PositionLogic positionLogic;
	@Autowired
	private LicenceeLogic licenceeLogic;
	@Autowired
	private ConfigurationLogic configurationLogic;
	@Autowired
	private EmailLogic emailLogic;
	/**
	 * Used only by reverseGeocode, which passes its arguments straight through.
	 */
	@Autowired
	private GoogleMapGeocodeInfo googleMapGeocodeInfo;
	@Autowired
	private XMPPLogic xmppLogic;
	@Autowired
	private PersonLdapInfo personLdapInfo;
	/**
	 * Used only by requestLocation, to keep the data groups that have an active LMT profile.
	 */
	@Autowired
	private LocateMyTeamProfileInfo locateMyTeamProfileInfo;
	/**
	 * Read by the call-tree code to get the dataGroupIds string stored on position nodes.
	 */
	@Autowired
	private PositionInfo positionInfo;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.service.logic.PersonLogic#save(au.com.priritra.bamboo
	 * .model.jcr.Person)
	 */
	@Override
	public void save(final Person person) {
		// store the token
		if (StringUtils.isEmpty(person.getSecureToken())) {
			// The token is filled in first, so the auth-details refresh, the XMPP sync and the
			// repository save all receive the person with a token.
			person.setSecureToken(authLogic.generateSecureToken());
		}
		final AuthenticatedUserDetails loggedInUser = Constants.getLoggedInUser();
		// Stored auth details are refreshed only when the logged-in user is saving their own
		// record, matched by user id against person id. With no logged-in user this step is
		// skipped.
		if (loggedInUser != null && StringUtils.equals(loggedInUser.getUserId(), person.getId())) {
			authLogic.storeDetails(Constants.getLoggedInUser(), person);
		}

		// and save to XMPP server
		xmppLogic.syncPerson(person);
		// The repository write comes after the XMPP sync, so if the sync throws, this method
		// stores nothing.
		personInfo.save(person);
	}

	@Override
	public void save(final String personId, final Item personItem) {
		// Stores a single item under the person node. appendBBDevicesToItems adds device PIN items
		// through this method.
		personInfo.save(personId, personItem);
	}
	@Override
	public void save(final String personId, final PersonLocation personLocation) {
		personInfo.save(personId, personLocation);
	}
	@Override
	public void delete(final Person person) {
		// Only the id of the argument is used. The stored record, loaded with all references, is
		// what gets passed to the XMPP, LDAP and repository deletions.
		final Person loadedPerson = findById(person.getId());

		LOG.info("loaded person=" + loadedPerson);

		// delete XMPP accounts
		xmppLogic.deletePerson(loadedPerson);

		LOG.info("deleted XMPP account for this person");

		// delete LDAP account
		if ("opends".equals(Constants.LDAP_TYPE)) {
			LOG.info("trying to delete person from LDAP");
			personLdapInfo.delete(loadedPerson);
		}

		LOG.info("trying to delete person from JCR");
		// and delete record in JCR
		personInfo.delete(loadedPerson);

		LOG.info("person deleted successfully");
	}

	@Override
	public void rename(final String fromPersonId, final Person newPerson) {
		// Only first and last name are copied from newPerson. Every other field keeps its stored
		// value.
		final Person person = findById(fromPersonId);
		person.setFirstName(newPerson.getFirstName());
		person.setLastName(newPerson.getLastName());
		// Written through personInfo directly rather than save(Person), so no token, auth-details
		// or XMPP sync step runs.
		personInfo.save(person);
	}

	@Override
	public void delete(final Item personItem) {
		personInfo.delete(personItem);
	}

	/**
	 * Fullest loader behind findById, findByEmail, findByUsername and findByExternalId. It
	 * resolves title, department and office by id, and builds positions from the bamboo:Position
	 * nodes reached through "assignTo" weak references. It also adds the other-attribute map, the
	 * published flag and both group lists. The two group lookups fetch the node again by its
	 * identifier.
	 */
	private Person getInstanceWithAllRef(final Node node) {
		try {
			final Person person = Person.getInstance(node,
					titleLogic.findById(NodeUtils.getString(node, "title")),
					departmentLogic.findById(NodeUtils.getString(node, "department")),
					officeLogic.findById(NodeUtils.getString(node, "office")),
					Position.getInstance(NodeUtils.getWeakReferences(node, "assignTo", "bamboo:Position")),
					NodeUtils.getMap(node, "bamboo:OtherAttribute"));
			setPublished(person);
			person.setConsoleGroups(findConsoleGroups(node.getIdentifier()));
			person.setDataGroups(findDataGroups(node.getIdentifier()));
			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Used only by getPersonWithFullRef for call trees. Each position is built by
	 * positionLogic.getInstanceWithRef, so it carries its own references, which getSupervisor and
	 * getChildNodes read. No published flag or group lists are set.
	 */
	private Person getInstanceWithAllFullRef(final Node node) {
		try {

			final List<Position> positionList = new ArrayList<>();
			final List<Node> positionNodeList = NodeUtils.getWeakReferences(node, "assignTo",
					"bamboo:Position");
			for (final Node positionNode : positionNodeList) {
				positionList.add(positionLogic.getInstanceWithRef(positionNode));
			}
			final Person person = Person.getInstance(node,
					titleLogic.findById(NodeUtils.getString(node, "title")),
					departmentLogic.findById(NodeUtils.getString(node, "department")),
					officeLogic.findById(NodeUtils.getString(node, "office")), positionList,
					NodeUtils.getMap(node, "bamboo:OtherAttribute"));
			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * List-level loader: title, department and office only. Positions and other attributes stay
	 * null, but the published flag is set.
	 */
	private Person getInstanceWithTitleRef(final Node node) {
		try {
			final Person person = Person.getInstance(node,
					titleLogic.findById(NodeUtils.getString(node, "title")),
					departmentLogic.findById(NodeUtils.getString(node, "department")),
					officeLogic.findById(NodeUtils.getString(node, "office")), null, null);
			setPublished(person);
			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Resolves only the title and the data groups. find uses it when the caller asks for
	 * data-group references.
	 */
	private Person getInstanceWithDataGroupRef(final Node node) {
		try {
			final Person person = Person.getInstance(node,
					titleLogic.findById(NodeUtils.getString(node, "title")), null, null, null, null);
			person.setDataGroups(findDataGroups(node.getIdentifier()));
			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * DEFAULT load type: plain node fields plus console and data groups, with no title,
	 * department, office or positions.
	 */
	private Person getInstance(final Node node) {
		try {
			final Person person = Person.getInstance(node, null, null, null, null, null);
			person.setConsoleGroups(findConsoleGroups(node.getIdentifier()));
			person.setDataGroups(findDataGroups(node.getIdentifier()));
			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Plain node fields only, with no lookups beyond the node itself.
	 */
	private Person getInstanceWithNoRef(final Node node) {
		try {
			final Person person = Person.getInstance(node, null, null, null, null, null);

			return person;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Picklist entry pairing the node identifier with "firstName lastName". For example, "Ann" and
	 * "Lee" give the label "Ann Lee".
	 */
	private Picklist getPicklistInstance(final Node node) {
		try {
			return Picklist.getInstance(node.getIdentifier(),
					NodeUtils.getString(node, "firstName") + " "
							+ NodeUtils.getString(node, "lastName"));
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public Person findById(final String id) {
		// Callers that name no load type get every reference: title, department, office, positions
		// and groups.
		return findById(id, LOAD_TYPES.LOAD_ALL_REFS);
	}

	@Override
	public Person findById(final String id, final LOAD_TYPES loadTypes) {
		Person person = null;
		// A null or empty id, or an id with no node, returns null without building anything.
		if (StringUtils.isNotEmpty(id)) {
			final Node node = personInfo.findById(id);
			if (node != null) {
				// Maps each load type to its loader: DEFAULT gives groups only, LOAD_ALL_REFS
				// gives everything, LOAD_TITLE gives title, department and office, and NO_REFS
				// gives plain fields.
				switch (loadTypes) {
					case DEFAULT:
						person = getInstance(node);
						break;
					case LOAD_ALL_REFS:
						person = getInstanceWithAllRef(node);
						break;
					case LOAD_TITLE:
						person = getInstanceWithTitleRef(node);
						break;
					case NO_REFS:
						person = getInstanceWithNoRef(node);
						break;
				}

			}
		}
		return person;
	}

	@Override
	public PersonLocation findPersonLocation(final String personId) {
		PersonLocation personLocation = null;
		// The argument is passed to findByEmail, so it is matched as an email address.
		final Node node = personInfo.findByEmail(personId);
		if (node == null) {
			return null;
		}
		try {
			final NodeIterator it = node.getNodes("bamboo:PersonLocation");
			// Only the first bamboo:PersonLocation child is used. A person with none yields null.
			if (it.hasNext()) {
				final Node personLocationNode = it.nextNode();
				personLocation = getPersonLocationInstance(personLocationNode);
			}
			return personLocation;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}

	}

	@Override
	public List<Person> findByIds(final String[] ids) {
		// Ids with no node are skipped without error, and results follow the order of ids. Each
		// person gets title-level references plus its item list, which costs one more lookup per
		// person.
		final List<Person> personSet = new ArrayList<>();
		for (final String id : ids) {
			final Node node = personInfo.findById(id);
			if (node != null) {
				final Person person = getInstanceWithTitleRef(node);
				setItems(person);
				personSet.add(person);
			}
		}
		return personSet;
	}

	@Override
	public List<Person> findByIosBundleId(final String bundleId) {
		final List<Person> persons = new ArrayList<>();
		// Each match is built at title level: title, department, office and published flag.
		final NodeIterator it = personInfo.findByIosBundleId(bundleId);
		while (it.hasNext()) {
			final Node node = it.nextNode();
			persons.add(getInstanceWithTitleRef(node));
		}
		return persons;
	}

	@Override
	public List<Person> find(SearchCriteria searchCriteria, final boolean loadDataGroupRef) {
		List<Person> persons = new ArrayList<>();

		// A null criteria becomes a SingleFieldSearchCriteria with endNo -1, which the loop below
		// treats as no paging, so every match is added.
		if (searchCriteria == null) {
			searchCriteria = new SingleFieldSearchCriteria();
			searchCriteria.setEndNo(-1);
		}

		// The global configuration's maximum person count replaces any limit the caller set.
		// Without a configuration the caller's limit stays.
		final Configuration conf = configurationLogic.findGlobalConfiguration();
		if (conf != null) {
			searchCriteria.setLimit(conf.getMaxPersonCountLimit());
		}

		final String sortField = searchCriteria.getSortField();

		final NodeIterator nodeIterator = personInfo.find(searchCriteria);
		// i is the iterator position being examined. It becomes the total reported back in
		// searchCriteria.
		int i = 0;
		while (nodeIterator.hasNext()) {
			boolean add = false;
			// A node is built in three cases. The first is a title-name sort, where every match is
			// needed because sorting happens in memory afterwards. The second is endNo -1, meaning
			// no paging. The third is a position inside the inclusive window: startNo 10 and endNo
			// 19 take positions 10 to 19, ten persons.
			if ("titleName".equals(sortField)) {
				add = true;
			} else if (searchCriteria.getEndNo() == -1) {
				add = true;
			} else if (i >= searchCriteria.getStartNo() && i <= searchCriteria.getEndNo()) {
				add = true;
			}

			// No need to skip to the end of the resulting record and only to count the total number
			if (i > searchCriteria.getEndNo() && searchCriteria.getEndNo() != -1 && !"titleName".equals(sortField)) {
				i = (int) nodeIterator.getSize();
				break;
			}

			if (add) {
				final Node node = nodeIterator.nextNode();
				if (loadDataGroupRef) {
					persons.add(getInstanceWithDataGroupRef(node));
				} else {
					persons.add(getInstanceWithTitleRef(node));
				}
			} else {
				// Positions outside the window are stepped over without building a Person.
				nodeIterator.skip(1);
			}
			i++;
		}

		// A non-empty search field is also tried as a device id. A licencee found with a person id
		// adds that person, loaded with all references, after the page. Any exception here is
		// swallowed so the search result is still returned.
		if (StringUtils.isNotEmpty(((SingleFieldSearchCriteria) searchCriteria).getSearchField())) {
			try {
				final Licencee licencee = licenceeLogic
						.findByDeviceId(((SingleFieldSearchCriteria) searchCriteria).getSearchField());
				if (licencee != null && StringUtils.isNotEmpty(licencee.getPersonId())) {
					persons.add(findById(licencee.getPersonId()));
				}
			} catch (final Exception e) {
				// ignore
			}
		}

		// The total is the count of positions walked, or the iterator size after an early stop. It
		// does not count a person added by the device-id match.
		searchCriteria.setTotal(i);

		// For a title-name sort, all loaded persons are ordered by title, "asc" or "desc" compared
		// without case; any other sort value keeps query order. Then only indexes startNo to endNo
		// are kept: startNo 0 and endNo 9 keep the first ten.
		if ("titleName".equals(sortField)) {
			if ("asc".equalsIgnoreCase(searchCriteria.getSort())) {
				Person.sortByTitle(persons, "asc");
			} else if ("desc".equalsIgnoreCase(searchCriteria.getSort())) {
				Person.sortByTitle(persons, "desc");
			}

			final ArrayList<Person> personList = new ArrayList<>();
			for (i = 0; i < searchCriteria.getTotal(); i++) {
				if (i >= searchCriteria.getStartNo() && i <= searchCriteria.getEndNo()) {
					personList.add(persons.get(i));
				}
			}
			persons = personList;
		}

		return persons;
	}

	@Override
	public List<String> find(final String dataGroupId, final String locationId, final String departmentId,
			final String titleId) {
		final List<String> persons = new ArrayList<>();

		// Returns node ids only, from nodes matching the data group, location, department and
		// title ids passed to personInfo.
		final NodeIterator nodeIterator = personInfo.find(dataGroupId, locationId, departmentId, titleId);
		while (nodeIterator.hasNext()) {
			final Node node = nodeIterator.nextNode();
			persons.add(NodeUtils.getNodeId(node));
		}

		return persons;
	}

	@Override
	public List<Picklist> findByKeyword(final SearchCriteria searchCriteria) {
		final List<Picklist> picklists = new ArrayList<>();

		// Keyword matches become id and full-name pairs, without loading any referenced objects.
		final NodeIterator nodeIterator = personInfo.findByKeyword(searchCriteria);
		while (nodeIterator.hasNext()) {
			final Node node = nodeIterator.nextNode();
			picklists.add(getPicklistInstance(node));
		}

		return picklists;
	}

	@Override
	public ItemList findAllItemsById(final String personId) {
		try {
			// Builds the item list straight from the person node.
			final Node personNode = personInfo.findById(personId);
			return ItemList.getInstance(personNode);
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public List<PersonLocation> findPersonLocations(final DataGroupAndFieldSearchCriteria searchCriteria) {
		final List<PersonLocation> personLocations = new ArrayList<>();
		try {
			// With no data groups in the criteria, an empty list is returned without querying.
			if (searchCriteria == null || searchCriteria.getDataGroups() == null
					|| searchCriteria.getDataGroups().isEmpty()) {
				return personLocations;
			}

			final RowIterator it = personInfo.findPersonLocations(searchCriteria);

			if (it != null) {
				while (it.hasNext()) {
					final Row row = it.nextRow();
					// Each row's node under the "pl" selector is a location node.
					// getPersonLocationInstance attaches its person's title to it.
					final Node node = row.getNode("pl");
					personLocations.add(getPersonLocationInstance(node));
				}
			}
			return personLocations;
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	private PersonLocation getPersonLocationInstance(final Node node) {
		try {
			// The title id is read from the parent node, which is the person that owns the
			// location (findPersonLocation reads locations as children of the person node).
			final Title title = titleLogic.findById(NodeUtils.getString(node.getParent(), "title"));
			return PersonLocation.getInstance(node, title);
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public boolean hasWeakReferences(final String id) {
		return personInfo.hasWeakReferences(id);
	}

	@Override
	public Person findByEmail(final String email) {
		Person person = null;

		// Same contract as findById: a null or empty email, or no match, gives null; a match is
		// loaded with all references.
		if (StringUtils.isNotEmpty(email)) {
			final Node node = personInfo.findByEmail(email);
			if (node != null) {
				person = getInstanceWithAllRef(node);
			}
		}

		return person;
	}

	/**
	 * Call-tree loader: a person with fully referenced positions plus items. A null or empty id,
	 * or a missing node, gives null.
	 */
	private Person getPersonWithFullRef(final String personId) {
		Person person = null;
		if (StringUtils.isNotEmpty(personId)) {
			final Node node = personInfo.findById(personId);

			if (node != null) {
				person = getInstanceWithAllFullRef(node);
				setItems(person);
			}
		}

		return person;
	}

	/**
	 * Published is true only when the global configuration has a last-published time strictly
	 * after the person's creation time. A person created at the same instant or later counts as
	 * unpublished, and so does every person when there is no configuration.
	 */
	private void setPublished(final Person person) {
		final Configuration configuration = configurationLogic.findGlobalConfiguration();
		if (person != null) {
			person.setPublished(configuration != null && configuration.getLastPublishedDatetime() != null
					&& configuration.getLastPublishedDatetime().after(person.getCreatedDatetime()));
		}
	}

	@Override
	public void setItems(final Person person) {
		if (person != null) {
			// The item list is reloaded from the repository and replaces whatever list the person
			// held.
			final ItemList set = findAllItemsById(person.getId());
			person.setItemList(set);
		}
	}

	@Override
	public List<Person> findPersonCreatedAfter(final Date publishedDate) {
		final List<Person> persons = new ArrayList<>();

		// Each person is built with the DEFAULT loader, so it carries console and data groups but
		// no title or positions.
		final NodeIterator it = personInfo.findPersonCreatedAfter(publishedDate);
		while (it.hasNext()) {
			final Node node = it.nextNode();
			persons.add(getInstance(node));
		}

		return persons;
	}

	@Override
	public Person findByUsername(final String username) {
		Person person = null;
		final Node personNode = personInfo.findByUsername(username);
		if (personNode != null) {
			person = getInstanceWithAllRef(personNode);
		}
		return person;
	}

	@Override
	public List<ConsoleGroup> findConsoleGroups(final String personId) {
		try {
			// Console groups come from the bamboo:ConsoleGroup nodes reached through the person's
			// "consoleGroupAssignTo" weak references.
			final Node personNode = personInfo.findById(personId);
			final List<Node> groupNodeList = NodeUtils.getWeakReferences(personNode, "consoleGroupAssignTo",
					"bamboo:ConsoleGroup");
			return ConsoleGroup.getInstance(groupNodeList);
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public List<DataGroup> findDataGroups(final String personId) {
		try {
			final Node personNode = personInfo.findById(personId);
			// An empty or null id yields null instead of a list. Otherwise groups come from the
			// "dataGroupAssignTo" weak references.
			if (!StringUtils.isNotEmpty(personId)) {
				return null;
			} else {
				final List<Node> groupNodeList = NodeUtils.getWeakReferences(personNode, "dataGroupAssignTo",
						"bamboo:DataGroup");
				return DataGroup.getInstance(groupNodeList);
			}
		} catch (final RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	@Override
	public void updateLastLoggedIn(final Person person, final Date date) {
		// The flag tells the save not to bump the last-modified time. The write goes straight
		// through personInfo, so no token or XMPP step runs.
		person.setSkipUpdateLastModifiedDatetime(true);
		person.setLastLoggedIn(date);
		personInfo.save(person);
	}

	@Override
	public boolean emailAccountDetails(final Person person) {
		boolean status = true;
		// A fresh clear password is set with the reset flag and saved through save(Person), which
		// covers the token, auth details and XMPP sync. Then the LDAP password is changed.
		final String newClearPassword = authLogic.generateClearPassword();
		person.setPassword(newClearPassword);
		person.setPasswordReset(true);
		save(person);

		// The repository save above has already happened when this runs. Only an LDAP SUCCESS
		// sends the account-details email; any other result returns false with no email.
		final LdapUtils.LdapResult ldapResult = changeUserPassword(person);
		if (LdapUtils.LdapResult.SUCCESS.equals(ldapResult)) {
			emailLogic.sendAccountDetailsEmail(person, newClearPassword);
		} else {
			status = false;
		}

		return status;
	}

	@Override
	public String reverseGeocode(final String longitude, final String latitude) {
		return googleMapGeocodeInfo.reverseGeocode(longitude, latitude);
	}

	@Override
	public void requestLocation(final DataGroupAndFieldSearchCriteria searchCriteria, final boolean emergency) {
		// Only data groups with an active LMT profile are kept. Every person in those groups is
		// sent a location request over XMPP, addressed by the email stored on the node. The
		// emergency flag picks the emergency variant.
		if (searchCriteria != null && !searchCriteria.getDataGroups().isEmpty()) {
			final List<DataGroup> lmtEnabledDataGroups = new ArrayList<>();
			for (final DataGroup dataGroup : searchCriteria.getDataGroups()) {
				if (locateMyTeamProfileInfo.hasActiveLMTProfile(dataGroup.getId())) {
					lmtEnabledDataGroups.add(dataGroup);
				}
			}

			// The filtered list is passed even when no group qualified. A null iterator means no
			// requests are sent.
			final NodeIterator it = personInfo.findPersonByDataGroups(lmtEnabledDataGroups);
			if (it != null) {
				while (it.hasNext()) {
					final Node node = it.nextNode();
					final String email = NodeUtils.getString(node, "email");
					if (emergency) {
						xmppLogic.emergencyRequestLocation(email);
					} else {
						xmppLogic.requestLocation(email);
					}
				}
			}
		}
	}

	@Override
	public void appendBBDevicesToItems(final String personId) {
		// Existing PIN values are collected so a device already listed is not added again. Each
		// new PIN is added to the set too, so a device id repeated among the licencees is stored
		// once.
		final Set<String> existingPINs = new HashSet<>();

		for (final Item item : findAllItemsById(personId).getItems()) {
			if ("pin".equals(item.getType())) {
				existingPINs.add(item.getValue());
			}
		}

		for (final Licencee dev : licenceeLogic.findAll(personId)) {
			// Only active licencees with client type "blackberry" qualify. The new item uses the
			// device id as both name and value, with type "pin".
			if ("blackberry".equals(dev.getClientType()) && "active".equals(dev.getStatusCode())
					&& !existingPINs.contains(dev.getDeviceId())) {
				final Item item = new Item();
				item.setName(dev.getDeviceId());
				item.setValue(dev.getDeviceId());
				item.setType("pin");
				save(personId, item);
				existingPINs.add(dev.getDeviceId());
			}
		}
	}

	@Override
	public LdapUtils.LdapResult addUserToLdap(final Person person) {
		// Only the "opends" LDAP type writes to LDAP. Any other type reports SUCCESS without doing
		// anything, and exceptions are turned into a result by LdapUtils.processLdapException.
		if ("opends".equals(Constants.LDAP_TYPE)) {
			try {
				personLdapInfo.save(person);
			} catch (final Exception e) {
				return LdapUtils.processLdapException(e);
			}
		}

		return LdapUtils.LdapResult.SUCCESS;
	}

	@Override
	public LdapUtils.LdapResult changeUserPassword(final Person person) {
		// Same pattern as addUserToLdap: "opends" changes the LDAP password, and other types
		// report SUCCESS untouched.
		if ("opends".equals(Constants.LDAP_TYPE)) {
			try {
				personLdapInfo.changeUserPassword(person);
			} catch (final Exception e) {
				return LdapUtils.processLdapException(e);
			}
		}

		return LdapUtils.LdapResult.SUCCESS;
	}

	@Override
	public LdapUtils.LdapResult changePassword(final String username, final String currentPassword,
			final String newPassword) {
		// After LDAP accepts the change, the person's reset flag is cleared and saved. An
		// exception from the LDAP call, the lookup or the save is mapped to an LDAP result. Other
		// LDAP types return SUCCESS and leave the flag as it was.
		if ("opends".equals(Constants.LDAP_TYPE)) {
			try {
				personLdapInfo.changePassword(username, currentPassword, newPassword);

				final Person person = findByUsername(username);
				person.setPasswordReset(false);
				save(person);
			} catch (final Exception e) {
				return LdapUtils.processLdapException(e);
			}
		}

		return LdapUtils.LdapResult.SUCCESS;
	}

	@Override
	public Set<String> findPersonAffectedByThisNode(final MessageSourceAccessor msa, final Node node) {
		// A progress message naming the node is pushed to the browser. The node's id is then used
		// as the person id for the call tree.
		BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " "
				+ NodeUtils.getString(node, "name"));
		final Set<String> personIds = findPersonCallTree(msa, NodeUtils.getNodeId(node));
		return personIds;
	}

	@Override
	public Set<String> findPersonCallTree(final MessageSourceAccessor msa, final String personId) {
		// Collects the ids of the supervisors, the person, the direct reports and their reports,
		// which are the two levels getCallTrees builds. The set drops an id that appears in more
		// than one place.
		final Set<String> personIds = new HashSet<>();
		final CallTrees calltrees = getCallTrees(personId);
		if (calltrees != null) {
			for (final CallTree calltree : calltrees.getCallTrees()) {
				final List<Person> supervisors = calltree.getSupervisorList();
				if (supervisors != null && !supervisors.isEmpty()) {
					personIds.addAll(Person.getIds(supervisors));
				}

				final PersonTree personTree = calltree.getPersonTree();
				if (personTree != null) {
					final Person currentPerson = personTree.getPerson();
					if (currentPerson != null) {
						personIds.add(currentPerson.getId());
					}

					// The two nested loops read exactly children and grandchildren, matching the
					// depth limit in getChildrenHierarchy.
					if (personTree.getChild() != null && !personTree.getChild().isEmpty()) {
						for (final PersonTree personTree1 : personTree.getChild()) {
							personIds.add(personTree1.getPerson().getId());
							if (personTree1.getChild() != null && !personTree1.getChild().isEmpty()) {
								for (final PersonTree personTree2 : personTree1.getChild()) {
									personIds.add(personTree2.getPerson().getId());
								}
							}
						}
					}
				}
			}
		}
		return personIds;
	}

	@Override
	public CallTrees getCallTrees(final String personId) {
		// getCallTrees builds exactly one CallTree in the list. The person is loaded with fully
		// referenced positions, so their reportsTo and assignTo links can be followed.
		final CallTrees callTrees = new CallTrees();
		final List<CallTree> callTreeItems = new ArrayList<>();

		final CallTree mainCallTree = new CallTree();
		final PersonTree personTree = new PersonTree();

		callTreeItems.add(mainCallTree);
		callTrees.setCallTrees(callTreeItems);

		final Person person = getPersonWithFullRef(personId);
		List<Position> currentPositionList = null;

		// With positions present, supervisors are de-duplicated and sorted by name, and an empty
		// list is stored when there are none.
		if (person != null && person.getPositions() != null) {
			currentPositionList = person.getPositions();
			final List<Person> reportsToPersons = getSupervisor(person, currentPositionList);

			if (reportsToPersons != null && reportsToPersons.size() > 0) {
				mainCallTree.setSupervisorList(Person.sortByName(Person.uniqueList(reportsToPersons)));
			} else {
				mainCallTree.setSupervisorList(new ArrayList<Person>());
			}
			personTree.setPerson(person);
			mainCallTree.setPersonTree(personTree);

			// All positions are loaded once and handed down the recursion, so each level scans
			// this same list instead of querying again.
			final List<Position> allPositionsList = positionLogic.find(null, true);
			// Direct reports are the persons assigned to any position whose reportsTo is one of
			// this person's positions.
			final List<Person> assignedPersons = getChildNodes(currentPositionList, allPositionsList);
			getChildTree(person, Person.sortByName(Person.uniqueList(assignedPersons)), personTree, allPositionsList);
		} else {
			// no person or no positions: the tree holds only the (possibly null) person
			personTree.setPerson(person);
			mainCallTree.setPersonTree(personTree);
		}
		return callTrees;
	}

	/**
	 * For each of the person's positions whose superior position has assigned persons, two
	 * dataGroupIds checks must pass. The first compares the position with its superior, and the
	 * second compares the person with each supervisor. A supervisor reached through several
	 * positions is added each time, and the caller removes the repeats.
	 */
	private List<Person> getSupervisor(final Person person, final List<Position> positionList) {
		final List<Person> supervisorList = new ArrayList<>();
		final Iterator<Position> it = positionList.iterator();
		Position currentPosition = null;
		Position superiorPosition = null;
		final Node personNode = personInfo.findById(person.getId());
		final String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
		while (positionList != null & it.hasNext()) {
			currentPosition = it.next();
			superiorPosition = currentPosition.getReportsTo();
			if (superiorPosition != null && superiorPosition.getAssignTo() != null
					&& superiorPosition.getAssignTo().size() > 0) {
				// Both positions are re-read from the repository to get their dataGroupIds
				// strings.
				final Node positionNode = positionInfo.findById(currentPosition.getId());
				final Node superiorPositionNode = positionInfo.findById(superiorPosition.getId());
				final String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				final String superiorPositionDataGroupIdsStr = NodeUtils.getString(superiorPositionNode, "dataGroupIds");

				final boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr,
						superiorPositionDataGroupIdsStr);
				if (hasPermission) {
					for (final Person supervisor : superiorPosition.getAssignTo()) {
						final Node supervisorNode = personInfo.findById(supervisor.getId());
						final String supervisorDataGroupIdsStr = NodeUtils.getString(supervisorNode, "dataGroupIds");

						final boolean supervisorHasPermission = EclipseStringUtils
								.stringListContains(personDataGroupIdsStr, supervisorDataGroupIdsStr);
						if (supervisorHasPermission) {
							supervisorList.add(supervisor);
						}
					}
				}
			}
		}
		return supervisorList;
	}

	/**
	 * Adds each permitted direct report under the root tree and expands it one more level. A child
	 * with no positions is reloaded with findById and, if still without positions, with
	 * getPersonWithFullRef.
	 */
	private void getChildTree(final Person person, final List<Person> personList,
			final PersonTree referringPersonTree, final List<Position> allPositionsList) {
		List<Position> position = null;
		int depth = 1;
		if (personList != null) {
			final Iterator<Person> it = personList.iterator();
			while (it.hasNext()) {
				final PersonTree personTree = new PersonTree();
				Person childPerson = it.next();

				final Node childPersonNode = personInfo.findById(childPerson.getId());
				final Node personNode = personInfo.findById(referringPersonTree.getPerson().getId());
				final String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				final String childPersonDataGroupIdsStr = NodeUtils.getString(childPersonNode, "dataGroupIds");
				// The child is kept only when stringListContains passes with the child's
				// dataGroupIds first and the referring person's second.
				final boolean hasPermission = EclipseStringUtils.stringListContains(childPersonDataGroupIdsStr,
						personDataGroupIdsStr);
				if (hasPermission) {

					personTree.setPerson(childPerson);
					referringPersonTree.setChild(personTree);
					Person personObj = null;

					if (childPerson.getPositions() == null) { // if position for
						// this person
						// object is null
						// then find out
						// and set it.
						childPerson = findById(childPerson.getId());
					}

					position = childPerson.getPositions();
					if (position == null) {
						personObj = getPersonWithFullRef(childPerson.getId()); // if
						// position
						// is
						// still
						// null
						position = personObj.getPositions(); // then find and
						// set it, so that
						// it can get the
						// position
					}
					// Children are expanded with depth 2. getChildrenHierarchy adds people only
					// while depth is at most 2, so children get their own reports and those
					// grandchildren get none.
					depth++;
					getChildrenHierarchy(childPerson, position, personTree, depth, allPositionsList);
					depth--;
				}
			}
		}
	}

	/**
	 * Scans every position and gathers the persons assigned to those whose reportsTo id matches
	 * one of the given positions, ignoring case. For example, if P2 (holding A) and P3 (holding B
	 * and C) report to P1, the list is A, B, C. Repeats are possible.
	 */
	private List<Person> getChildNodes(final List<Position> currentPositionList, final List<Position> allPositionsList) {
		final List<Person> childPersons = new ArrayList<Person>();
		Position pos = null;
		final Iterator<Position> iterator = allPositionsList.iterator();
		if (currentPositionList != null) {
			while (iterator != null && iterator.hasNext()) {
				pos = iterator.next();
				for (final Position userPosition : currentPositionList) {
					// Positions with no reportsTo are skipped.
					if (pos.getReportsTo() != null && pos.getReportsTo().getId().equalsIgnoreCase(userPosition.getId())) {
						childPersons.addAll(pos.getAssignTo());
					}
				}
			}
		}
		return childPersons;
	}

	private void getChildrenHierarchy(final Person person, final List<Position> currentPositionList,
			final PersonTree referingPersonTree, int depth, final List<Position> allPositionsList) {
		// Adds this person's permitted children to the tree, descending while depth is at most 2
		List<Person> personList = new ArrayList<Person>();
		// The person's own positions are first filtered by a dataGroupIds check against the
		// person. Only the permitted positions supply children.
		final List<Position> filteredCurrentPositionList = new ArrayList<Position>();
		final Node personNode = personInfo.findById(person.getId());
		if (currentPositionList != null) {
			for (final Position position : currentPositionList) {
				final Node positionNode = positionInfo.findById(position.getId());
				final String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				final String positionDataGroupIdsStr = NodeUtils.getString(positionNode, "dataGroupIds");
				final boolean hasPermission = EclipseStringUtils.stringListContains(positionDataGroupIdsStr,
						personDataGroupIdsStr);
				if (hasPermission) {
					filteredCurrentPositionList.add(position);
				}
			}
		}

		personList = getChildNodes(filteredCurrentPositionList, allPositionsList);
		personList = Person.sortByName(Person.uniqueList(personList));

		Person childObj = null;
		final Iterator<Person> iterator = personList.iterator();
		// At depth 3, reached by grandchildren, the queries above still run but no one is added,
		// which ends the tree.
		if (depth <= 2) {
			while (iterator != null && iterator.hasNext()) {
				childObj = iterator.next();
				final Node childPersonNode = personInfo.findById(childObj.getId());
				final String personDataGroupIdsStr = NodeUtils.getString(personNode, "dataGroupIds");
				final String childPersonDataGroupIdsStr = NodeUtils.getString(childPersonNode, "dataGroupIds");
				final boolean hasPermission = EclipseStringUtils.stringListContains(childPersonDataGroupIdsStr,
						personDataGroupIdsStr);
				if (hasPermission) {
					final PersonTree personTreeChild = new PersonTree();
					personTreeChild.setPerson(childObj);
					referingPersonTree.setChild(personTreeChild);

					if (childObj.getPositions() == null) {
						childObj = findById(childObj.getId());
					}
					// Traced from getChildTree, a child arrives with depth 2, so each grandchild
					// recurses with depth 3 and adds nothing. Unlike getChildTree, only the
					// findById fallback is used for missing positions.
					depth++;
					getChildrenHierarchy(childObj, childObj.getPositions(), personTreeChild, depth, allPositionsList);
					depth--;
				}
			}
		}
	}

	@Override
	public String[] findMobileNumber(final Person person) {
		// Collects the values of items typed "mobile", in item order. With none, the result is an
		// empty array.
		final List<String> mobileNumbers = new ArrayList<>();
		final ItemList itemList = findAllItemsById(person.getId());
		if (itemList != null && itemList.getItems() != null) {
			for (final Item item : itemList.getItems()) {
				if (item.getType().equals("mobile")) {
					mobileNumbers.add(item.getValue());
				}
			}
		}
		return mobileNumbers.toArray(new String[0]);
	}

	@Override
	public Person findByMobileNumber(final String mobileNumber) {
		Person person = null;
		// A match is built with plain node fields only.
		final Node personNode = personInfo.findByMobileNumber(mobileNumber);
		if (personNode != null) {
			person = getInstanceWithNoRef(personNode);
		}

		return person;
	}

	@Override
	public List<ArrayList<Person>> getCallTreesGrouped(final String personId) {

		// The result has four lists in fixed order: supervisors, the person, direct reports and
		// their reports. All four come from the single CallTree that getCallTrees returns.
		final ArrayList<ArrayList<Person>> groupedCallTree = new ArrayList<>();

		final ArrayList<Person> supervisorList = new ArrayList<>();
		final ArrayList<Person> user = new ArrayList<>();
		final ArrayList<Person> subOrdinatesList = new ArrayList<>();
		final ArrayList<Person> subSubOrdinatesList = new ArrayList<>();

		final CallTrees callTrees = getCallTrees(personId);
		final List<CallTree> callTree = callTrees.getCallTrees();

		for (final CallTree ct : callTree) {
			if ((ct.getSupervisorList() != null && !ct.getSupervisorList().isEmpty())) {

				supervisorList.addAll(ct.getSupervisorList());

			}
			final PersonTree pt = ct.getPersonTree();
			if (pt != null) {
				user.add(pt.getPerson());
				for (final PersonTree subPt : pt.getChild()) {
					subOrdinatesList.add(subPt.getPerson());

					for (final PersonTree subSubPt : subPt.getChild()) {
						subSubOrdinatesList.add(subSubPt.getPerson());
					}

				}
			}
		}
		groupedCallTree.add(supervisorList);
		groupedCallTree.add(user);
		groupedCallTree.add(subOrdinatesList);
		groupedCallTree.add(subSubOrdinatesList);

		return groupedCallTree;
	}

	@Override
	public Person findByExternalId(final String externalId) {
		Person person = null;
		// Found persons get all references. The bulk delete below relies on this lookup.
		final Node node = personInfo.findByExternalId(externalId);
		if (node != null) {
			person = getInstanceWithAllRef(node);
		}
		return person;
	}

	@Override
	public List<Person> findPersonsInDataGroups(final List<DataGroup> dataGroups) {
		final List<Person> personsList = new ArrayList<>();
		// Null or empty groups give an empty list. Otherwise each person is loaded with all
		// references plus items, and the list is sorted by name.
		if (dataGroups != null && !dataGroups.isEmpty()) {
			final NodeIterator it = personInfo.findPersonByDataGroups(dataGroups);
			if (it != null) {
				while (it.hasNext()) {
					final Node node = it.nextNode();
					if (node != null) {
						final Person person = getInstanceWithAllRef(node);
						setItems(person);
						personsList.add(person);
					}
				}
			}
		}

		return Person.sortByName(personsList);
	}

	@Override
	public void delete(final List<PersonApiRequest.PersonApi> persons) {
		if (persons != null) {
			for (final PersonApiRequest.PersonApi personApi : persons) {
				// Unknown external ids are skipped. Each person found goes through delete(Person),
				// which reloads it and removes it from XMPP, from LDAP when the type is "opends",
				// and from the repository.
				final Person person = findByExternalId(personApi.getExternalId());
				if (person != null) {
					delete(person);
				}
			}
		}
	}
}
