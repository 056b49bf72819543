/*
 * Records audit trails sent by devices and serves audit lookups with person names filled in. save
 * stores the trails unless the global configuration says to skip collecting audit data, and it
 * reports the outcome in an ApiAudit instead of throwing. findById and findAudits load AuditTrail
 * entries through AuditLogic, then look up each entry's person through PersonLogic, using
 * AuditTrail.DELETED_USER_NAME when no person is found.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.AuditService;
import au.com.priritra.bamboo.business.service.logic.AuditLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.api.admin.Audits;
import au.com.priritra.bamboo.model.api.pub.ApiAudit;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("auditService")
@Transactional
public class AuditServiceImpl implements AuditService {

    private static final Log LOG = LogFactory.getLog(AuditServiceImpl.class);

    @Autowired
    private AuditLogic auditLogic;

    @Autowired
    private PersonLogic personLogic;

    @Autowired
    private ConfigurationLogic configurationLogic;

    /**
     * NEVER makes Spring refuse the call when a transaction is already active, throwing an
     * exception before this body runs; otherwise the body and the logic it calls run without a
     * transaction started here.
     */
    @Override
    @Transactional(propagation = Propagation.NEVER)
    public ApiAudit save(String deviceId, List<AuditTrail> auditTrails) {
        ApiAudit apiAudit = new ApiAudit();
        // Any exception, including one from reading the global configuration, is logged and turned
        // into success false, so callers must check the flag.
        try {
            // When skipping is switched on, nothing is stored but the response still reports
            // success.
            if (configurationLogic.findGlobalConfiguration().isSkipCollectAuditData() == false) {
                auditLogic.save(deviceId, auditTrails);
            }
            apiAudit.setSuccess(true);
        } catch (Exception e) {
            LOG.error(e);
            apiAudit.setSuccess(false);
        }
        return apiAudit;
    }

    @Override
    @Transactional(readOnly = true)
    public AuditTrail findById(String id) {
        AuditTrail auditTrail = auditLogic.findById(id);
        Person person = personLogic.findById(auditTrail.getPersonId());
        if (person != null) {
            auditTrail.setPersonName(person.getName());
        } else {
            auditTrail.setPersonName(AuditTrail.DELETED_USER_NAME);
        }
        return auditTrail;
    }

    @Override
    @Transactional(readOnly = true)
    public Audits findAudits(SearchCriteria searchCriteria) {
        // Caches persons by id for this call only, so three audits by persons A, A and B cost two
        // person lookups when both persons are found.
        Map<String, Person> personMap = new HashMap<>();
        Audits audits = new Audits();
        List<AuditTrail> auditList = new ArrayList<>();
        auditList = auditLogic.find(searchCriteria);
        for (AuditTrail audit : auditList) {
            String personId = audit.getPersonId();
            Person person = personMap.get(personId);
            if (person == null) {
                person = personLogic.findById(audit.getPersonId());
                personMap.put(personId, person);
            }
            if (person != null) {
                audit.setPersonName(person.getName());
            } else {
                audit.setPersonName(AuditTrail.DELETED_USER_NAME);
            }
        }
        audits.setItems(auditList);
        return audits;
    }

}
