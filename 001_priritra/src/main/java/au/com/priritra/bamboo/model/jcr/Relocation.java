/*
 * Maps a relocation site, with its name, address, coordinates, key contact and ordering, between a
 * JCR node and a Jackson-serialisable bean. The owning scenario is taken from the node's parent,
 * not from a property. The contact is stored as one reference property whose target depends on
 * contactTypeCode: a person node for internal contacts, or a contact node for external or
 * third-party ones. On load, the caller resolves that reference and passes the Contact or Person
 * to the three-argument getInstance. Static sorters reorder lists in place by name, by sort order
 * or by newest modification.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.EclipseStringUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect
public class Relocation extends BaseModel {

	/**
	 * Identifier of the parent node, set by both getInstance forms.
	 */
	private String scenarioId;
	private String name;
	private String address;
	private String longitude;
	private String latitude;
	private String contactTypeCode;
	private Contact contact;
	private Person person;
	private String contactId;

	/**
	 * Reads only the node's own properties and leaves contact and person null. The parent lookup
	 * needs the node to have a parent; getParent throws for a root node.
	 */
	public static Relocation getInstance(Node node) throws RepositoryException {
		Relocation relocation = null;
		if (node != null) {
			relocation = new Relocation();
			relocation.setScenarioId(node.getParent().getIdentifier());
			setSystemProperties(node, relocation);
			relocation.setName(NodeUtils.getString(node, "name"));
			relocation.setAddress(NodeUtils.getString(node, "address"));
			relocation.setLongitude(NodeUtils.getString(node, "longitude"));
			relocation.setLatitude(NodeUtils.getString(node, "latitude"));
			relocation.setContactTypeCode(NodeUtils.getString(node, "contactTypeCode"));
			relocation.setSortOrder(NodeUtils.getString(node, "sortOrder"));
			relocation.setExternalId(NodeUtils.getString(node, "externalId"));
		}
		return relocation;
	}

	/**
	 * Performs the same reads as the one-argument form, then attaches the caller-resolved contact
	 * and person, either of which may be null.
	 */
	public static Relocation getInstance(Node node, Contact contact, Person person) throws RepositoryException {
		Relocation relocation = null;
		if (node != null) {
			relocation = new Relocation();
			relocation.setScenarioId(node.getParent().getIdentifier());
			setSystemProperties(node, relocation);
			relocation.setName(NodeUtils.getString(node, "name"));
			relocation.setAddress(NodeUtils.getString(node, "address"));
			relocation.setLongitude(NodeUtils.getString(node, "longitude"));
			relocation.setLatitude(NodeUtils.getString(node, "latitude"));
			relocation.setContactTypeCode(NodeUtils.getString(node, "contactTypeCode"));
			relocation.setSortOrder(NodeUtils.getString(node, "sortOrder"));
			relocation.setExternalId(NodeUtils.getString(node, "externalId"));
			relocation.setContact(contact);
			relocation.setPerson(person);
		}
		return relocation;
	}

	public static void copyPropertiesToNode(Relocation relocation, Node node, Node contactNode, Node personNode) throws RepositoryException {
		node.setProperty(NodeUtils.getName("name"), relocation.getName());
		node.setProperty(NodeUtils.getName("address"), relocation.getAddress());
		node.setProperty(NodeUtils.getName("contactTypeCode"), relocation.getContactTypeCode());
		node.setProperty(NodeUtils.getName("longitude"), relocation.getLongitude());
		node.setProperty(NodeUtils.getName("latitude"), relocation.getLatitude());

		node.setProperty(NodeUtils.getName("sortOrder"), relocation.getSortOrder());
		node.setProperty(NodeUtils.getName("externalId"), relocation.getExternalId());

		// Worked cases: INTERNAL_KEY_CONTACT references personNode, and EXTERNAL_KEY_CONTACT or
		// THIRD_PARTY_CONTACT reference contactNode. Any other code, including null, writes
		// nothing, so a previously stored contact reference stays on the node.
		String contactTypeCode = relocation.getContactTypeCode();
		if ("INTERNAL_KEY_CONTACT".equals(contactTypeCode)) {
			// save the reference of the selected person (internal user) to the
			// contact node
			node.setProperty(NodeUtils.getName("contact"), NodeUtils.getValue(personNode));
		} else if (EclipseStringUtils.equalsOr(contactTypeCode, "EXTERNAL_KEY_CONTACT", "THIRD_PARTY_CONTACT")) {
			node.setProperty(NodeUtils.getName("contact"), NodeUtils.getValue(contactNode));
		}
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	public void setScenarioId(String scenarioId) {
		this.scenarioId = scenarioId;
	}

	public String getScenarioId() {
		return this.scenarioId;
	}

	public String getAddress() {
		return this.address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getContactTypeCode() {
		return this.contactTypeCode;
	}

	public void setContactTypeCode(String contactTypeCode) {
		this.contactTypeCode = contactTypeCode;
	}

	public Contact getContact() {
		return this.contact;
	}

	public void setContact(Contact contact) {
		this.contact = contact;
	}

	public Person getPerson() {
		return this.person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public void setContactId(String contactId) {
		this.contactId = contactId;
	}

	public String getContactId() {
		return this.contactId;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLongitude() {
		return this.longitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLatitude() {
		return this.latitude;
	}

	/**
	 * Compares raw names, so each relocation needs a non-null name. The comparison is
	 * case-sensitive, placing "Zeta" before "alpha".
	 */
	public static List<Relocation> sortByName(List<Relocation> relocationList) {
		if (relocationList != null) {
			Collections.sort(relocationList, new Comparator<Relocation>() {
				public int compare(Relocation o1, Relocation o2) {
					String sortOrder1 = o1.getName();
					String sortOrder2 = o2.getName();
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return relocationList;
	}

	/**
	 * Compares sort orders as strings: each must be non-null, and "10" comes before "9".
	 */
	public static List<Relocation> sortByOrder(List<Relocation> relocationList) {
		if (relocationList != null) {
			Collections.sort(relocationList, new Comparator<Relocation>() {
				public int compare(Relocation o1, Relocation o2) {
					String sortOrder1 = o1.getSortOrder();
					String sortOrder2 = o2.getSortOrder();
					return sortOrder1.compareTo(sortOrder2);
				}
			});
		}
		return relocationList;
	}

	/**
	 * The arguments to compareTo are swapped so the most recently modified relocation comes first.
	 * Each element needs a non-null last-modified date.
	 */
	public static List<Relocation> sortByLastModifiedDesc(List<Relocation> relocationList) {
		if (relocationList != null) {
			Collections.sort(relocationList, new Comparator<Relocation>() {
				public int compare(Relocation o1, Relocation o2) {
					Date lastModified1 = o1.getLastModifiedDatetime();
					Date lastModified2 = o2.getLastModifiedDatetime();
					return lastModified2.compareTo(lastModified1);
				}
			});
		}
		return relocationList;
	}
}
