/*
 * Transactional Spring service for data groups that hands storage and lookups to DataGroupLogic
 * and keeps the link between data groups and people consistent on both sides. Every method except
 * save passes straight through to the logic; findDataGroups also wraps its result. save writes the
 * group, then loads each affected Person through PersonService, adds the group to or removes it
 * from that person's data group list, and saves the person. For an existing group, save compares
 * the stored assignee list with the incoming one, edits the stored list in place, and copies it
 * onto the incoming group before the final write.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.DataGroupService;
import au.com.priritra.bamboo.business.PersonService;
import au.com.priritra.bamboo.business.service.logic.DataGroupLogic;
import au.com.priritra.bamboo.model.api.admin.DataGroups;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("dataGroupService")
@Transactional
public class DataGroupServiceImpl implements DataGroupService {
	/**
	 * Used only by save, to log each assignment change at debug level.
	 */
	private static final Log LOG = LogFactory.getLog(DataGroupServiceImpl.class);
	@Autowired
	private DataGroupLogic dataGroupLogic;

	/**
	 * Used by save to load, change and store the people on the other side of the group link.
	 */
	@Autowired
	private PersonService personService;

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DataGroupService#findById(java.lang. String)
	 */
	@Override
	@Transactional(readOnly = true)
	public DataGroup findById(String id) {
		DataGroup group = dataGroupLogic.findById(id);
		return group;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DataGroupService#save(au.com.priritra .bamboo.model.jcr. DataGroup)
	 */
	@SuppressWarnings("deprecation")
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(final DataGroup group) {
		// StringUtils.isEmpty is true for both null and empty ids, so either marks a new group; it
		// is stored before any person is made to reference it.
		if (StringUtils.isEmpty(group.getId())) {
			dataGroupLogic.save(group);
			// A null assignee list counts as empty. Each assignee is reloaded by id, so the stored
			// person, not the incoming copy, gets the group and is saved.
			for (final Person person : null == group.getAssignTo() ? new ArrayList<Person>() : group.getAssignTo()) {
				final Person savedPerson = personService.findById(person.getId());
				savedPerson.getDataGroups().add(group);
				personService.save(savedPerson);
				LOG.debug("Added person " + person.getName() + " to new data group " + group.getName());
			}
		} else {
			// Starts empty, so an id with no stored group yields no removals and every incoming
			// assignee counts as an addition.
			List<Person> savedAssignTos = new ArrayList<Person>();
			final DataGroup savedDataGroup = dataGroupLogic.findById(group.getId());
			if (null != savedDataGroup) {
				savedAssignTos = savedDataGroup.getAssignTo();
			}
			// Every known person; a stored assignee is dropped only if it also appears here.
			final List<Person> currentDataGroupAccessibleAssignTos = personService.findAll();
			List<Person> currentDataGroupNewAssignTos = group.getAssignTo();
			final List<Person> assignToListToBeAdded = new ArrayList<Person>();
			final List<Person> assignToListToBeRemoved = new ArrayList<Person>();

			if (currentDataGroupNewAssignTos == null) {
				currentDataGroupNewAssignTos = new ArrayList<Person>();
			}

			// Additions are incoming minus stored; List.contains compares using Person.equals.
			for (final Person person : currentDataGroupNewAssignTos) {
				if (!savedAssignTos.contains(person)) {
					assignToListToBeAdded.add(person);
				}
			}
			// Removals are stored minus incoming, limited to people in the full list. Example:
			// stored [A, B], incoming [B, C], all three known, gives C added and A removed.
			for (final Person person : savedAssignTos) {
				if (!currentDataGroupNewAssignTos.contains(person)) {
					if (currentDataGroupAccessibleAssignTos.contains(person)) {
						assignToListToBeRemoved.add(person);
					}
				}
			}

			// Each addition is applied on both sides: to the stored group's list, which is created
			// if null, and to the person's data group list.
			for (final Person person : assignToListToBeAdded) {
				if (null != savedDataGroup) {
					if (null == savedDataGroup.getAssignTo()) {
						savedDataGroup.setAssignTo(new ArrayList<Person>());
					}
					savedDataGroup.getAssignTo().add(person);
				}
				final Person savedPerson = personService.findById(person.getId());
				savedPerson.getDataGroups().add(group);
				personService.save(savedPerson);
				LOG.debug("Added person " + person.getName() + " to data group " + group.getName());
			}
			// Removals mirror additions. The removal list is built only from the stored group's
			// assignees, so the stored group exists on this path.
			for (final Person person : assignToListToBeRemoved) {
				savedDataGroup.getAssignTo().remove(person);
				final Person savedPerson = personService.findById(person.getId());
				savedPerson.getDataGroups().remove(group);
				personService.save(savedPerson);
				LOG.debug("Removed person " + person.getName() + " from data group " + group.getName());
			}
			// The incoming group takes the stored list as edited above, so the example ends with
			// [B, C]. If no stored group was found, the incoming list is kept.
			if (null != savedDataGroup) {
				group.setAssignTo(savedDataGroup.getAssignTo());
			}
			// The group is written last, after all person updates.
			dataGroupLogic.save(group);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DataGroupService#delete(au.com.priritra .bamboo.model.jcr. DataGroup)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void delete(final DataGroup group) {
		dataGroupLogic.delete(group);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.DataGroupService#rename(java.lang.String,
	 * au.com.priritra .bamboo.model.jcr.DataGroup)
	 */
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void rename(final String fromGroupId, final DataGroup group) {
		dataGroupLogic.rename(fromGroupId, group);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see au.com.priritra.bamboo.business.DataGroupService#findAll()
	 */
	@Override
	@Transactional(readOnly = true)
	public List<DataGroup> findAll() {
		// Uses the same find as findDataGroups, with null criteria.
		return dataGroupLogic.find(null);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * au.com.priritra.bamboo.business.DataGroupService#findDataGroups(au.com.priritra.bamboo
	 * .model.searchcriteria.SearchCriteria)
	 */
	@Override
	@Transactional(readOnly = true)
	public DataGroups findDataGroups(final SearchCriteria searchCriteria) {
		// Wraps the logic's search result in the DataGroups container.
		DataGroups dataGroups = new DataGroups();
		final List<DataGroup> list = dataGroupLogic.find(searchCriteria);
		dataGroups.setItems(list);
		return dataGroups;
	}

	@Override
	@Transactional(readOnly = true)
	public boolean hasWeakReferences(final String id) {
		return dataGroupLogic.hasWeakReferences(id);
	}

	@Override
	@Transactional(readOnly = true)
	public DataGroup findByName(final String name) {
		final DataGroup group = dataGroupLogic.findByName(name);
		return group;
	}

	@Override
	@Transactional(readOnly = true)
	public DataGroup findByExternalId(final String externalId) {
		return dataGroupLogic.findByExternalId(externalId);
	}
}
