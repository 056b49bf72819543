/*
 * Keeps each person's XMPP account in step with the repository and runs the console connection
 * that asks devices for their location. syncPerson and deletePerson handle one account, named by
 * the person's email and opened with the secure token. The two connection methods set up the
 * console connection with locationListener, which parses each reply and stores it through
 * saveLocation in its own transaction. The import and remove methods run asynchronously over all
 * persons through updatePersons, which writes "done/total" progress and the XMPP lock to the
 * global configuration and clears both in a finally block.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.info.XMPPInfo;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.HashMap;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * XMPP accounts of the persons, named by their email and opened with their secure token, and the
 * console connection that asks devices for their location and stores the locations they send back.
 */
@Service("xmppLogic")
@Transactional
public class XMPPLogicImpl implements XMPPLogic {

	private static final Log LOG = LogFactory.getLog(XMPPLogicImpl.class);

	@Autowired
	private XMPPInfo xmppInfo;

	@Autowired
	private PersonInfo personInfo;

	@Autowired
	private ConfigurationLogic configurationLogic;

	/**
	 * Used only by locationListener, whose callbacks arrive outside any Spring-proxied call and so
	 * need a transaction opened by hand.
	 */
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * Stores the location a device sends to the console as "latitude=..&longitude=..". It runs on
	 * the XMPP connection's thread, so it opens its own transaction.
	 */
	private final PacketListener locationListener = new PacketListener() {
		public void processPacket(final Packet packet) {
			// Only Message packets carry a body to parse; any other packet type is ignored.
			if (packet instanceof Message) {
				new TransactionTemplate(transactionManager).execute(new TransactionCallbackWithoutResult() {
					protected void doInTransactionWithoutResult(TransactionStatus status) {
						// parseBareAddress drops the resource part, so "a@host/phone" becomes
						// "a@host", which is then looked up as the person's email.
						saveLocation(org.jivesoftware.smack.util.StringUtils.parseBareAddress(packet.getFrom()),
								((Message) packet).getBody());
					}
				});
			}
		}
	};

	@Override
	public void syncPerson(Person person) {
		// An account that exists already counts as synced, so a second save does not register again.
		if (!person.getXmppSynced() && StringUtils.isNotEmpty(person.getEmail())) {
			Map<String, String> attributes = new HashMap<String, String>();
			attributes.put("name", person.getFirstName() + " " + person.getLastName());
			attributes.put("email", person.getEmail());
			// The flag takes the registration result, so a failed registration leaves it false and
			// the next save tries again.
			person.setXmppSynced(xmppInfo.register(person.getEmail(), person.getSecureToken(), attributes));
		}
	}

	@Override
	public void deletePerson(Person person) {
		// Only a synced person has an account to remove; a null person is accepted and does
		// nothing.
		if (person != null && person.getXmppSynced()) {
			xmppInfo.unregister(person.getEmail(), person.getSecureToken());
		}
	}

	@Override
	public void requestLocation(String email) {
		sendRequest(email, "action=requestLocation");
	}

	@Override
	public void emergencyRequestLocation(String email) {
		sendRequest(email, "action=emergencyRequestLocation");
	}

	private void sendRequest(String email, String body) {
		// The console connection is opened again when it was lost.
		if (xmppInfo.getAdminConnection() != null) {
			xmppInfo.sendMessage(email, "location", body);
		}
	}

	@Override
	public void initAdminConnection(Configuration configuration) {
		// NumberUtils.toInt turns the stored port text into a number and gives 0 for null or
		// non-numeric text, so "5222" becomes 5222 but "" becomes 0.
		xmppInfo.setXmppDetails(configuration.getXmppServer(), NumberUtils.toInt(configuration.getXmppPort()),
				configuration.getXmppConsoleUser(), configuration.getXmppConsolePassword(), locationListener);
		// A new XMPP server has no console account yet: it is registered and the console logs in again.
		if (xmppInfo.getAdminConnection() == null
				&& xmppInfo.register(configuration.getXmppConsoleUser(), configuration.getXmppConsolePassword(), null)) {
			xmppInfo.setXmppDetails(configuration.getXmppServer(), NumberUtils.toInt(configuration.getXmppPort()),
					configuration.getXmppConsoleUser(), configuration.getXmppConsolePassword(), locationListener);
		}
	}

