/*
 * Spring service for licensed devices (Licencee records), delegating storage to LicenceeLogic and
 * adding small state changes of its own. Status flips and Locate My Team toggles set fields on the
 * passed object and then save it, ignoring a null argument. Deleting a device also triggers a
 * remote wipe through NotificationService within the same transaction. updateDeviceDate looks a
 * device up by device id, only moves its data date forward, and reports through ApiDeviceStatus
 * whether the device was found.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.LicenceeService;
import au.com.priritra.bamboo.business.NotificationService;
import au.com.priritra.bamboo.business.service.logic.LicenceeLogic;
import au.com.priritra.bamboo.model.api.admin.LicenceeListMixIn;
import au.com.priritra.bamboo.model.api.admin.Licencees;
import au.com.priritra.bamboo.model.api.pub.ApiDeviceStatus;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.Date;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("licenceeService")
@Transactional
public class LicenceeServiceImpl implements LicenceeService {

    /**
     * Its serialization config gains the licencee list mix-in whenever findAll(String) runs.
     */
    @Autowired
    private ObjectMapper objectMapper;
    
    @Autowired 
    private LicenceeLogic licenceeLogic;
    
    @Autowired
    private NotificationService notificationService;
    
    @Override
    @Transactional(readOnly = true)
    public Licencee findById(String id) {
        Licencee licencee = licenceeLogic.findById(id);
        return licencee;
    }
    
    @Override
    @Transactional(readOnly = true)
    public Licencee findByDeviceId(String id) {
        Licencee licencee = licenceeLogic.findByDeviceId(id);
        return licencee;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Licencee licencee) {
    	licenceeLogic.save(licencee);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Licencee licencee) {
    	// The delete runs before the wipe notification and both share the REQUIRED transaction, so
    	// by Spring's default a runtime exception from remoteWipeData rolls back the delete as
    	// well.
    	licenceeLogic.delete(licencee);
        notificationService.remoteWipeData(licencee);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Licencee> findAll() {
        return licenceeLogic.findAll();
    }

    
    @Override
    @Transactional(readOnly = true)
    public List<Licencee> findPersonDevices(String personId) {
        // Returns the raw entity list for a person, whereas findAll(String) returns the same list
        // wrapped for serialisation.
        return licenceeLogic.findAll(personId);
    }
    
    
    @Override
    @Transactional(readOnly = true)
    public Licencees findAll(String personId) {
        // The list mix-in must be registered on the request's mapper before the Licencees wrapper is
        // serialised.
        objectMapper.getSerializationConfig().addMixInAnnotations(Licencee.class, LicenceeListMixIn.class); 

        Licencees licencees = new Licencees();
        licencees.setItems(licenceeLogic.findAll(personId));
        return licencees;
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void revokeDevice(Licencee licencee) {
        if(licencee != null){
        	// Status is stored as a plain string code; reinstateDevice sets the matching "active"
        	// value.
        	licencee.setStatusCode("inactive");
        	licenceeLogic.save(licencee);
        }
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void reinstateDevice(Licencee licencee) {
        if(licencee != null){
        	licencee.setStatusCode("active");
        	licenceeLogic.save(licencee);
        }
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void enableLocateMyTeamOnDevice(Licencee licencee) {
		if (licencee != null) {
			licencee.setLocateMyTeamEnabled(true);
			// Stamped with the server's current time on every enable; disabling below leaves this
			// date as it was.
			licencee.setLocateMyTeamEnabledDate(new Date());
			licenceeLogic.save(licencee);
        }
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void disableLocateMyTeamOnDevice(Licencee licencee) {
    	if (licencee != null) {
    		licencee.setLocateMyTeamEnabled(false);
        	licenceeLogic.save(licencee);
        }
    }
    
    
    @Override
    @Transactional(readOnly = true)
    public long getTotalDeviceCount() {
    	return licenceeLogic.getTotalDeviceCount();
    }
    
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public ApiDeviceStatus updateDeviceDate(String deviceId, long deviceDataDate) {
    	ApiDeviceStatus apiDeviceStatus = new ApiDeviceStatus();
    	
    	Licencee licencee = licenceeLogic.findByDeviceId(deviceId);
    	if(licencee != null) {
	    	// Only a newer timestamp is stored: with a stored date of 1000 ms, an incoming 2000 is
	    	// saved while 500 or 1000 leaves the record untouched. A missing stored date is always
	    	// replaced.
	    	if(licencee.getDeviceDataDate() == null || licencee.getDeviceDataDate().getTime() < deviceDataDate){
	    		
	    		licencee.setDeviceDataDate(new Date(deviceDataDate));
				licenceeLogic.save(licencee);
	    	}
	    	// Success means the device was found, whether or not its date was changed.
	    	apiDeviceStatus.setSuccess(true);
    	}else{
    		apiDeviceStatus.setSuccess(false);
    	}
    	return apiDeviceStatus;
    }


}
