/*
 * Turns repository nodes returned by LicenceeInfo into Licencee objects, and passes saves,
 * deletes, reference checks and device locks straight through to LicenceeInfo. Each finder asks
 * LicenceeInfo for a node or a node iterator, maps every node with Licencee.getInstance into a new
 * list, and rethrows RepositoryException as an unchecked exception. hasLMTActiveDevices builds on
 * two of the device finders, and acquireLock builds on findByDeviceId. getTotalDeviceCount also
 * writes its count onto the logged-in user held by Constants.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.LicenceeInfo;
import au.com.priritra.bamboo.model.AuthenticatedUserDetails;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("licenceeLogic")
@Transactional
public class LicenceeLogicImpl implements LicenceeLogic {

    /** The Logger. */
    private static final Log LOG = LogFactory.getLog(LicenceeLogicImpl.class);

    /** The licenceeInfo. */
    @Autowired
    private LicenceeInfo licenceeInfo;

    @Override
    public void save(final Licencee licencee) {
        licenceeInfo.save(licencee);
    }

    @Override
    public void delete(final Licencee licencee) {
        licenceeInfo.delete(licencee);
    }

    @Override
    public Licencee findById(final String id) {
        Licencee licencee = null;
        try {
            final Node node = licenceeInfo.findById(id);
            licencee = Licencee.getInstance(node);
        } catch (final RepositoryException re) {
            // Wrapping the checked RepositoryException means callers need no throws clause, and
            // the surrounding transaction rolls back.
            throw new RuntimeException(re);
        }
        return licencee;
    }

    @Override
    public Licencee findByDeviceId(final String deviceId) {
        Licencee licencee = null;
        try {
            final NodeIterator it = licenceeInfo.findByDeviceId(deviceId);
            // Only the first matching node is used. A null iterator or an empty one leaves the
            // result null, so an unknown device id gives null rather than an exception.
            if (it != null && it.hasNext()) {
                final Node node = it.nextNode();
                licencee = Licencee.getInstance(node);
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencee;
    }

    @Override
    public List<Licencee> findAll() {
        // An empty iterator yields an empty list, never null.
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            final NodeIterator nodeIterator = licenceeInfo.findAll();
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public boolean hasLMTActiveDevices(final String personId) {
        boolean found = false;
        // Merges the person's active Apple and BlackBerry devices and stops at the first one whose
        // isLocateMyTeamEnabled is true. For example, two Apple devices with the flag off and one
        // BlackBerry device with it on give true after three checks. Windows devices are not
        // included in this list.
        List<Licencee> licencees = new ArrayList<Licencee>();
        licencees.addAll(findAllActiveAppleDevices(personId));
        licencees.addAll(findAllActiveBlackBerryDevices(personId));
        for (final Licencee licencee : licencees) {
            if (licencee.isLocateMyTeamEnabled()) {
                found = true;
                break;
            }
        }
        return found;
    }

    @Override
    public List<Licencee> findAllActiveAppleDevices(final String personId) {
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            final NodeIterator nodeIterator = licenceeInfo.findAllActiveAppleDevices(personId);
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public List<Licencee> findAllActiveBlackBerryDevices(final String personId) {
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            final NodeIterator nodeIterator = licenceeInfo.findAllActiveBlackBerryDevices(personId);
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public List<Licencee> findAllActiveWindowsDevices(final String personId) {
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            final NodeIterator nodeIterator = licenceeInfo.findAllActiveWindowsDevices(personId);
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public Licencee findByNotificationToken(final String notificationToken) {
        Licencee licencee = null;
        try {
            // The token becomes the last segment of a relative repository path: token "abc" gives
            // "Licenses/License/abc". A missing node returns null instead of failing.
            final String licenceePathName = "Licenses/License/" + notificationToken;
            final Node node = licenceeInfo.findNodeByPath(licenceePathName);
            if (node != null) {
                licencee = Licencee.getInstance(node);
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencee;
    }

    @Override
    public boolean hasWeekReferences(String id) {
        return licenceeInfo.hasWeakReferences(id);
    }

    @Override
    public List<Licencee> findAll(String personId) {
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            final NodeIterator nodeIterator = licenceeInfo.findAll(personId);
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public long getTotalDeviceCount() {
        long count = 0;

        try {
            // Takes the size of the full findAll iterator rather than mapping each node. Any
            // exception is only logged and leaves count at 0. Under the JCR API, getSize returns
            // -1 when the size is unknown, and that value is passed on unchanged.
            count = licenceeInfo.findAll().getSize();
        } catch (Exception e) {
            LOG.error(e);
        }
        // As a side effect of this read, the count is also stored on the logged-in user from
        // Constants when one is present.
        AuthenticatedUserDetails loggedInUser = Constants.getLoggedInUser();
        if (loggedInUser != null) {
            loggedInUser.setTotalDevicesCount(count);
        }
        return count;
    }

    @Override
    public List<Licencee> findAllWindowsActiveDevices(String personId) {
        final List<Licencee> licencees = new ArrayList<Licencee>();
        try {
            // Runs the same LicenceeInfo.findAllActiveWindowsDevices query as
            // findAllActiveWindowsDevices above, so both methods return the same list for a
            // person.
            final NodeIterator nodeIterator = licenceeInfo.findAllActiveWindowsDevices(personId);
            while (nodeIterator.hasNext()) {
                final Node node = nodeIterator.nextNode();
                licencees.add(Licencee.getInstance(node));
            }
        } catch (final RepositoryException re) {
            throw new RuntimeException(re);
        }
        return licencees;
    }

    @Override
    public boolean acquireLock(String deviceId) {
        boolean status = false;
        Licencee licencee = findByDeviceId(deviceId);
        // An existing licencee for the device counts as holding the lock, so true is returned
        // without calling LicenceeInfo. Only devices with no licencee reach
        // licenceeInfo.acquireLock, whose result is returned.
        if (licencee != null) {
            status = true;
        } else {
            status = licenceeInfo.acquireLock(deviceId);
        }
        return status;

    }

    @Override
    public boolean releaseLock(String deviceId) {
        try {
            // Any exception from LicenceeInfo is logged as a warning and reported as false instead
            // of being thrown, so a failed release does not propagate to the caller.
            licenceeInfo.releaseLock(deviceId);
            return true;
        } catch (Exception e) {
            LOG.warn(e);
            return false;
        }
    }
}
