/*
 * Pairs one person tree with a flat list of supervisors held as Person entries; the two fields are
 * independent, and each stays null until its setter is called.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Person;

import java.util.List;

public class CallTree {

	private PersonTree personTree;
	private List<Person> supervisorList;

	public void setPersonTree(PersonTree personTree) {
		this.personTree = personTree;
	}

	public PersonTree getPersonTree() {
		return personTree;
	}

	public void setSupervisorList(List<Person> supervisorList) {
		this.supervisorList = supervisorList;
	}

	public List<Person> getSupervisorList() {
		return supervisorList;
	}
	
	
}
