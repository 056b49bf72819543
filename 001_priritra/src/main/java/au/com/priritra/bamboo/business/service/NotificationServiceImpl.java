/*
 * Sends push messages through the APNs, BlackBerry and Windows push logic beans, and registers
 * devices for push. It also runs two asynchronous notification jobs. notifyContentChange finds the
 * people affected by content published between two dates, reports progress to the browser,
 * notifies each person, and always ends publishing and releases the publish lock. notifyAppUpdate
 * waits a configured delay and then notifies people whose iOS bundle id matches. The per-person
 * notifications pass through a check on the logged-in user's role and data groups.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.business.service.logic.PushApnsLogic;
import au.com.priritra.bamboo.business.service.logic.PushBBLogic;
import au.com.priritra.bamboo.business.service.logic.PushGeneralLogic;
import au.com.priritra.bamboo.business.service.logic.PushWindowsLogic;
import au.com.priritra.bamboo.business.service.logic.RepositoryLogic;
import au.com.priritra.bamboo.model.api.pub.NotificationRegister;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.utils.BrowserUtils;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Handles Notifications.
 * 
 */
@Service("notificationService")
@Transactional
public class NotificationServiceImpl implements NotificationService {

	private static final Log LOG = LogFactory
			.getLog(NotificationServiceImpl.class);
	/**
	 * Action codes sent with a notification, alongside its display text.
	 */
	public static final String CONTENT_UPDATE_NOTIFICATION = "CONTENT_UPDATE";
	public static final String APP_UPDATE_NOTIFICATION = "APP_UPDATE";
	public static final String REMOTE_WIPE_DATA = "WIPE_DATA";
	@Autowired
	private PushGeneralLogic generalLogic;
	@Autowired
	private PushApnsLogic apnsLogic;
	@Autowired
	private PushBBLogic bbPushLogic;
	@Autowired
	PushWindowsLogic pushWindowsLogic;
	@Autowired
	private ConfigurationLogic configurationLogic;
	@Autowired
	private RepositoryLogic repositoryLogic;
	@Autowired
	private PersonLogic personLogic;
	@Autowired
	@Qualifier("applicationMessageSource")
	private MessageSource messageSource;
	/**
	 * Injected from bamboo.api.refresh.delay and passed to Thread.sleep, so it is in milliseconds.
	 * For example, 30000 delays app-update pushes by 30 seconds.
	 */
	@Autowired
	@Value("${bamboo.api.refresh.delay}")
	private int apiRefreshDelay;


	@Override
	public void broadcastMessage(final String message) {
		LOG.debug("broadcast message called");
		apnsLogic.broadcastMessage(message);
		bbPushLogic.broadcastMessage(message);
		pushWindowsLogic.broadcastMessage(message);
	}

	@Override
	public void broadcastMessageToPerson(final String personId,
			final String message) {
		LOG.debug("broadcast message to person called");

		// A null action marks this as a plain message rather than a typed notification.
		apnsLogic.broadcastMessageToPerson(personId, message, null);
		bbPushLogic.broadcastMessageToPerson(personId, message, null);
		pushWindowsLogic.broadcastMessageToPerson(personId, message, null);
	}
	
	private void broadcastNotificationToPerson(final MessageSourceAccessor msa, final String personId,
			final String message, final String action) {
		LOG.debug("broadcast message to person called");

		Person person = personLogic.findById(personId);
		// When a user is logged in who lacks ROLE_SYSTEM_ADMIN and shares no data group with the
		// person, nothing is sent. When getLoggedInUser returns null, the check is skipped and the
		// message goes out.
		if (Constants.getLoggedInUser()!=null && !Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")&& 
                !Constants.getLoggedInUser().isUserInDataGroup(person.getDataGroups())){
			return;
		}
		
		apnsLogic.broadcastMessageToPerson(personId, message, action);
		bbPushLogic.broadcastMessageToPerson(personId, message, action);
		pushWindowsLogic.broadcastMessageToPerson(personId, message, action);
	}

