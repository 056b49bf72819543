/*
 * Declares storage operations for User objects, with lookups by id, username, email or criteria
 * returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.User;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface UserInfo {
    public void save(User user);
    public void delete(User user);
    public Node findById(String id);
    public NodeIterator  find(SearchCriteria criteria);
	public Node findByUsername(String username);
	public Node findByEmail(String email);
	public NodeIterator findUserRolesByUserId(String id);
	public boolean hasWeakReferences(String id);
}
