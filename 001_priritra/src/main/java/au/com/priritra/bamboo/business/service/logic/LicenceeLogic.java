/*
 * Declares the operations on licencee records: save, delete, and lookups by id, device id or
 * notification token. It also declares listings from a start date, overall and per device
 * platform, a total device count, a week-reference check, and acquiring and releasing a lock by
 * username.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.List;

public interface LicenceeLogic {

    void save(Licencee licencee);
    
    void delete(Licencee licencee);
    
    Licencee findById(String id);
    
    Licencee findByDeviceId(String deviceId);
    
    List<Licencee> findAll();
    
    boolean hasWeekReferences(String weekId);
    
    List<Licencee> findAll(String startDate);
    
    long getTotalDeviceCount();
    
    boolean hasLMTActiveDevices(String id);
    
    List<Licencee> findAllActiveAppleDevices(String startDate);
    
    List<Licencee> findAllActiveBlackBerryDevices(String startDate);
    
    List<Licencee> findAllActiveWindowsDevices(String startDate);
    
    Licencee findByNotificationToken(String notificationToken);
    
    List<Licencee> findAllWindowsActiveDevices(String startDate);
    
    boolean acquireLock(String username);
    
    boolean releaseLock(String username);
    
}