	@Override
	public void broadcastMessageToTeam(final String teamId, final String message) {
		LOG.debug("broadcast message to team called");

		// Team messages go only to the APNs and BlackBerry channels, not to Windows.
		apnsLogic.broadcastMessageToTeam(teamId, message);
		bbPushLogic.broadcastMessageToTeam(teamId, message);
	}

	@Override
	public boolean notificationRegister(
			final NotificationRegister notificationRegister) {
		return generalLogic.registerDevice(notificationRegister);
	}

	@Override
	@Async
	public void notifyContentChange(Date prevPublishedDate, Date thisPublishedDate) {

		// Only one thread at a time runs this block on this instance, so overlapping asynchronous
		// runs cannot interleave browser progress messages or release the publish lock early.
		synchronized (this) {
			try {
				final MessageSourceAccessor msa = new MessageSourceAccessor(
						messageSource);
				Configuration configuration = configurationLogic
						.findGlobalConfiguration();
				// With notifications disabled or no configuration, no one is notified, but the
				// end-of-publishing browser message is still sent.
				if (configuration != null
						&& configuration.isEnablePublishNotification()) {
					//find persons to notify and for each:
					Set<String> personIdSet = repositoryLogic
							.findPersonForUnpublishedChanges(msa,prevPublishedDate,thisPublishedDate);
					// The browser message is shown only for people with a non-empty name, while
					// the push notification is attempted for every id in the set.
					for (String personId : personIdSet) {
						Person person = personLogic.findById(personId);
						if (person != null
								&& StringUtils.isNotEmpty(person.getName())) {
							BrowserUtils.pushMessageToBrowser(msa
									.getMessage("admin.sendNotification")
									+ " "
									+ person.getName());
						}
						broadcastNotificationToPerson(msa, personId,
								"Update available", CONTENT_UPDATE_NOTIFICATION);
					}
				}
				BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.end")
						+ " " + msa.getMessage("admin.publishing"));
			} finally {
				// Runs on every exit, including exceptions, so the browser session is always
				// closed and the global configuration is re-read and committed with publishLock
				// false.
				BrowserUtils.endPublishing();

				//Unlock publish
				Configuration configuration = configurationLogic
						.findGlobalConfiguration();
				if (configuration != null) {
					configuration.setPublishLock(false);
					configurationLogic.saveAndCommit(configuration);
				}
			}
		}
	}


	@Override
	@Async
	public void notifyAppUpdate(String bundleId) {
		LOG.debug("sending app update notification for bundle "+bundleId);
		
		Configuration configuration = configurationLogic
				.findGlobalConfiguration();
		// Exits with no delay or push when the configuration is missing or app-update
		// notifications are off.
		if (configuration!=null && configuration.isEnableAppUpdateNotification()) {
			
			//wait the configured delay before notifying
			try {
				// An interrupt cuts the wait short, is logged, and sending goes ahead at once.
				Thread.sleep(apiRefreshDelay);
			} catch (InterruptedException e1) {
				LOG.debug("woke up from sleep, sending app update notification");
			}

			final MessageSourceAccessor msa = new MessageSourceAccessor(
					messageSource);
			//find person with same bundleId
			List<Person> persons = personLogic.findByIosBundleId(bundleId);
			if (persons!=null && !persons.isEmpty()) {
				for (Person person : persons) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found person with this bundleId, sending app update notification (if applicable) "+person.getEmail());
					}
					broadcastNotificationToPerson(msa, person.getId(),
							"Application Update is available", APP_UPDATE_NOTIFICATION);
				}
			}
		}
	}



	@Override
	public void remoteWipeData(Licencee licencee) {
		// The remote wipe is sent only through the BlackBerry push logic, with the WIPE_DATA
		// action code.
		bbPushLogic.broadcastNotificationToDevice(licencee,"Remote Wipe", REMOTE_WIPE_DATA);
	}
	

	/**
	 * Sends an action-coded notification to every device on the APNs and BlackBerry channels only.
	 */
	private void broadcastNotification(final String message,final String action) {
		apnsLogic.broadcastNotification(message,action);
		bbPushLogic.broadcastNotification(message,action);		
	}
}
