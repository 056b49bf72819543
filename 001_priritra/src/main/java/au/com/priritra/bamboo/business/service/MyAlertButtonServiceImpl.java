/*
 * Drives the My Alert Button feature for people. It reports whether the button is enabled and
 * active, activates and deactivates alerts, and lists, reads and updates alert records and their
 * notes. The button counts as enabled when optionalAlertLogic returns at least one OptionalAlert,
 * and the profile lookup also requires the MY_ALERT_BUTTON licence module. Each response wraps a
 * single ApiMyAlertButton with enabled, success and activated flags. On failure, success is false
 * and the activated state is read again through readActivated. The shared ObjectMapper's
 * serialization config gets the matching mix-in before the response is returned.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.MyAlertButtonService;
import au.com.priritra.bamboo.business.service.logic.MyAlertButtonLogic;
import au.com.priritra.bamboo.business.service.logic.OptionalAlertLogic;
import au.com.priritra.bamboo.model.api.admin.MyAlertButtons;
import au.com.priritra.bamboo.model.api.admin.MyAlertNotes;
import au.com.priritra.bamboo.model.api.admin.PersonListMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButton;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButtonEmptyObject;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButtonMixIn;
import au.com.priritra.bamboo.model.api.pub.ApiMyAlertButtons;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("myAlertButtonService")
@Transactional
public class MyAlertButtonServiceImpl implements MyAlertButtonService {

	private static final Log LOG = LogFactory
			.getLog(MyAlertButtonServiceImpl.class);

	@Autowired
	private OptionalAlertLogic optionalAlertLogic;
	@Autowired
	private MyAlertButtonLogic myAlertButtonLogic;
	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Fallback used in the error paths. It logs any exception from hasActiveAlert and reports
	 * false, so a response can still be built after a failure.
	 */
	private boolean readActivated(String personId) {
		try {
			return myAlertButtonLogic.hasActiveAlert(personId);
		} catch (Exception e) {
			LOG.error(e);
			return false;
		}
	}


	@Override
	@Transactional(readOnly = true)
	public ApiMyAlertButtons findMyAlertButtonProfile(Person person) {
		ApiMyAlertButtons myAlertButtons = new ApiMyAlertButtons();
		ApiMyAlertButton profile = new ApiMyAlertButton();
		try {
			// Example: with the module licensed and one optional alert present, enabled becomes
			// true and activated comes from the repository. With no optional alerts, enabled stays
			// as constructed but success is still true.
			if (Constants.CLIENT_LICENSE
					.isModuleEnabled("MY_ALERT_BUTTON")) {
				List<OptionalAlert> profileList = optionalAlertLogic.find(null);
				if (profileList != null && !profileList.isEmpty()) {
					profile.setEnabled(true);
					profile.setActivated(myAlertButtonLogic
							.hasActiveAlert(person.getId()));
				}
			}
			profile.setSuccess(true);
		} catch (Exception e) {
			LOG.error(e);
			// Forcing enabled to false means any exception here ends in the empty-object response
			// below.
			profile.setEnabled(false);
			profile.setSuccess(false);
			profile.setActivated(readActivated(person.getId()));
		}
		// The mix-in goes on the request's ObjectMapper serialization config only for an enabled
		// button. A disabled one is replaced by ApiMyAlertButtonEmptyObject.
		if (profile.isEnabled()) {
			objectMapper.getSerializationConfig().addMixInAnnotations(
            ApiMyAlertButton.class, ApiMyAlertButtonMixIn.class);
			myAlertButtons.setMyAlertButton(profile);
		} else {
			myAlertButtons.setMyAlertButton(new ApiMyAlertButtonEmptyObject());
		}
		return myAlertButtons;
	}


	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ApiMyAlertButtons activate(Person person) {
		ApiMyAlertButtons myAlertButtons = new ApiMyAlertButtons();
		ApiMyAlertButton flag = new ApiMyAlertButton();

		if (person != null && !StringUtils.isEmpty(person.getId())) {
			List<OptionalAlert> profileList = optionalAlertLogic.find(null);
			boolean enabled = profileList != null && !profileList.isEmpty();
			if (enabled) {

				try {
					// The mix-in is registered before the activation call, so the enabled response
					// produced by the catch block is also serialised with it.
					objectMapper.getSerializationConfig().addMixInAnnotations(
	            		ApiMyAlertButton.class, ApiMyAlertButtonMixIn.class);
					myAlertButtonLogic.activate(person);
					flag.setEnabled(true);
					flag.setSuccess(true);
					// activated is read back after the write, so it reflects the stored state
					// rather than assuming success.
					flag.setActivated(myAlertButtonLogic.hasActiveAlert(person
							.getId()));
				} catch (Exception e) {
					LOG.error(e);
					flag.setEnabled(true);
					flag.setSuccess(false);
					flag.setActivated(readActivated(person.getId()));
				}
			} else {
				LOG.info("Cannot activate My Alert Button on a disabled profile");
				flag.setEnabled(false);
				flag.setSuccess(false);
				flag.setActivated(myAlertButtonLogic.hasActiveAlert(person
						.getId()));
			}
		} else {
			LOG.info("Cannot activate null person or empty person id");
		}
		myAlertButtons.setMyAlertButton(flag);
		return myAlertButtons;
	}

	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public ApiMyAlertButtons deactivate(String personId, String note) {
		ApiMyAlertButtons myAlertButtons = new ApiMyAlertButtons();
		ApiMyAlertButton flag = new ApiMyAlertButton();
		if (StringUtils.isEmpty(personId)) {
			LOG.info("Cannot deactivate empty person id");
		} else {
			List<OptionalAlert> profileList = optionalAlertLogic.find(null);
			boolean enabled = profileList != null && !profileList.isEmpty();
			if (enabled) {

				try {
					objectMapper.getSerializationConfig().addMixInAnnotations(
	            		ApiMyAlertButton.class, ApiMyAlertButtonMixIn.class);
					// The note is passed through with the deactivation. No check on an empty or
					// null note is made here.
					myAlertButtonLogic.deactivate(personId, note);
					flag.setEnabled(true);
					flag.setSuccess(true);
					flag.setActivated(myAlertButtonLogic
							.hasActiveAlert(personId));
				} catch (Exception e) {
					LOG.error(e);
					flag.setEnabled(true);
					flag.setSuccess(false);
					flag.setActivated(readActivated(personId));
				}
			} else {
				flag.setEnabled(false);
				flag.setSuccess(false);
				flag.setActivated(false);
			}
		}
		myAlertButtons.setMyAlertButton(flag);
		return myAlertButtons;
	}

	@Override
	@Transactional(readOnly = true)
	public MyAlertButtons findMyAlertButtonListWithAction(
			SearchCriteria searchCriteria) {
		// Registers PersonListMixIn for Person on the request's ObjectMapper before the list is
		// returned.
		objectMapper.getSerializationConfig().addMixInAnnotations(
				Person.class, PersonListMixIn.class);
		MyAlertButtons myAlertButtons = new MyAlertButtons();
		List<MyAlertButton> myAlertButtonList = myAlertButtonLogic
				.find(searchCriteria);
		myAlertButtons.setItems(myAlertButtonList);
		return myAlertButtons;

	}

	@Override
	@Transactional(readOnly = true)
	public MyAlertNotes findMyAlertButtonNotesByMABId(final String id) {
		return myAlertButtonLogic.findMyAlertButtonNotesByMABId(id);
	}

	@Override
	@Transactional(readOnly = true)
	public List<MyAlertButton> findMyAlertButtonRecords() {
		// A null criteria is passed straight to find, the same call used to list every record.
		return myAlertButtonLogic.find(null);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(String myAlertButtonId, MyAlertNote note) {
		myAlertButtonLogic.save(myAlertButtonId, note);
	}

	@Override
	@Transactional(readOnly = true)
	public MyAlertButton findMyAlertButtonById(final String id) {
		return myAlertButtonLogic.findById(id);
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void save(MyAlertButton myAlertButton) {
		myAlertButtonLogic.save(myAlertButton);
	}
	
	@Override
	@Transactional(propagation = Propagation.REQUIRED)
	public void updateStatus(final MyAlertButton mab) {
		myAlertButtonLogic.save(mab);
		final MyAlertNote newNote = new MyAlertNote();
		newNote.setNote("Status changed to: " + mab.getStatus());
		myAlertButtonLogic.save(mab.getId(), newNote);
	}
}