	@Override
	public void refreshAdminConnection(Configuration configuration) {
		// The connection is rebuilt only when server, port, user or password differ, so saving an
		// unchanged configuration keeps the current connection.
		if (xmppInfo.hasConnectionDetailsChanged(configuration.getXmppServer(),
				NumberUtils.toInt(configuration.getXmppPort()), configuration.getXmppConsoleUser(),
				configuration.getXmppConsolePassword())) {
			initAdminConnection(configuration);
		}
	}

	@Async
	@Override
	public void importUsersToXmpp(MessageSourceAccessor msa) {
		updatePersons(true);
	}

	@Async
	@Override
	public void removeUsersFromXMPP(MessageSourceAccessor msa) {
		updatePersons(false);
	}

	/**
	 * Registers or removes the account of every person, writing "done/total" to the configuration
	 * as it goes, and lets go of the XMPP lock at the end.
	 */
	private void updatePersons(boolean register) {
		try {
			NodeIterator it = personInfo.find(null);
			// JCR returns -1 from getSize when the size is unknown, in which case the progress
			// reads like "3/-1".
			long total = it.getSize();
			int done = 0;
			while (it.hasNext()) {
				Node node = it.nextNode();
				String email = NodeUtils.getString(node, "email");
				String token = NodeUtils.getString(node, "secureToken");
				if (register) {
					// Unlike syncPerson, no name or email attributes are sent here.
					node.setProperty(NodeUtils.getName("xmppSynced"), xmppInfo.register(email, token, null));
				} else {
					xmppInfo.unregister(email, token);
					node.setProperty(NodeUtils.getName("xmppSynced"), false);
				}
				// Each person is saved on its own, so flags already written survive a failure on a
				// later person.
				node.getSession().save();
				// done is incremented before the text is built, so after the first of 40 persons
				// the progress reads "1/40".
				writeProgress(++done + "/" + total, true);
			}
		} catch (RepositoryException e) {
			LOG.error(e);
		} finally {
			// Runs after a RepositoryException too, so the lock is not left set after an error.
			writeProgress("", false);
		}
	}

	private void writeProgress(String progress, boolean lock) {
		Configuration config = configurationLogic.findGlobalConfiguration();
		config.setXmppProgressStr(progress);
		config.setXmppLock(lock);
		configurationLogic.saveAndCommit(config);
	}

	private void saveLocation(String email, String body) {
		Map<String, String> values = new HashMap<String, String>();
		// For "latitude=-33.8&longitude=151.2" this gives latitude -33.8 and longitude 151.2. A
		// null body yields no pairs, and a pair without "=" becomes a key with an empty value.
		for (String pair : StringUtils.split(StringUtils.defaultString(body), '&')) {
			values.put(StringUtils.substringBefore(pair, "="), StringUtils.substringAfter(pair, "="));
		}
		Node node = personInfo.findByEmail(email);
		// Messages from an unknown sender, or without both coordinates, are dropped and logged at
		// debug level.
		if (node == null || !values.containsKey("latitude") || !values.containsKey("longitude")) {
			LOG.debug("not a location from a person: " + body);
			return;
		}
		try {
			PersonLocation location = new PersonLocation();
			location.setLatitude(values.get("latitude"));
			location.setLongitude(values.get("longitude"));
			// The stored time is when the server received the message, not a time sent by the
			// device.
			location.setTimestamp(System.currentTimeMillis());
			personInfo.save(node.getIdentifier(), location);
		} catch (RepositoryException e) {
			LOG.error(e);
		}
	}
}
