package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Person;

import java.util.ArrayList;
import java.util.List;

/**
 * A person with the subtrees of the people below them in the call tree.
 */
public class PersonTree {

	private Person person;
	private List<PersonTree> child = new ArrayList<PersonTree>();

	public void setPerson(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}

	/**
	 * Appends one subtree; it does not replace the list.
	 */
	public void setChild(PersonTree child) {
		this.child.add(child);
	}

	/**
	 * Starts empty, never null.
	 */
	public List<PersonTree> getChild() {
		return child;
	}

}
