/*
 * Stores device audit trails and searches them. Before querying, find rewrites the free-text
 * search field: terms that parse as yyyy-MM-dd dates stay as typed, terms that match people become
 * those people's ids wrapped in exclamation marks, and other terms are appended unchanged. It then
 * applies the global configuration's audit limit, pages through the returned JCR nodes and records
 * the full hit count on the criteria. A single helper turns each node into an AuditTrail and
 * rethrows any failure unchecked.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.AuditInfo;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.AuditDateFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("auditLogic")
@Transactional
public class AuditLogicImpl implements AuditLogic {
    private static final Log LOG = LogFactory.getLog(AuditLogicImpl.class);

    @Autowired
    private LicenceeLogic licenceeLogic;
    @Autowired
    private AuditInfo auditInfo;
    @Autowired
    private PersonLogic personLogic;
    @Autowired
    private ConfigurationLogic configurationLogic;

    @Override
    @Transactional(propagation = Propagation.NEVER)
    public synchronized void save(String deviceId, List<AuditTrail> auditTrails) {
        for (AuditTrail auditTrail : auditTrails) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("save audit trail " + auditTrail.getTimestamp() + " " + auditTrail.getAction());
            }
            auditInfo.save(auditTrail);
        }
    }

    /**
     * Converts a repository node by wrapping any exception from AuditTrail.getInstance in a
     * RuntimeException, so callers need no throws clause.
     */
    private AuditTrail getInstance(Node node) {
        try {
            return AuditTrail.getInstance(node);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns null both for a null or empty id and when no node has that id.
     */
    @Override
    public AuditTrail findById(String id) {
        AuditTrail auditTrail = null;
        if (StringUtils.isNotEmpty(id)) {
            Node node = auditInfo.findById(id);
            if (node != null) {
                auditTrail = getInstance(node);
            }
        }
        return auditTrail;
    }

    /**
     * searchCriteria must be an AuditDateFieldSearchCriteria, or the first cast throws
     * ClassCastException. The object is changed in place: its search field, limit and total are
     * overwritten.
     */
    @Override
    public List<AuditTrail> find(SearchCriteria searchCriteria) {

        //search for audit entries by name
        List<AuditTrail> audits = new ArrayList<AuditTrail>();
        if (StringUtils.isNotEmpty(((AuditDateFieldSearchCriteria) searchCriteria).getSearchField())) {
            //first, validate if search field contains date
            SingleFieldSearchCriteria personSearchCriteria = new SingleFieldSearchCriteria();
            personSearchCriteria.setEndNo(-1);
            String arr[] = StringUtils.split(((AuditDateFieldSearchCriteria) searchCriteria).getSearchField());
            List<Person> allPersons = new ArrayList<Person>();
            List<Person> persons = null;
            List<String> otherSearchTerms = new ArrayList<String>();
            String newSearchString = null;
            // Example: take the terms [a date, smith, foo], where smith matches two people and foo
            // matches nobody. The field becomes the date, then !id1! !id2!, then foo, all
            // separated by spaces.
            for (String eachSearchTerm : arr) {
                Date searchDate = DateUtils.getDate(eachSearchTerm, "yyyy-MM-dd");
                if (searchDate != null) {
                    if (newSearchString == null)
                        newSearchString = eachSearchTerm;
                    else
                        newSearchString = newSearchString + " " + eachSearchTerm;
                } else {
                    personSearchCriteria.setSearchField(eachSearchTerm);
                    // Each non-date term runs its own person search, reusing one criteria object
                    // with only its field changed. A term that matches nobody is kept as plain
                    // text.
                    persons = personLogic.find(personSearchCriteria, false);
                    if (!persons.isEmpty()) {
                        allPersons.addAll(persons);
                    } else {
                        otherSearchTerms.add(eachSearchTerm);
                    }
                }
            }
            // Keying by id adds a person matched by several terms only once. HashMap iteration
            // leaves the order of the ids in the field unspecified.
            Map<String, Person> uniquePersons = new HashMap<String, Person>();
            for (Person eachPerson : allPersons) {
                uniquePersons.put(eachPerson.getId(), eachPerson);
            }
            ((AuditDateFieldSearchCriteria) searchCriteria).setSearchField(newSearchString);
            if (uniquePersons != null && !uniquePersons.isEmpty()) {
                Set<String> uniquePersonKeys = uniquePersons.keySet();
                for (String eachPersonId : uniquePersonKeys) {
                    Person person = uniquePersons.get(eachPersonId);
                    String existingSearchField = ((AuditDateFieldSearchCriteria) searchCriteria).getSearchField();
                    if (existingSearchField == null)
                        ((AuditDateFieldSearchCriteria) searchCriteria).setSearchField("!" + person.getId() + "!");
                    else
                        ((AuditDateFieldSearchCriteria) searchCriteria).setSearchField(existingSearchField + " !" + person.getId()
                                + "!");
                }
            }
            if (otherSearchTerms != null && !otherSearchTerms.isEmpty()) {
                for (String eachOtherSearchTerm : otherSearchTerms) {
                    String existingSearchField = ((AuditDateFieldSearchCriteria) searchCriteria).getSearchField();
                    if (existingSearchField == null)
                        ((AuditDateFieldSearchCriteria) searchCriteria).setSearchField(eachOtherSearchTerm);
                    else
                        ((AuditDateFieldSearchCriteria) searchCriteria).setSearchField(existingSearchField + " " + eachOtherSearchTerm);
                }
            }
        }

        // The configured audit limit is applied only when a global configuration exists; otherwise
        // the criteria keep their existing limit.
        Configuration conf = configurationLogic.findGlobalConfiguration();
        if (conf != null) {
            searchCriteria.setLimit(conf.getMaxAuditCountLimit());
        }
        NodeIterator nodeIterator = auditInfo.find(searchCriteria);
        int i = 0;
        // Every node is counted, but only nodes whose index lies from startNo to endNo inclusive
        // are built; the others are skipped. Example: startNo 10, endNo 19 and 35 hits return 10
        // trails and set total to 35.
        while (nodeIterator.hasNext()) {
            if (i < searchCriteria.getStartNo() || i > searchCriteria.getEndNo()) {
                nodeIterator.skip(1);
            } else {
                Node node = (Node) nodeIterator.next();
                audits.add(getInstance(node));
            }
            i++;
        }

        searchCriteria.setTotal(i);
        return audits;
    }
}
