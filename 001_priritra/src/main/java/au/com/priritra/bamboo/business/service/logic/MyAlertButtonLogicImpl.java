/*
 * Manages a person's alert button records through MyAlertButtonInfo. Activation either revives the
 * person's existing active record or creates a new one, and only in the second case emails and
 * texts the recipients of matching optional alerts and of the mandatory alert. Deactivation marks
 * the active record and adds notes. Every note goes through save(id, note), which fills in a
 * missing timestamp. Lookups build MyAlertButton objects with or without their data groups
 * resolved.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.MyAlertButtonInfo;
import au.com.priritra.bamboo.model.api.admin.MyAlertNotes;
import au.com.priritra.bamboo.model.jcr.ItemList;
import au.com.priritra.bamboo.model.jcr.MandatoryAlert;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("myAlertLogic")
@Transactional
public class MyAlertButtonLogicImpl implements MyAlertButtonLogic {

	private static final Log LOG = LogFactory.getLog(MyAlertButtonLogicImpl.class);

	@Autowired
	private MyAlertButtonInfo myAlertButtonInfo;

	@Autowired
	private DataGroupLogic dataGroupLogic;

	@Autowired
	private OptionalAlertLogic optionalAlertLogic;
	
	@Autowired
	private MandatoryAlertLogic mandatoryAlertLogic;
	
	@Autowired
	private PersonLogic personLogic;
	
	@Autowired
	private EmailLogic emailLogic;

	@Autowired
	private SMSLogic smsLogic;
	
	@Override
	public void save(MyAlertButton myAlert) {
		myAlertButtonInfo.save(myAlert);
	}

	@Override
	public void delete(MyAlertButton myAlert) {
		myAlertButtonInfo.delete(myAlert);
	}

	/**
	 * This single-argument lookup resolves data groups, whereas find(SearchCriteria) defaults to
	 * not loading them.
	 */
	@Override
	public MyAlertButton findById(String id) {
		return findById(id, true);
	}
	
	@Override
	public MyAlertButton findById(String id, boolean loadAllRefs) {
		Node node = myAlertButtonInfo.findById(id);
		MyAlertButton myAlert = null;
		if (loadAllRefs) {
			myAlert = getInstanceWithRef(node);
		} else {
			myAlert = getInstance(node);
		}
		return myAlert;
	}

	/**
	 * Builds the button with null in place of data groups, for callers that do not need them.
	 */
	private MyAlertButton getInstance(Node node) {
		try {
			return MyAlertButton.getInstance(node, null);
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}

	/**
	 * Resolves the node's dataGroups id list through DataGroupLogic before building the button.
	 */
	private MyAlertButton getInstanceWithRef(Node node) {
		try {
			return MyAlertButton.getInstance(node,
					dataGroupLogic.findByIds(NodeUtils.getStrings(node, "dataGroups")));
		} catch (RepositoryException re) {
			throw new RuntimeException(re);
		}
	}
	
	/**
	 * Buttons come without data groups, and null results are left out, so the list can be shorter
	 * than ids.
	 */
	public List<MyAlertButton> findByIds(String[] ids) {
		List<MyAlertButton> myAlertList = new ArrayList<MyAlertButton>();
		for (String id : ids){
			Node node = myAlertButtonInfo.findById(id);
			MyAlertButton myAlert = getInstance(node);
			if (myAlert != null) {
				myAlertList.add(myAlert);
			}
		}
		return myAlertList;
	}

	@Override
	public List<MyAlertButton> find(SearchCriteria searchCriteria) {
		return find(searchCriteria, false);
	}

	/**
	 * loadRefs picks between the two builders above for every node; results keep the iterator's
	 * order.
	 */
	public List<MyAlertButton> find(SearchCriteria searchCriteria, boolean loadRefs) {
		List<MyAlertButton> myAlerts = new ArrayList<MyAlertButton>();
		NodeIterator nodeIterator = myAlertButtonInfo.find(searchCriteria);
		while (nodeIterator.hasNext()){
			Node node = nodeIterator.nextNode();
			if (loadRefs) {
				myAlerts.add(getInstanceWithRef(node));
			} else {
				myAlerts.add(getInstance(node));
			}
		}
		return myAlerts;
	}

	@Override
	public void activate(Person person) {
		// A null person, or one without an id, does nothing.
		if (person != null && StringUtils.isNotEmpty(person.getId())) {
			Node myAlertNode = myAlertButtonInfo.findActiveAlert(person.getId());
			// An alert still marked active is reused: its status is set again and a Reactivated
			// note is added, and no notifications are sent.
			if (myAlertNode != null) {
				MyAlertButton myAlert = getInstance(myAlertNode);
				myAlert.setStatus("Activated");
				myAlertButtonInfo.save(myAlert);

				MyAlertNote reactivatedNote = new MyAlertNote();
				reactivatedNote.setTimestamp(new Date().getTime());
				reactivatedNote.setNote("Reactivated");
				save(myAlert.getId(), reactivatedNote);
			} else {
				MyAlertButton myAlert = new MyAlertButton();
				myAlert.setPersonId(person.getId());
				myAlert.setPersonName(person.getName());
				myAlert.setEmail(person.getEmail());
				myAlert.setTimestamp(new Date().getTime());
				myAlert.setStatusCode("Activated");
				myAlert.setStatus("Activated");
				myAlert.setDataGroupIds(person.getDataGroupIds());
				
				// The button is written before its Activated note, which is attached by the
				// button's id.
				myAlertButtonInfo.save(myAlert);
				
				MyAlertNote activatedNote = new MyAlertNote();
				activatedNote.setTimestamp(new Date().getTime());
				activatedNote.setNote("Activated");
				save(myAlert.getId(),activatedNote);
				// Notifications go out only when a fresh record was created.
				sendAlert(person);
			}
		}
	}

	/**
	 * Optional alerts come from find(null, true), and each counts only if
	 * EclipseStringUtils.stringListContains accepts the person's data-group id string against the
	 * alert's. Each assignee then gets the person's item list by email and SMS. The mandatory
	 * alert, when present, goes to all its assignees with no data-group test, so someone on both
	 * lists is contacted twice.
	 */
	private void sendAlert(final Person fromPerson) {
		List<OptionalAlert> optionalAlerts = optionalAlertLogic.find(null,true);
		if (optionalAlerts != null && !optionalAlerts.isEmpty()) {
			for (OptionalAlert optionalAlert : optionalAlerts){
				String personDataGroupIds = fromPerson.getDataGroupIds();
				String optionalAlertDataGroupIds = optionalAlert.getDataGroupIds();
				boolean hasPermission = EclipseStringUtils.stringListContains(personDataGroupIds, optionalAlertDataGroupIds);
				if (hasPermission) {
					List<Person> alertPersons = optionalAlert.getAssignTo();
					if (alertPersons != null && !alertPersons.isEmpty()) {
						for (Person alertPerson : alertPersons) {
							ItemList personItems = personLogic.findAllItemsById(fromPerson.getId());
							emailLogic.sendAlertEmail(fromPerson, alertPerson, personItems);
							smsLogic.sendAlertSms(fromPerson, alertPerson, personItems);
						}
					}
				}
			}
		}
		
		MandatoryAlert mandatoryAlert = mandatoryAlertLogic.findMandatoryAlert();
		if(mandatoryAlert!=null)
		{
			List<Person> alertPersons = mandatoryAlert.getAssignTo();
			if (alertPersons != null && !alertPersons.isEmpty()) {
				for (Person alertPerson : alertPersons) {
					ItemList personItems = personLogic.findAllItemsById(fromPerson.getId());
					emailLogic.sendAlertEmail(fromPerson, alertPerson, personItems);
					smsLogic.sendAlertSms(fromPerson, alertPerson, personItems);
				}
			}
		}
	}
	
	@Override
	public void deactivate(final String personId, final String note) {
		// An empty personId does nothing; without an active record only an info log is written.
		if (StringUtils.isNotEmpty(personId)) {
			Node myAlertNode =  myAlertButtonInfo.findActiveAlert(personId);
			if (myAlertNode == null) {
				LOG.info("cannot find activated MyAlertButton for this person id=" + personId);
			} else {
				MyAlertButton myAlert = findById(NodeUtils.getNodeId(myAlertNode),true);
				myAlert.setStatusCode("De-activated");
				myAlert.setStatus("De-activated");
				save(myAlert);
				
				// Two notes are written in order: the caller's note text first, then a fixed
				// De-activated entry.
				MyAlertNote deactivatedNote = new MyAlertNote();
				deactivatedNote.setTimestamp(new Date().getTime());
				deactivatedNote.setNote(note);
				save(myAlert.getId(), deactivatedNote);
				
				deactivatedNote = new MyAlertNote();
				deactivatedNote.setTimestamp(new Date().getTime());
				deactivatedNote.setNote("De-activated");
				save(myAlert.getId(), deactivatedNote);
			}
		}
	}
	
	@Override
	public void save(final String myAlertId, MyAlertNote myAlertNote) {
		if (myAlertNote != null) {
			// A timestamp of 0 counts as unset and becomes the current time in milliseconds; a
			// null note is ignored entirely.
			if (myAlertNote.getTimestamp() == 0) {
				myAlertNote.setTimestamp(new Date().getTime());
			}
			myAlertButtonInfo.save(myAlertId, myAlertNote);
		}
	}

	@Override
	public boolean hasActiveAlert(String personId) {
		// True exactly when the info layer finds an active alert for the person.
		return myAlertButtonInfo.findActiveAlert(personId) != null;
	}
	
	@Override
	public MyAlertNotes findMyAlertButtonNotesByMABId(String id) {
		// Wraps the button's notes, in iterator order, in a MyAlertNotes holder; with no notes the
		// holder still carries an empty list.
		MyAlertNotes man = new MyAlertNotes();
		List<MyAlertNote> notes = new ArrayList<MyAlertNote>();
		NodeIterator ni = myAlertButtonInfo.findMyAlertButtonNotesByMABId(id);
		while(ni.hasNext()){
			Node node = ni.nextNode();
			try{
				notes.add(MyAlertNote.getInstance(node));
			} catch(RepositoryException re){
				throw new RuntimeException(re);
			}
		}
		man.setItems(notes);
		return man;
	}
}
