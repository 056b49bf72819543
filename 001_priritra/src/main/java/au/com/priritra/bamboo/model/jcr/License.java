/*
 * Represents a licence record: its key, the licence-limit notification flag, and a list of
 * licencee nodes. getInstance builds it from a node plus a list of licencee nodes that the caller
 * supplies. copyPropertiesToNode writes the key and the notification flag back, and
 * getLicenceesModel turns the held nodes into Licencee beans. getTotal reads the device limit from
 * the global Constants.CLIENT_LICENSE, not from this record.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class License extends BaseModel {
    public static final long UNLIMITED_LICENSE = -1;

    private String key;
    private String licenseLimitNotificationSent;
    /**
     * Holds repository nodes rather than beans; getLicenceesModel converts them on demand.
     */
    private List<Node> licencees = new ArrayList<Node>();

/**
 * The node must be non-null, since its identifier is read directly. Only the id is taken from it;
 * the base system properties are not copied, as they are in the other models. The list is kept as
 * the same reference the caller passed.
 */
public static License getInstance(Node node, List<Node> licencees) throws RepositoryException {
        
        License license = new License();
        license.setId(node.getIdentifier());
        license.setKey(NodeUtils.getString(node, "key"));
        license.setLicenseLimitNotificationSent(NodeUtils.getString(node, "licenseLimitNotificationSent"));
        license.setLicensees(licencees);

        return license;
    }

    /**
     * Writes only the key and the notification flag; the licencee nodes are not saved here.
     */
    public static void copyPropertiesToNode(License license, Node node) throws RepositoryException {

         node.setProperty(NodeUtils.getName("key"), license.getKey());
         node.setProperty(NodeUtils.getName("licenseLimitNotificationSent"), license.getLicenseLimitNotificationSent());
     }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    /**
     * JsonIgnore keeps the id out of the JSON output.
     */
    @Override
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Returns 0 when no client licence or no device limit is set. Otherwise it returns that limit
     * unboxed.
     */
    public long getTotal() {
        long total = 0;
        if (Constants.CLIENT_LICENSE != null && Constants.CLIENT_LICENSE.getDeviceLimit() != null) {
            total = Constants.CLIENT_LICENSE.getDeviceLimit();
        }
        return total;
    }

    public void setLicensees(List<Node> licencees) {
        this.licencees = licencees;
    }

    public List<Node> getLicencees() {
        return licencees;
    }

    /**
     * Converts every held node again on each call, re-reading its properties, and returns a new
     * HashSet each time.
     */
    public Set<Licencee> getLicenceesModel() throws RepositoryException {
        Set<Licencee> licenceesModels = new HashSet<Licencee>();
        Licencee licencee;
        for (Node node : licencees) {
            licencee =Licencee.getInstance(node);
            licenceesModels.add(licencee);
        }
        return licenceesModels;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setLicenseLimitNotificationSent(String licenseLimitNotificationSent) {
        this.licenseLimitNotificationSent = licenseLimitNotificationSent;
    }

    public String getLicenseLimitNotificationSent() {
        return licenseLimitNotificationSent;
    }
}
