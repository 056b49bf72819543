/*
 * Renders email bodies with Velocity for the template steps of AbstractEmailImpl. File templates
 * are loaded and merged through the configured engine by Spring's VelocityEngineUtils, while
 * inline template text is evaluated against a VelocityContext built from the value map. Every
 * failure while evaluating inline text is logged with its cause and rethrown as
 * EmailSendException, whose message names only the exception type and logTag. The engine must be
 * set before either method runs.
 */
package au.com.priritra.bamboo.info.smtp;

import au.com.priritra.bamboo.business.exception.EmailSendException;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.springframework.ui.velocity.VelocityEngineUtils;

public class VelocityEmailImpl extends AbstractEmailImpl {

	private VelocityEngine velocityEngine;

	public void setVelocityEngine(final VelocityEngine velocityEngine) {
		this.velocityEngine = velocityEngine;
	}

	@Override
	protected String resolveMessageByFile(final String file,
			final Map<String, Object> values) {
		LOG.debug("Resolving the message for " + file);
		// The file name is resolved by the engine's own resource loader, and values become the
		// template context.
		return VelocityEngineUtils.mergeTemplateIntoString(velocityEngine,
				file, values);
	}

	@Override
	protected String resolveMessage(final String template,
			final String logTag, final Map<String, Object> values) {

		final VelocityContext context = new VelocityContext(values);
		final StringWriter writer = new StringWriter();
		try {
			// The engine is initialised before every inline evaluation, not once at setup.
			velocityEngine.init();
			// evaluate returns false on failure; the plain Exception thrown here falls to the last
			// catch and yields "Exception sending <logTag> email".
			if (!velocityEngine.evaluate(context, writer, logTag, template)) {
				throw new Exception("Failed to evaluate velocity template");
			}
			return writer.toString();

		} catch (final ParseErrorException pee) {
			// The specific Velocity and IO types are caught before the general Exception; each
			// original exception is only logged, not attached as the cause.
			LOG.error("ParseErrorException sending " + logTag + " email", pee);
			throw new EmailSendException("ParseErrorException sending " + logTag + " email");
		} catch (final ResourceNotFoundException rnfe) {
			LOG.error("ResourceNotFoundException sending " + logTag + " email",
					rnfe);
			throw new EmailSendException("ResourceNotFoundException sending " + logTag + " email");
		} catch (final IOException ioe) {
			LOG.error("IOException sending " + logTag + " email", ioe);
			throw new EmailSendException("IOException sending " + logTag + " email");
		} catch (final MethodInvocationException mie) {
			LOG.error("MethodInvocationException sending " + logTag + " email",
					mie);
			throw new EmailSendException("MethodInvocationException sending " + logTag + " email");
		} catch (final Exception e) {
			LOG.error("Exception sending " + logTag + " email", e);
			throw new EmailSendException("Exception sending " + logTag + " email");
		}
	}

}
