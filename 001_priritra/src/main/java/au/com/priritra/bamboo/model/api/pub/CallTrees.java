/*
 * Response wrapper holding a list of call trees.
 */
package au.com.priritra.bamboo.model.api.pub;

import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;

public class CallTrees {

	private List<CallTree> callTrees;

	public void setCallTrees(List<CallTree> callTrees) {
		this.callTrees = callTrees;
	}

	/**
	 * Makes a serializer write the list under callTree instead of the name taken from the getter.
	 */
	@JsonProperty(value = "callTree")
	public List<CallTree> getCallTrees() {
		return callTrees;
	}
	
	
}
