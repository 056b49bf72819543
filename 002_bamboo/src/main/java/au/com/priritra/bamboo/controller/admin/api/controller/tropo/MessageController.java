/*
 * Handles a POST from Tropo that carries session JSON and answers with Tropo instructions to send
 * one SMS. The raw body is read line by line and parsed into a Session. The session's "to" and
 * "message" parameters become the recipient and text of an SMS Message. The resulting Tropo object
 * is returned through @ResponseBody for serialisation.
 */
package au.com.priritra.bamboo.controller.admin.api.controller.tropo;

import au.com.priritra.tropo.Session;
import au.com.priritra.tropo.Tropo;
import au.com.priritra.tropo.TropoJSONExtensions;
import au.com.priritra.tropo.model.Message;
import au.com.priritra.tropo.model.Say;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("tropoMessageController")
public class MessageController {

	private static final Log LOG = LogFactory.getLog(MessageController.class);

	@RequestMapping(value = "/api/tropo/message.*", method = RequestMethod.POST)
	public @ResponseBody
	Object sendSMS(HttpServletRequest request) {

		LOG.debug("Called");

		BufferedReader reader = null;
		Session session = null;

		try {
			reader = new BufferedReader(new InputStreamReader(request.getInputStream()));

			StringBuilder stringBuilder = new StringBuilder();
			String line = null;
			// Lines are appended without their line breaks before the whole text is parsed.
			while ((line = reader.readLine()) != null) {
				stringBuilder.append(line);
			}

			session = TropoJSONExtensions.readSessionFromJson(stringBuilder.toString());
			LOG.debug("Sending SMS to: " + session.session.parameters.get("to"));
			LOG.debug("With Message = [" + session.session.parameters.get("message") + "]");

			Tropo tropo = new Tropo();
			Message message = new Message();
			message.network = "SMS";
			message.say = new Say(session.session.parameters.get("message"));
			message.to = session.session.parameters.get("to");
			tropo.message(message);

			return tropo;

		} catch (Exception ex) {
			LOG.error(ex);
			throw new IllegalStateException("Unable to process message request", ex);
		} finally {
			// The reader wraps the request stream and is closed here on every path; a failure to
			// close is only logged, so it cannot replace an exception already in flight.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ioe) {
					LOG.error(ioe);
				}
			}
		}
	}
}
