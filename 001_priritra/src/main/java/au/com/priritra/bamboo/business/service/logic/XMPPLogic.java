package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Person;

import org.springframework.context.support.MessageSourceAccessor;

/**
 * XMPP accounts of the persons and the console connection that asks devices for their location.
 */
public interface XMPPLogic {

	public void syncPerson(Person person);

	public void deletePerson(Person person);

	public void requestLocation(String email);

	public void emergencyRequestLocation(String email);

	public void initAdminConnection(Configuration configuration);

	public void refreshAdminConnection(Configuration configuration);

	/**
	 * Runs in the background; progress is written to the global configuration.
	 */
	public void importUsersToXmpp(MessageSourceAccessor msa);

	/**
	 * Runs in the background; progress is written to the global configuration.
	 */
	public void removeUsersFromXMPP(MessageSourceAccessor msa);

}
