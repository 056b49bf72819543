package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

/**
 * Wraps the persons so they serialize under persons; the list stays null until set.
 */
public class PersonsApi {

	private List<Person> persons;

	public void setPersons(List<Person> persons) {
		this.persons = persons;
	}

	public List<Person> getPersons() {
		return persons;
	}

}
