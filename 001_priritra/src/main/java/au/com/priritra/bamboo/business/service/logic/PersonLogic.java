/*
 * Contract for person operations. It covers persisting persons, their items and locations, lookups
 * by many keys, LDAP account and password calls, geocoding, location requests, call tree queries
 * and deletion driven by API request lists.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.inbound.PersonApiRequest;
import au.com.priritra.bamboo.model.api.pub.CallTrees;
import au.com.priritra.bamboo.model.jcr.ConsoleGroup;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.jcr.Picklist;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.LdapUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;

import org.springframework.context.support.MessageSourceAccessor;

public interface PersonLogic {

	/**
	 * A public interface constant, so callers and implementations read one shared value, 2.
	 */
	public static final int CALL_TREE_CHILD_DEPTH = 2;

	/**
	 * The values accepted by findById(String, LOAD_TYPES).
	 */
	public static enum LOAD_TYPES {
		DEFAULT, 
		LOAD_ALL_REFS,
		LOAD_TITLE,
		NO_REFS
	}

	void save(Person person);

	void save(String imaId, Item item);

	void save(String personId, PersonLocation personLocation);

	void delete(Person person);
	
	void rename(String fromId, Person newPerson);

	void delete(Item item);

	Person findById(String id);

	Person findById(String id, LOAD_TYPES loadType);

	List<Person> findByIds(String[] ids);

	List<Person> findByIosBundleId(String iosBundleId);

	List<Person> find(SearchCriteria searchCriteria, boolean areSubPersonsIncluded);
	
	List<String> find(String firstName, String lastName, String email, String phoneNumber);

	List<Picklist> findByKeyword(SearchCriteria searchCriteria);

	ItemList findAllItemsById(String id);

	PersonLocation findPersonLocation(String id);

	List<PersonLocation> findPersonLocations(DataGroupAndFieldSearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);
	
	Person findByEmail(String email);
	
	void setItems(Person person);
	
	List<Person> findPersonCreatedAfter(Date date);
	
	public Person findByUsername(String username);
	
	List<ConsoleGroup> findConsoleGroups(String personId);
	
	List<DataGroup> findDataGroups(String personId);
	
	void updateLastLoggedIn(Person person, Date currentTime);
	
	boolean emailAccountDetails(Person person);
	
	String reverseGeocode(String latitude, String longitude);
	
	/**
	 * final on an interface parameter binds no implementation; each implementation declares its
	 * own parameter modifiers.
	 */
	void requestLocation(DataGroupAndFieldSearchCriteria searchCriteria, final boolean isASX);
	
	void appendBBDevicesToItems(String personId);
	
	LdapUtils.LdapResult addUserToLdap(Person person);
	
	LdapUtils.LdapResult changeUserPassword(Person person);
	
	LdapUtils.LdapResult changePassword(String username, String oldPassword, String newPassword);
	
	/**
	 * Same signature as the office and optional alert versions, so each kind of node can report
	 * the person ids it affects.
	 */
	Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node);
	
	/**
	 * Takes a node id and returns a set of person ids; OfficeLogicImpl merges these sets across
	 * all persons linked to an office.
	 */
	Set<String> findPersonCallTree(MessageSourceAccessor msa, String nodeId);
	
	CallTrees getCallTrees(String personId);

	String[] findMobileNumber(Person person);
	
	Person findByMobileNumber(String mobileNumber);

	List<ArrayList<Person>> getCallTreesGrouped(String id);
	
	List<Person> findPersonsInDataGroups(List<DataGroup> dataGroups);

	Person findByExternalId(String externalPersonId);

	void delete(List<PersonApiRequest.PersonApi> personApis);
	
}
