/*
 * Declares license storage and lookup, including the global license, plus refreshing the client
 * license and the API cache; one save and one delete overload take a Licencee instead of a
 * License.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.pub.Publication;
import au.com.priritra.bamboo.model.api.pub.PublishResult;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.License;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface LicenseService {
	void save(License license);

	void save(String oldName, Licencee licencee);

	void delete(License license);

	void delete(Licencee licencee);

	License findById(String id);

	List<License> findAll();

	List<License> findAll(SearchCriteria searchCriteria);

	boolean hasWeakReferences(String id);

	License findGlobalLicense();

	PublishResult refreshClientLicense();

	Publication refreshApiCache();
}
