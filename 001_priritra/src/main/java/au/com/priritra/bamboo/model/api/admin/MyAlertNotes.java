package au.com.priritra.bamboo.model.api.admin;

import au.com.priritra.bamboo.model.jcr.MyAlertNote;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Wrapper {@code MyAlertNotes} is a list of notes objects of type {@link MyAlertNote}
 * @see MyAlertNote
 */
public class MyAlertNotes {
    /**
     * Written through setItems but read through getNotes.
     */
    private List<MyAlertNote> notes;

    /**
     * @return Get note
     */
    public List<MyAlertNote> getNotes() {
        return notes;
    }
    
    /**
     * @param notes
     */
    public void setItems(final List<MyAlertNote> notes) {
        this.notes = notes;
    }

    /**
     * Build the notes from the child note nodes of the given node
     *
     * @param node
     * @return the notes, or null if node is null
     * @throws RepositoryException
     */
    public static MyAlertNotes getInstance(final Node node) throws RepositoryException {
    	// A null node yields null, not an empty set.
    	MyAlertNotes noteSet = null;
        if (node != null) {
        	noteSet = new MyAlertNotes();
        	// The list is created first, so a node with no note children gives an empty list.
        	noteSet.setItems(new ArrayList<MyAlertNote>());
            NodeIterator it = node.getNodes();
            while (it.hasNext()) {
                Node itemNode = it.nextNode();

                // Children of other node types are skipped. Notes keep the node iteration order.
                if (itemNode.isNodeType("bamboo:MyAlertNote")) {
                	noteSet.getNotes().add(MyAlertNote.getInstance(itemNode));
                }
            }
        }
        return noteSet;
    }

}
