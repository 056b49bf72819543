/*
 * Maps an access role with a code and a display name between a JCR node and a model, and defines
 * constants naming the roles.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class UserRole extends BaseModel {

    public final static String ROLE_SYSTEM_ADMIN = "ROLE_SYSTEM_ADMIN";
    public final static String ROLE_WRITE = "ROLE_WRITE";
    public final static String ROLE_READ = "ROLE_READ";
    public final static String ROLE_HAS_LICENSE = "ROLE_HAS_LICENSE";

    private String code;
    private String name;

    /**
     * Unlike the other models, only the node identifier is copied as base data;
     * setSystemProperties is not called, so other BaseModel fields keep their defaults.
     */
    public static UserRole getInstance(Node node) throws RepositoryException {
        UserRole userRole = null;
        if (node != null) {
            userRole = new UserRole();
            userRole.setId(node.getIdentifier());
            userRole.setCode(NodeUtils.getString(node, "code"));
            userRole.setName(NodeUtils.getString(node, "name"));
        }
        return userRole;
    }

    /**
     * Writes only code and name; the id is never written, since it comes from the node's own
     * identifier.
     */
    public static void copyPropertiesToNode(UserRole userRole, Node node) throws RepositoryException {
        node.setProperty(NodeUtils.getName("code"), userRole.getCode());
        node.setProperty(NodeUtils.getName("name"), userRole.getName());
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
