package au.com.priritra.tropo.model;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Tropo say: the text read out on a call or sent as the body of a text message.
 */
@JsonSerialize(include = Inclusion.NON_NULL)
public class Say {

	public String value;

	public Say(String value) {
		this.value = value;
	}

}
