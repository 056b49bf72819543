/*
 * Declares XMPP chat operations on Smack connections: account registration, login, sending
 * messages, and holding admin connection details.
 */
package au.com.priritra.bamboo.info;

import java.util.Map;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;

public interface XMPPInfo {
    public boolean register(String username, String password, Map<String, String> attributes);
    public void unregister(String username, String password);
    public void sendMessage(String from, String message, String account);
    /**
     * Returns the open connection, so the caller holds it; the listener and roster flag are passed
     * in at login.
     */
    public XMPPConnection login(String account, String password, PacketListener packetListener, boolean addRoster);
    public boolean hasConnectionDetailsChanged(String hostname, int port, String username, String password);
    /**
     * Connection details and a message listener are supplied together; hasConnectionDetailsChanged
     * compares host, port, username and password.
     */
    public void setXmppDetails(String hostname, int port, String xmppAdminUser, String xmppAdminPasswd, 
    		PacketListener messageListener);
    public XMPPConnection getAdminConnection();
    public String getXmppAdminUser();
    public XMPPConnection getNewConnection(String username, boolean addRoster);
}
