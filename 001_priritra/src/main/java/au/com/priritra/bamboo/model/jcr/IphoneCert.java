/*
 * Holds a certificate record: a bundle id, the certificate as a JCR Binary, and its file name.
 * getInstance fills the bean from a node's properties, and copyPropertiesToNode writes the same
 * three properties back. The two methods must therefore use the same property names.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Binary;
import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class IphoneCert extends BaseModel {
    private String bundleId;
    private Binary cert;
    private String certFilename;

    /**
     * Returns null for a null node. Otherwise the base system properties are copied first, then
     * the three certificate fields.
     */
    public static IphoneCert getInstance(Node node) throws RepositoryException {
        IphoneCert iphoneCert = null;
        
        if (node != null) {
            iphoneCert = new IphoneCert();
            
            setSystemProperties(node, iphoneCert);
            
            iphoneCert.setBundleId(NodeUtils.getString(node, "bundleId"));
            iphoneCert.setCert(NodeUtils.getBinary(node, "cert"));
            iphoneCert.setCertFilename(NodeUtils.getString(node, "certFilename"));            
        }
        
        return iphoneCert;
    }
    
    /**
     * Writes all three properties unconditionally, even when the cert or the file name is null.
     */
    public static void copyPropertiesToNode(IphoneCert iphoneCert, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("bundleId"), iphoneCert.getBundleId());
        node.setProperty(NodeUtils.getName("cert"), iphoneCert.getCert());
        node.setProperty(NodeUtils.getName("certFilename"), iphoneCert.getCertFilename());
    }
    
    public void setBundleId(String bundleId) {
        this.bundleId = bundleId;
    }
    
    public String getBundleId() {
        return bundleId;
    }
    
    public void setCert(Binary cert) {
        this.cert = cert;
    }
    
    public Binary getCert() {
        return cert;
    }
    
    public void setCertFilename(String certFilename) {
        this.certFilename = certFilename;
    }
    
    public String getCertFilename() {
        return certFilename;
    }
}
