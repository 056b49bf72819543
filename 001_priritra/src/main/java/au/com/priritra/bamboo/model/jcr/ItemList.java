/*
 * Collects the Item children of a node into a serializable list. getInstance walks the node's
 * direct children in the repository's iteration order and converts only those of node type
 * bamboo:PersonItem.
 */
package au.com.priritra.bamboo.model.jcr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

public class ItemList implements Serializable {

    /**
     * Starts empty, so getItems returns null only if setItems has been given null.
     */
    private List<Item> items = new ArrayList<Item>();
    
    /**
     * Returns null for a null node, and an empty list when no child matches the node type.
     */
    public static ItemList getInstance(Node node) throws RepositoryException {
        ItemList itemSet = null;
        
        if (node != null) {
            itemSet = new ItemList();
            
            NodeIterator it = node.getNodes();
            
            while (it.hasNext()) {
                Node itemNode = it.nextNode();
                
                if (itemNode.isNodeType("bamboo:PersonItem")) {
                    itemSet.getItems().add(Item.getInstance(itemNode));
                }
            }
        }
        
        return itemSet;
    }
    
    public static void copyPropertiesToNode(ItemList itemList, Node node, Node titleNode) throws RepositoryException {
       
    }

    public void setItems(List<Item> items) {
        this.items = items;
    }

    public List<Item> getItems() {
        return items;
    }

    
}
