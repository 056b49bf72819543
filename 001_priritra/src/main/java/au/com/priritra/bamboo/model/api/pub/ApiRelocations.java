/*
 * Response wrapper exposing a list of relocations as the single property relocations; the list is
 * null until set.
 */
package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Relocation;

import java.util.List;

public class ApiRelocations {
	
	private List<Relocation> relocations;

	public void setRelocations(List<Relocation> relocations) {
		this.relocations = relocations;
	}

	public List<Relocation> getRelocations() {
		return relocations;
	}
	
	

}
