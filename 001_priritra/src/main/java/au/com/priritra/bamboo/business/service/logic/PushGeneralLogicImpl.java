/*
 * Records a device's push registration details on its stored Licencee, where the platform push
 * services later read the token, port, bundle id and Windows URI to address it.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.pub.NotificationRegister;
import au.com.priritra.bamboo.model.jcr.Licencee;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("generalLogic")
@Transactional
public class PushGeneralLogicImpl implements PushGeneralLogic{
    
    private static final Log LOG = LogFactory
			.getLog(PushGeneralLogicImpl.class);
    
    @Autowired
	private LicenceeLogic licenceeLogic;
    

    /**
	 * Register device notification token
	 */
    @Override
	public boolean registerDevice(
			NotificationRegister notificationRegister) {
		try {
			String deviceId = notificationRegister.getDeviceId();
			String deviceToken = notificationRegister.getDeviceToken();
			String notificationPort = notificationRegister.getPort();
			String bundleId = notificationRegister.getBundleId();
			String windowsPushUri = notificationRegister.getWindowsUri();
			LOG.debug("deviceId=" + deviceId);
			LOG.debug("deviceToken=" + deviceToken);
			LOG.debug("notificationPort=" + notificationPort);
			LOG.debug("bundleId=" + bundleId);

			Licencee device = licenceeLogic
					.findByDeviceId(deviceId);
			LOG.debug("device=" + device);
			// An unknown device id returns false without saving anything; any exception is logged
			// and also returns false.
			if (device == null) {
				return false;
			}
			// Every field is overwritten from the request, so a null in it clears the stored
			// value; e.g. an iOS registration with no Windows URI sets windowsPushUri to null.
			device.setNotificationToken(deviceToken);
			device.setWindowsPushUri(windowsPushUri);
			device.setNotificationPort(notificationPort);
			device.setBundleId(bundleId);
			LOG.debug("before save device" + deviceId);
			licenceeLogic.save(device);
			LOG.debug("after save device" + deviceId);
			return true;
		} catch (Exception ex) {
			LOG.error(ex);
			return false;
		}
	}

}
