/*
 * Exposes BES records through a transactional service that hands each call to BesLogic, with reads
 * in read-only transactions and changes in REQUIRED ones. findByDevice picks a BES for a device in
 * three steps: the BES id set on the device, then a BES matching the domain of the owner's email,
 * then a default BES built from the global configuration's server and port.
 */
package au.com.priritra.bamboo.business.service;

import au.com.priritra.bamboo.business.BesService;
import au.com.priritra.bamboo.business.service.logic.BesLogic;
import au.com.priritra.bamboo.business.service.logic.ConfigurationLogic;
import au.com.priritra.bamboo.business.service.logic.PersonLogic;
import au.com.priritra.bamboo.model.api.admin.Bess;
import au.com.priritra.bamboo.model.jcr.Bes;
import au.com.priritra.bamboo.model.jcr.Configuration;
import au.com.priritra.bamboo.model.jcr.Licencee;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("besService")
@Transactional
public class BesServiceImpl implements BesService {

    @Autowired
    private BesLogic besLogic;

    @Autowired
    private ConfigurationLogic configurationLogic;

    @Autowired
    private PersonLogic personLogic;

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Bes findById(String id) {
        Bes bes = besLogic.findById(id);
        return bes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void save(Bes bes) {
        besLogic.save(bes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void delete(Bes bes) {
        besLogic.delete(bes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRED)
    public void rename(String fromBesId, Bes bes) {
        besLogic.rename(fromBesId, bes);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public List<Bes> findAll() {
        // Uses the same finder as findBess but with null criteria, and returns the bare list
        // instead of wrapping it in Bess.
        return besLogic.find(null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public Bess findBess(SearchCriteria searchCriteria) {
        // The search result is wrapped in a Bess holder as its items.
        Bess bes = new Bess();
        List<Bes> besList = besLogic.find(searchCriteria);
        bes.setItems(besList);
        return bes;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean hasWeakReferences(String id) {
        return besLogic.hasWeakReferences(id);
    }

    @Override
    @Transactional(readOnly = true)
    public Bes findByName(String name) {
        Bes bes = besLogic.findByName(name);
        return bes;
    }

    @Override
    @Transactional(readOnly = true)
    public Bes findByDomain(String domain) {
        Bes bes = besLogic.findByDomain(domain);
        return bes;
    }

    @Override
    @Transactional(readOnly = true)
    public Bes findByDevice(Licencee dev) {
        //If we assigned a BES specifically, lets use it
        Person person = personLogic.findById(dev.getPersonId());
        // The person is looked up first so the domain fallback below can use their email.
        Bes bes = findById(dev.getBesId());
        //Lets try and match the domains
        if (bes == null && person != null && person.getEmail() != null) {
            // Splitting on "@" gives the text after the first "@" as parts[1]; an email with no
            // "@" gives one part, so no domain lookup happens.
            String[] parts = person.getEmail().split("@");
            if (parts.length > 1) {
                String domain = parts[1];
                bes = findByDomain(domain);
            }
        }
        //If its still null, pull back the global settings
        if (bes == null) {
            // The fallback BES is built fresh on each call and not saved; its id, name and domain
            // are all "default".
            Configuration config = configurationLogic.findGlobalConfiguration();
            String mdsServer = config.getMdsServer();
            String mdsPort = config.getMdsPort();
            bes = new Bes();
            bes.setId("default");
            bes.setName("default");
            bes.setDomain("default");
            bes.setIpAddress(mdsServer);
            // A configured port that is null or not a decimal integer makes Integer.valueOf throw
            // NumberFormatException.
            bes.setPort(Integer.valueOf(mdsPort));
        }
        return bes;
    }
}
