/*
 * Declares storage and queries for Licencee objects, including device listings by platform and
 * date-based queries, plus a per-id lock.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.Licencee;

import java.util.Date;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface LicenceeInfo {

    public void save(Licencee licencee);

    public void delete(Licencee licencee);

    public Node findById(String id);

    public Node findNodeByPath(String path);

    public boolean hasWeakReferences(String licenceeId);

    public NodeIterator findAll();

    /**
     * Overloads of findAll and findAllActive take an id to narrow the listing; the no-argument
     * forms take none.
     */
    public NodeIterator findAll(String id);

    public NodeIterator findAllActive();

    public NodeIterator findAllActiveAppleDevices(String id);

    public NodeIterator findAllActiveBlackBerryDevices(String id);

    public NodeIterator findAllActiveWindowsDevices(String id);

    public NodeIterator findAllActive(String id);

    public NodeIterator findByDeviceId(String deviceId);

    /**
     * This query and findDeviceDataDateBefore split results around one Date, on or after versus
     * before.
     */
    public NodeIterator findDeviceDataDateAfterEquals(Date date);

    public NodeIterator findDeviceDataDateBefore(Date date);

    /**
     * Returns a boolean, and releaseLock takes the same id, so the two are used as a pair.
     */
    public boolean acquireLock(String id);

    public void releaseLock(String id);

}
