package au.com.priritra.bamboo.info.xmpp.smack;

import au.com.priritra.bamboo.info.XMPPInfo;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * Registers XMPP accounts, logs users in and sends messages through one shared admin connection.
 */
@Repository("xmppInfo")
@Transactional
public class XMPPInfoImpl implements XMPPInfo {

	private static final Log LOG = LogFactory.getLog(XMPPInfoImpl.class);
	/**
	 * XMPP error code returned when the account already exists.
	 */
	private static final int CONFLICT = 409;
	@Autowired
	@Value("${bamboo.xmpp.resourcename}")
	private String xmppResourceName;

	private String xmppServer;
	private int xmppPort;
	private String xmppAdminUser;
	private String xmppAdminPassword;
	/**
	 * Static, so all instances share one admin connection and one retry timestamp.
	 */
	private static XMPPConnection adminConnection;
	private PacketListener adminPacketListener;
	private static Date lastConnectionAttemptDate;
	private static final String XMPP_RESOURCE = "bamboo_console";
	public static final String BAMBOO_ADMIN_USER_NAME = "Bamboo Console";
	private static final String BAMBOO_GROUP = "BAMBOO_GROUP";

	@Override
	public void setXmppDetails(String server, int port, String user,
			String password, PacketListener packetListener) {
		this.xmppServer = server;
		this.xmppPort = port;
		this.xmppAdminUser = user;
		this.xmppAdminPassword = password;
		this.adminPacketListener = packetListener;
		// login using the admin user
		loginAdmin();
	}

	@Override
	public boolean hasConnectionDetailsChanged(String server, int port,
			String user, String password) {
		// The password is compared too, so a changed credential counts as a change.
		return !StringUtils.equals(this.xmppServer, server)
				|| this.xmppPort != port
				|| !StringUtils.equals(this.xmppAdminUser, user)
				|| !StringUtils.equals(this.xmppAdminPassword, password);
	}

	/**
	 * Registers a user on the XMPP server using the given credentials.
	 * 
	 * @param email
	 *            the user's email address
	 * @param password
	 *            the user's password
	 * @param attrs
	 *            additional attributes to register the user with, may be null
	 * @return true if the account was created or already exists
	 */
	@Override
	public boolean register(String email, String password,
			Map<String, String> attrs) {
		boolean created = false;
		// Account creation runs on a fresh connection that has not logged in and sends no
		// presence.
		XMPPConnection connection = getNewConnection(email, false);
		if (connection != null) {
			// parse the email address to just retrieve the name
			String username = org.jivesoftware.smack.util.StringUtils
					.parseName(email);
			try {
				if (attrs == null) {
					connection.getAccountManager()
							.createAccount(username, password);
				} else {
					connection.getAccountManager().createAccount(username,
							password, attrs);
				}
				created = true;
			} catch (Exception e) {
				LOG.error(e);
				if (e instanceof IllegalStateException) {
					// log more details about the likely cause
					LOG.warn("Error due to virtual host not being setup for "
							+ email);
				}
				// if the user has already registered on the server before then
				// assume the registration was successful
				if (e instanceof XMPPException
						&& ((XMPPException) e).getXMPPError() != null
						&& ((XMPPException) e).getXMPPError().getCode() == CONFLICT) {
					created = true;
				}
			} finally {
				connection.disconnect();
			}
		}
		return created;
	}

