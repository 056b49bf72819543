/*
 * Declares storage for Person objects with their child Items and PersonLocation records. It also
 * declares lookups returning JCR nodes by id, email, username, mobile number, external id,
 * keyword, device fields, data groups or creation date.
 */
package au.com.priritra.bamboo.info;

import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Item;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.jcr.PersonLocation;
import au.com.priritra.bamboo.model.searchcriteria.DataGroupAndFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.Date;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Session;
import javax.jcr.query.RowIterator;

public interface PersonInfo {

    public void save(Person person);

    /**
     * The two id-based overloads store an Item or a PersonLocation against the given id;
     * save(Person) takes the whole person.
     */
    public void save(String id, Item childItem);

    public void save(String id, PersonLocation personLocation);

    public void delete(Person person);

    public void delete(Item item);

    public Node findById(String id);

    /**
     * Takes four plain strings, a log id and three device codes, instead of SearchCriteria.
     */
    public NodeIterator find(String logId, String deviceOSTypeCode, String deviceModelCode, String deviceOSCode);

    public NodeIterator find(SearchCriteria searchCriteria);

    public NodeIterator findByIosBundleId(String bundleid);

    public NodeIterator findByKeyword(SearchCriteria searchCriteria);

    public boolean hasWeakReferences(String id);

    public Node findByEmail(String email);

    public NodeIterator findPersonCreatedAfter(Date date);

    public Node findByUsername(String username);

    /**
     * The caller supplies the JCR Session, so the nodes returned belong to that caller's session.
     */
    public List<Node> convert(Session session, List<Person> per);

    /**
     * Both location queries return a JCR RowIterator of query rows, not nodes, unlike the other
     * finds.
     */
    public RowIterator findAllPersonLocations();

    public RowIterator findPersonLocations(DataGroupAndFieldSearchCriteria searchCriteria);

    /**
     * Takes DataGroup objects rather than ids.
     */
    public NodeIterator findPersonByDataGroups(List<DataGroup> datagroups);

    public Node findByMobileNumber(String mobileNumber);

    public Node findByExternalId(String externalId);

}
