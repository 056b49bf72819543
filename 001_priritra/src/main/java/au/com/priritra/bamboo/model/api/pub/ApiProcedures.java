package au.com.priritra.bamboo.model.api.pub;

import au.com.priritra.bamboo.model.jcr.Procedure;

import java.util.List;

/**
 * Wraps the procedures so they serialize under procedures; the list stays null until set.
 */
public class ApiProcedures {

	private List<Procedure> procedures;

	public void setProcedures(List<Procedure> procedures) {
		this.procedures = procedures;
	}

	public List<Procedure> getProcedures() {
		return procedures;
	}

}
