package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.BaseModel;
import au.com.priritra.bamboo.model.jcr.Item;

import java.util.List;

/**
 * API view of an emergency contact: unlike EmergencyContact, the names and company are included,
 * together with the contact items. Data groups and action are left out.
 */
public class EmergencyContactApi extends BaseModel {

	private String firstName;
	private String lastName;
	private String company;
	private String description;
	private List<Item> items;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Item> getItems() {
		return items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
	}

}
