package au.com.priritra.tropo.model;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Tropo message action: sends say to a number over network (e.g. "SMS"). Null fields are left out
 * of the JSON.
 */
@JsonSerialize(include = Inclusion.NON_NULL)
@JsonPropertyOrder({ "say", "to", "network" })
public class Message {

	/**
	 * Written to the JSON as a one-element array, as Tropo expects.
	 */
	@JsonIgnore
	public Say say;

	public String to;

	public String network;

	/**
	 * 
	 * @return say as Tropo's say array, or null when there is nothing to say
	 */
	@JsonProperty("say")
	public Say[] sayArray() {
		return this.say == null ? null : new Say[] { this.say };
	}

}
