/*
 * Wraps a node that records a deletion, exposing only the base system properties and the id of the
 * deleted node, or null when the node is null.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

public class DeletedNode extends BaseModel {

	private String nodeId;
	
	public String getNodeId () {
		return nodeId;
	}

	public void setNodeId (String nodeId) {
		this.nodeId = nodeId;
	}

	public static DeletedNode getInstance(Node node) throws RepositoryException {
		DeletedNode deletedNode = null;
		if (node != null) {
			deletedNode = new DeletedNode();
			setSystemProperties(node, deletedNode);
			deletedNode.setNodeId(NodeUtils.getString( node, "nodeId" ) );

		}
		return deletedNode;
	}
	
}