	@Override
	public void unregister(String email, String password) {
		// Deleting an account needs a session logged in as that user.
		XMPPConnection connection = login(email, password, null, false);
		try {
			if (connection != null) {
				connection.getAccountManager().deleteAccount();
			}
		} catch (XMPPException e) {
			LOG.error(e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	public void sendMessage(String to, String subject, String mesg) {
		Message message = new Message();
		message.setTo(to);
		message.setSubject(subject);
		if (StringUtils.isNotEmpty(mesg)) {
			// A non-empty body gets "&requestor=" plus BAMBOO_ADMIN_USER_NAME appended, e.g. "a=1"
			// becomes "a=1&requestor=..."; an empty body is sent unchanged.
			mesg = mesg + "&requestor=" + BAMBOO_ADMIN_USER_NAME;
		}
		message.setBody(mesg);
		LOG.debug(message.toXML());
		XMPPConnection connection = getAdminConnection();
		if (connection != null) {
			connection.sendPacket(message);
		}

	}

	@Override
	public XMPPConnection login(String email, String password,
			PacketListener packetListener, boolean sendPresence) {

		XMPPConnection connection = getNewConnection(email, sendPresence);
		try {
			if (connection != null) {
				// The listener is attached only for sessions that send presence. Otherwise it is
				// ignored.
				if (packetListener != null && sendPresence) {
					LOG.debug("add packet listener");
					connection.addPacketListener(packetListener, null);
				}
				// parse the email address to just retrieve the name
				String username = org.jivesoftware.smack.util.StringUtils
						.parseName(email);
				LOG.debug("attempt to login as " + username);
				// A configured resource name wins over the built-in XMPP_RESOURCE.
				if (StringUtils.isNotEmpty(xmppResourceName)) {
					connection.login(username, password, xmppResourceName);
				} else {
					connection.login(username, password, XMPP_RESOURCE);
				}
			}
		} catch (XMPPException e) {
			// Failed login returns null, so callers must check.
			if (connection != null) {
				connection.disconnect();
			}
			connection = null;
			LOG.error(e);
		}
		return connection;
	}

	@Override
	public XMPPConnection getNewConnection(String email, boolean sendPresence) {

		// The domain of the address is the service name, e.g. "jo@host" gives "host". Host and
		// port always come from the stored settings.
		String serviceName = org.jivesoftware.smack.util.StringUtils
				.parseServer(email);
		ConnectionConfiguration config = new ConnectionConfiguration(
				xmppServer, xmppPort, serviceName);
		config.setSendPresence(sendPresence);
		LOG.debug("obtain connection for " + email + " send presence="
				+ sendPresence);
		XMPPConnection connection = new XMPPConnection(config);
		try {
			if (connection != null) {
				connection.connect();
			}
		} catch (Exception e) {
			// Any connect failure yields null instead of an exception.
			connection = null;
			LOG.error(e);
			if (e instanceof IllegalStateException) {
				// log more details about the likely cause
				LOG.warn("Error due to virtual host not being setup for "
						+ email);
			}
		}
		if (LOG.isDebugEnabled() && connection != null) {
			LOG.debug("connection id=" + connection.getConnectionID());
			LOG.debug("connection user=" + connection.getUser());
			LOG.debug("connection is secure="
					+ connection.isSecureConnection());
		}
		return connection;
	}

	@Override
	public XMPPConnection getAdminConnection() {
		// Reconnects when the connection is missing, dropped, anonymous or not authenticated.
		if (adminConnection == null || !adminConnection.isConnected()
				|| adminConnection.isAnonymous()
				|| !adminConnection.isAuthenticated()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(adminConnection);
				if (adminConnection != null) {
					LOG.debug(adminConnection.isConnected());
					LOG.debug(adminConnection.isAnonymous());
					LOG.debug(adminConnection.isAuthenticated());
				}
			}
			// only allow one thread in to create an admin connection
			synchronized (this) {
				Date now = new Date();
				// just create admin connection if one has not been tried
				// before or it has not been attempted for over a minute
				if (lastConnectionAttemptDate == null) {
					LOG.debug("attempt to login as " + "" + XMPP_RESOURCE
							+ " to XMPP server...");
					loginAdmin();
					lastConnectionAttemptDate = now;
				} else if (lastConnectionAttemptDate.getTime() < now.getTime()
						- (1000 * 60)) {
					LOG.debug("last XMPP connection attempt date="
							+ lastConnectionAttemptDate + " now=" + now);
					LOG.debug("attempt to login as " + XMPP_RESOURCE
							+ " to XMPP server again...");
					loginAdmin();
					lastConnectionAttemptDate = now;
				}
			}
		}
		return adminConnection;
	}

	/**
	 * Logs the admin user in again, disconnecting a still connected admin connection first so that
	 * it is not left open.
	 */
	private void loginAdmin() {
		if (adminConnection != null && adminConnection.isConnected()) {
			adminConnection.disconnect();
		}
		adminConnection = login(xmppAdminUser, xmppAdminPassword, adminPacketListener, true);
	}

	@Override
	public String getXmppAdminUser() {
		return this.xmppAdminUser;
	}
}
