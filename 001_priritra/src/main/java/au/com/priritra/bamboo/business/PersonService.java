/*
 * Declares the person operations: storage of persons with their items, locations, positions, data
 * groups and console groups; lookups by id, email, external id and keyword; registration and bulk
 * messaging; LDAP account and password changes; location requests and reverse geocoding; and bulk
 * save and delete of inbound PersonApi items. BulkSendResult, nested here, carries what
 * sendBulkMessages did.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.CustomTimeZone;
import au.com.priritra.bamboo.model.api.admin.BulkSend;
import au.com.priritra.bamboo.model.api.admin.Items;
import au.com.priritra.bamboo.model.api.admin.Persons;
import au.com.priritra.bamboo.model.api.inbound.PersonApiRequest;
import au.com.priritra.bamboo.model.api.pub.CallTrees;
import au.com.priritra.bamboo.model.api.pub.PersonsApi;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.jcr.Picklist;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.List;
import java.util.Map;

public interface PersonService {
	void save(Person person);
	void save(String nodeId, Item item);
	void save(String nodeId, PersonLocation location);
	void rename(String oldName, Person person);
	void delete(Person person);
	void delete(Item item);
	Person findById(String nodeId);
	/**
	 * Takes one of PersonLogic.LOAD_TYPES, so the caller chooses the load type; the one-argument
	 * overload passes none.
	 */
	Person findById(String nodeId, PersonLogic.LOAD_TYPES loadType);
	List<Person> findAll();
	PersonsApi findAllApi();
	List<Picklist> findByKeyword(SearchCriteria criteria);
	List<Person> findContacts(String nodeId);
	Persons findPersons(SearchCriteria criteria);
	Persons findPersonListWithAction(SearchCriteria criteria);
	Items findAllItemsById(String nodeId);
	boolean hasWeakReferences(String id);
	Person findByEmail(String email);
	void sendRegistrationEmail(String id);
	void sendRegistrationSMS(String id);
	/**
	 * Returns the nested BulkSendResult rather than void, so callers can tell whether sending was
	 * queued and how many persons and messages it covered.
	 */
	BulkSendResult sendBulkMessages(List<String> personIds, BulkSend bulkSend, String hostUrl);
	CallTrees getCallTrees(String id);
	boolean emailAccountDetails(Person person);
	List<CustomTimeZone> getTimezones();
	Person findLoggedInUser();
	void savePersonWithPositionsAndDataGroups(Person person);
    void savePersonWithConsoleGroups(Person person);
	List<DataGroup> findDataGroups(String id);
    /**
     * Each of the three LDAP methods returns an LdapUtils.LdapResult that callers inspect for the
     * outcome.
     */
    LdapUtils.LdapResult addUserToLdap(Person person);
    LdapUtils.LdapResult changeUserPassword(Person person);
    /**
     * Works from a username and both passwords, unlike changeUserPassword, which takes a Person.
     */
    LdapUtils.LdapResult changePassword(String username, String oldPass, String newPass);
    List<PersonLocation> findPersonLocations(DataGroupAndFieldSearchCriteria searchCriteria);
	Map<String, String> reverseGeocode(String latitude, String longitude);
	void requestLocation(DataGroupAndFieldSearchCriteria searchCriteria, boolean requestLocation);
	void removeUserFromXMPP(Person person);
	List<Person> findPersonsInDataGroups(List<DataGroup> dataGroups);

    void save(List<PersonApiRequest.PersonApi> person);
    Person findByExternalId(String externalId);
	void delete(List<PersonApiRequest.PersonApi> personApis);

	/**
	 * What a bulk send did: queued when the messages go out on a background thread.
	 */
	class BulkSendResult {
		/**
		 * Final and set only by the constructor, so a result cannot change after it is built;
		 * being nested in an interface, the class is implicitly public and static.
		 */
		private final boolean queued;
		private final int numPersonsTargeted;
		/**
		 * Kept as a count separate from numPersonsTargeted.
		 */
		private final int numMessagesSentOrQueued;

		public BulkSendResult(boolean queued, int numPersonsTargeted, int numMessagesSentOrQueued) {
			this.queued = queued;
			this.numPersonsTargeted = numPersonsTargeted;
			this.numMessagesSentOrQueued = numMessagesSentOrQueued;
		}

		public boolean isQueued() {
			return queued;
		}

		public int getNumPersonsTargeted() {
			return numPersonsTargeted;
		}

		public int getNumMessagesSentOrQueued() {
			return numMessagesSentOrQueued;
		}
	}
}
