package au.com.priritra.tropo;

import au.com.priritra.tropo.model.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.codehaus.jackson.map.annotate.JsonSerialize.Inclusion;

/**
 * Tropo WebAPI document: the actions Tropo is to carry out, in order. Serialised with Jackson it
 * reads {"tropo":[{"message":{...}}]}.
 */
@JsonSerialize(include = Inclusion.NON_NULL)
public class Tropo {

	/**
	 * One single-key object per action, keyed by the action's name.
	 */
	public final List<Map<String, Object>> tropo = new ArrayList<Map<String, Object>>();

	/**
	 * Appends a message action, which starts a new outbound conversation (an SMS on network "SMS").
	 * 
	 * @param message The message to send
	 */
	public void message(Message message) {
		this.tropo.add(Collections.<String, Object> singletonMap("message", message));
	}

}
