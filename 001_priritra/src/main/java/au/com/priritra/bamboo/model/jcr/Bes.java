/*
 * Maps one repository node holding five connection settings (name, domain, IP address, port,
 * encryption flag) to a model object and back. getInstance reads the node, and
 * copyPropertiesToNode writes the same five properties.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect()
public class Bes extends BaseModel {
	private String name;
	private String domain;
	private String ipAddress;
	private int port;
	private Boolean encrypted;

	/**
	 * Returns null for a null node. The port is read as a long and narrowed to int, so values
	 * outside the int range wrap.
	 */
	public static Bes getInstance(Node node) throws RepositoryException {
		Bes bes = null;
		if (node != null) {
			bes = new Bes();
			BaseModel.setSystemProperties(node, bes);
			bes.setName(NodeUtils.getString(node, "name"));
			bes.setDomain(NodeUtils.getString(node, "domain"));
			bes.setIpAddress(NodeUtils.getString(node, "ipAddress"));
			bes.setPort((int) NodeUtils.getLong(node, "port"));
			bes.setEncrypted(NodeUtils.getBoolean(node, "encrypted"));
		}
		return bes;
	}

	/**
	 * Writes the same five properties that getInstance reads, so a value written here reads back
	 * unchanged.
	 */
	public static void copyPropertiesToNode(Bes bes, Node node)
			throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), bes.getName());
		node.setProperty(NodeUtils.getName("domain"), bes.getDomain());
		node.setProperty(NodeUtils.getName("ipAddress"), bes.getIpAddress());
		node.setProperty(NodeUtils.getName("port"), bes.getPort());
		node.setProperty(NodeUtils.getName("encrypted"),
				bes.getEncrypted().booleanValue());	
		
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDomain() {
		return domain;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPort() {
		return port;
	}

	public void setEncrypted(Boolean encrypted) {
		this.encrypted = encrypted;
	}

	public Boolean getEncrypted() {
		// An unset flag is reported as false, not null.
		return encrypted == null ? false : encrypted.booleanValue();
	}
}
