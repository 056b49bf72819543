/*
 * Declares storage, rename and lookup of optional alerts by id or name, an admin search and a
 * check for weak references.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.OptionalAlerts;
import au.com.priritra.bamboo.model.jcr.OptionalAlert;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

public interface OptionalAlertService {
	void save(OptionalAlert optionalAlert);
	void delete(OptionalAlert optionalAlert);
	void rename(String oldName, OptionalAlert optionalAlert);
	OptionalAlert findById(String id);
	/**
	 * Adds a forceRefresh flag to the lookup by id, mirroring LocateMyTeamProfileService.
	 */
	OptionalAlert findById(String id, boolean forceRefresh);
	List<OptionalAlert> findAll();
	OptionalAlerts findOptionalAlerts(SearchCriteria criteria);
	boolean hasWeakReferences(String id);
	public OptionalAlert findByName(String name);
}
