/*
 * Declares storage for MyAlertButton objects and their MyAlertNote entries, returning JCR nodes.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.MyAlertButton;
import au.com.priritra.bamboo.model.jcr.MyAlertNote;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

public interface MyAlertButtonInfo {

    public void save(MyAlertButton myAlertButton);

    /**
     * Saves a note against the given id, while save(MyAlertButton) takes the button itself.
     */
    public void save(String id, MyAlertNote myalertnote);

    public void delete(MyAlertButton myAlertButton);

    public Node findById(String id);

    public NodeIterator find(SearchCriteria searchCriteria);

    /**
     * Looks up by person id and returns one node, not an iterator.
     */
    public Node findActiveAlert(String personId);

    public NodeIterator findMyAlertButtonNotesByMABId(String id);

}
