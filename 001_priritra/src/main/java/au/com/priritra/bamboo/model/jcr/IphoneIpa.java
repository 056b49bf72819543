/*
 * Holds an app package record: a bundle id, the ipa binary, its plist text and file name, and
 * download authentication settings. getInstance reads every field from a node.
 * copyPropertiesToNode writes them back but skips several when they are empty, so a partly filled
 * bean can update a node without wiping the values already stored.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;

public class IphoneIpa extends BaseModel {
    private String bundleId;
    private Binary ipa;
    private String plist;
    private String ipaFilename;
    /**
     * A primitive, so it is false until getInstance or the setter assigns it.
     */
    private boolean authenticateDownload;
    private String username;
    private String password;

    /**
     * Returns null for a null node. The base system properties are set before the package fields.
     */
    public static IphoneIpa getInstance(Node node) throws RepositoryException {
        IphoneIpa iphoneIpa = null;
        
        if (node != null) {
            iphoneIpa = new IphoneIpa();
            
            setSystemProperties(node, iphoneIpa);
            
            iphoneIpa.setBundleId(NodeUtils.getString(node, "bundleId"));
            // The binary is held as read; on save it is written back only when non-null.
            iphoneIpa.setIpa(NodeUtils.getBinary(node, "ipa"));
            iphoneIpa.setPlist(NodeUtils.getString(node, "plist"));
            iphoneIpa.setIpaFilename(NodeUtils.getString(node, "ipaFilename"));
            iphoneIpa.setAuthenticateDownload(NodeUtils.getBoolean(node, "authenticateDownload"));
            iphoneIpa.setUsername(NodeUtils.getString(node, "username"));
            iphoneIpa.setPassword(NodeUtils.getString(node, "password"));
        }
        
        return iphoneIpa;
    }
    
    /**
     * A blank bundleId, a null ipa or a blank password is not written, so the node keeps its
     * existing value for each. plist and ipaFilename are written together, and only when plist is
     * non-null, so a file name is never saved on its own. authenticateDownload and username are
     * always written, even when username is null.
     */
    public static void copyPropertiesToNode(IphoneIpa iphoneIpa, Node node) throws RepositoryException {
    	if(StringUtils.isNotEmpty(iphoneIpa.getBundleId())) {
    		node.setProperty(NodeUtils.getName("bundleId"), iphoneIpa.getBundleId());
    	}
        if (iphoneIpa.getIpa() != null) {
            node.setProperty(NodeUtils.getName("ipa"), iphoneIpa.getIpa());
        }
        if(iphoneIpa.getPlist() != null) {
            node.setProperty(NodeUtils.getName("plist"), iphoneIpa.getPlist());
            node.setProperty(NodeUtils.getName("ipaFilename"), iphoneIpa.getIpaFilename());
        }
        node.setProperty(NodeUtils.getName("authenticateDownload"), iphoneIpa.isAuthenticateDownload());
        node.setProperty(NodeUtils.getName("username"), iphoneIpa.getUsername());
        if(StringUtils.isNotEmpty(iphoneIpa.getPassword())) {
        	node.setProperty(NodeUtils.getName("password"), iphoneIpa.getPassword());
        }
    }
    
    public void setIpa(Binary ipa) {
        this.ipa = ipa;
    }
    
    public Binary getIpa() {
        return ipa;
    }
    
    public void setPlist(String plist) {
        this.plist = plist;
    }
    
    public String getPlist() {
        return plist;
    }
    
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
    
    public String getBundleId() {
        return bundleId;
    }
    
    public void setIpaFilename(String ipaFilename) {
        this.ipaFilename = ipaFilename;
    }
    
    public String getIpaFilename() {
        return ipaFilename;       
    }

    /**
     * @return the authenticateDownload
     */
    public boolean isAuthenticateDownload() {
        return authenticateDownload;
    }

    /**
     * @param authenticateDownload the authenticateDownload to set
     */
    public void setAuthenticateDownload(boolean authenticateDownload) {
        this.authenticateDownload = authenticateDownload;
    }

    /**
     * @return the username
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the username to set
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    public void setPassword(String password) {
        this.password = password;
    }
    
    
}
