package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * @description Bamboo DO which represents AD_HOC tree node
 *
 */
@JsonAutoDetect
public class AdHoc extends BaseModel {

    private String downloadUrl;
    private String target;
    /**
     * This is a primitive, so it defaults to false and is always written to the node.
     */
    private boolean enabled;
    private String bundleId;

    /**
     * To create AdHoc object from Node
     *
     * @param node
     * @return AdHoc
     * @throws RepositoryException
     */
    public static AdHoc getInstance(Node node) throws RepositoryException {
        AdHoc adHoc = null;
        // A null node yields null instead of throwing.
        if (node != null) {
            adHoc = new AdHoc();
            BaseModel.setSystemProperties(node, adHoc);
            adHoc.setDownloadUrl(NodeUtils.getString(node, "downloadUrl"));
            adHoc.setTarget(NodeUtils.getString(node, "target"));
            adHoc.setEnabled(NodeUtils.getBoolean(node, "enabled"));
            adHoc.setSortOrder(NodeUtils.getString(node, "sortOrder"));
            adHoc.setBundleId(NodeUtils.getString(node, "bundleId"));
        }
        return adHoc;
    }

    /**
     * To copy adhoc properties to node
     *
     * @param adHoc
     * @param node
     * @throws RepositoryException
     */
    public static void copyPropertiesToNode(AdHoc adHoc, Node node) throws RepositoryException {
        // Writes all five stored fields. Under JCR rules a null string removes its property, while
        // enabled is always written.
        node.setProperty(NodeUtils.getName("downloadUrl"), adHoc.getDownloadUrl());
        node.setProperty(NodeUtils.getName("enabled"), adHoc.getEnabled());
        node.setProperty(NodeUtils.getName("target"), adHoc.getTarget());
        node.setProperty(NodeUtils.getName("sortOrder"), adHoc.getSortOrder());
        node.setProperty(NodeUtils.getName("bundleId"), adHoc.getBundleId());
    }

    /**
     *
     * To sort adhoclist by bundleId
     *
     * @param adHocList
     * @return List<adHoc>
     */
    public static List<AdHoc> sortByBundle(List<AdHoc> adHocList) {
        // Returns the list it was given, now reordered, or null when given null.
        if (adHocList != null) {
            // Groups entries by bundleId using plain string comparison. A null bundleId throws
            // NullPointerException.
            Collections.sort(adHocList, new Comparator<AdHoc>() {
                @Override
                public int compare(AdHoc a1, AdHoc a2) {
                    String sortOrder1 = a1.getBundleId();
                    String sortOrder2 = a2.getBundleId();
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return adHocList;
    }

    /**
     *
     * To sort adhoclist by lastmodified date desc
     *
     * @param adHocList
     * @return List<adHoc>
     */
    public static List<AdHoc> sortByLastModifiedDesc(List<AdHoc> adHocList) {
        if (adHocList != null) {
            // Newest first, by reversed comparison. Every entry needs a non-null
            // lastModifiedDatetime.
            Collections.sort(adHocList, new Comparator<AdHoc>() {
                @Override
                public int compare(AdHoc a1, AdHoc a2) {
                    Date lastModified1 = a1.getLastModifiedDatetime();
                    Date lastModified2 = a2.getLastModifiedDatetime();
                    return lastModified2.compareTo(lastModified1);
                }
            });
        }
        return adHocList;
    }

    /**
     *
     * To sort adhoclist by sortOrder
     *
     * @param adHocList
     * @return List<adHoc>
     */
    public static List<AdHoc> sortByOrder(List<AdHoc> adHocList) {
        if (adHocList != null) {
            // Lexicographic, so "10" sorts before "9". An entry with a null sortOrder throws
            // NullPointerException.
            Collections.sort(adHocList, new Comparator<AdHoc>() {
                @Override
                public int compare(AdHoc o1, AdHoc o2) {
                    String sortOrder1 = o1.getSortOrder();
                    String sortOrder2 = o2.getSortOrder();
                    return sortOrder1.compareTo(sortOrder2);
                }
            });
        }
        return adHocList;
    }

    /**
     * @return the downloadUrl
     */
    public String getDownloadUrl() {
        return downloadUrl;
    }

    /**
     * @param downloadUrl the downloadUrl to set
     */
    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    /**
     * @return the enabled
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * @param enabled the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @param target the target to set
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * @return the target
     */
    public String getTarget() {
        return this.target;
    }

    /**
     * @param defaultBundleId
     */
    public void setBundleId(String defaultBundleId) {
        this.bundleId = defaultBundleId;

    }

    /**
     * @return bundleId
     */
    public String getBundleId() {
        return this.bundleId;
    }
}
