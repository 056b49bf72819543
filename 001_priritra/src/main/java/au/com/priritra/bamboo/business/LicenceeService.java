/*
 * Declares operations on licencee records keyed by node id or device id: storage, listing per
 * person or per license, revoking and reinstating devices, turning Locate My Team on or off per
 * device, counting devices and updating a device date.
 */
package au.com.priritra.bamboo.business;

import au.com.priritra.bamboo.model.api.admin.Licencees;
import au.com.priritra.bamboo.model.api.pub.ApiDeviceStatus;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.List;

public interface LicenceeService {
	void save(Licencee licencee);
	void delete(Licencee licencee);
	Licencee findById(String nodeId);
	Licencee findByDeviceId(String deviceId);
	List<Licencee> findAll();

	List<Licencee> findPersonDevices(String personId);
	/**
	 * The license-id overload returns the admin Licencees wrapper, while the no-argument findAll
	 * returns a plain List.
	 */
	Licencees findAll(String licenseId);
	void revokeDevice(Licencee licencee);
	void reinstateDevice(Licencee licencee);

	void enableLocateMyTeamOnDevice(Licencee licencee);
	void disableLocateMyTeamOnDevice(Licencee licencee);

	long getTotalDeviceCount();
    ApiDeviceStatus updateDeviceDate(String registrationId, long data);
}
