/*
 * Declares save, delete and lookup by id or code for UserRole objects, plus an unfiltered listing.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.UserRole;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface UserRoleInfo {
	public void save(UserRole userRole);
	public void delete(UserRole userRole);
	public Node findById(String id);
	public NodeIterator findAll();
	public Node findByCode(String code);
}
