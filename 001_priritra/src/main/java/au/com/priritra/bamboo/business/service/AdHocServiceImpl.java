/*
 * Spring service bean that puts transaction boundaries around AdHocLogic: lookups run read-only,
 * and save and delete run under REQUIRED. findAll asks the logic for everything by passing null
 * criteria, and findAdHocs wraps that list in an AdHocs container. Each remaining method forwards
 * its argument and returns the logic's result.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.AdHocService;
import au.com.priritra.bamboo.business.RelocationService;
import au.com.priritra.bamboo.business.service.logic.AdHocLogic;
import au.com.priritra.bamboo.model.api.admin.AdHocs;
import au.com.priritra.bamboo.model.jcr.AdHoc;

import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("adHocService")
@Transactional
public class AdHocServiceImpl implements AdHocService {

    @Autowired
    private AdHocLogic adHocLogic;

    @Autowired
    private RelocationService relocationService;

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    @Transactional(readOnly = true)
    public AdHoc findById(String id) {
        AdHoc adHoc = adHocLogic.findById(id);
        return adHoc;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(AdHoc adHoc) {
        adHocLogic.save(adHoc);
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(AdHoc adHoc) {
        adHocLogic.delete(adHoc);
    }

    @Override
    @Transactional(readOnly = true)
    public List<AdHoc> findAll() {
        return adHocLogic.find(null);
    }

    @Override
    @Transactional(readOnly = true)
    public AdHocs findAdHocs() {
        AdHocs adHocs = new AdHocs();
        // findAll is called on this object, not through the Spring proxy, so its own annotation is
        // not applied and it runs inside this method's read-only transaction.
        adHocs.setItems(findAll());
        return adHocs;
    }

    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return adHocLogic.hasWeakReferences(id);
    }

}
