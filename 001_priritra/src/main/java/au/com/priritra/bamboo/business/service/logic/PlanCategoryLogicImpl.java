/*
 * Spring service that maps plan category nodes from PlanCategoryInfo into PlanCategory objects and
 * applies inbound API batches keyed by external id. The batch save looks each item up by external
 * id and updates it when found, otherwise creating it. Both paths go through one private helper
 * that copies the API fields and persists. The batch delete removes only matches, and checked
 * RepositoryException from the JCR API is rethrown as RuntimeException.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.PlanCategoryInfo;
import au.com.priritra.bamboo.model.api.inbound.PlanCategoryApiRequest;
import au.com.priritra.bamboo.model.jcr.PlanCategory;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("planCategoryLogic")
@Transactional
public class PlanCategoryLogicImpl implements PlanCategoryLogic {

    private static final Log LOG = LogFactory.getLog(PlanCategoryLogicImpl.class);

    @Autowired
    private PlanCategoryInfo planCategoryInfo;

    @Override
    public void save(PlanCategory planCategory) {
        planCategoryInfo.save(planCategory);
    }

    @Override
    public void save(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories) {
        // A null list does nothing, and so does an empty one.
        if (planCategories != null) {
            for (PlanCategoryApiRequest.PlanCategoryApi planCategoryApi : planCategories) {
                // External id is the match key and a null result is taken as no match: an item
                // with external id A updates the stored category with A when one exists, otherwise
                // a new PlanCategory is filled and saved.
                PlanCategory planCategory = findByExternalId(planCategoryApi.getExternalId());
                if (planCategory != null) {
                    // Found, so do an update
                    LOG.debug("Existing plan category, doing an update");
                    save(planCategory, planCategoryApi);
                } else {
                    // Create a new one
                    LOG.debug("New plan category, creating");
                    save(new PlanCategory(), planCategoryApi);
                }
            }
        }
    }

    @Override
    public void delete(PlanCategory planCategory) {
        planCategoryInfo.delete(planCategory);
    }

    @Override
    public PlanCategory findById(String id) {
        PlanCategory planCategory = null;
        try {
            Node node = planCategoryInfo.findById(id);
            // Mapping can throw the checked RepositoryException, which is rethrown unchecked so
            // the interface methods need no throws clause.
            planCategory = PlanCategory.getInstance(node);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return planCategory;
    }

    @Override
    public List<PlanCategory> find(SearchCriteria searchCriteria) {
        List<PlanCategory> planCategories = new ArrayList<PlanCategory>();
        try {
            NodeIterator nodeIterator = planCategoryInfo.find(searchCriteria);
            while (nodeIterator.hasNext()) {
                Node node = nodeIterator.nextNode();
                planCategories.add(PlanCategory.getInstance(node));
            }
            // The list is sorted in place by category order before it is returned, whatever order
            // the query gave.
            PlanCategory.sortByOrder(planCategories);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return planCategories;
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return planCategoryInfo.hasWeakReferences(id);
    }

    @Override
    public PlanCategory findByCode(String code) {
        PlanCategory planCategory = null;
        // A null or empty code returns null without querying, and when several nodes match only
        // the first is mapped.
        if (StringUtils.isNotEmpty(code)) {
            NodeIterator nodeIterator = planCategoryInfo.findByCode(code);
            if (nodeIterator != null && nodeIterator.hasNext()) {
                Node node = nodeIterator.nextNode();
                try {
                    planCategory = PlanCategory.getInstance(node);
                } catch (RepositoryException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        return planCategory;
    }

    @Override
    public void rename(String fromPlanCategoryId, PlanCategory newPlanCategory) {
        PlanCategory planCategory = findById(fromPlanCategoryId);
        // Only the name is taken from newPlanCategory; every other stored field of the loaded
        // category is kept.
        planCategory.setName(newPlanCategory.getName());
        save(planCategory);
    }

    @Override
    public PlanCategory findByExternalId(String id) {
        PlanCategory planCategory = null;
        try {
            Node node = planCategoryInfo.findByExternalId(id);
            planCategory = PlanCategory.getInstance(node);
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
        return planCategory;
    }

    /**
     * Shared by the create and update paths: copies external id, name and hasScenario from the API
     * item and persists, leaving other fields of an existing category as stored.
     */
    private void save(PlanCategory planCategory, PlanCategoryApiRequest.PlanCategoryApi planCategoryApi) {
        planCategory.setExternalId(planCategoryApi.getExternalId());
        planCategory.setName(planCategoryApi.getName());
        planCategory.setHasScenario(planCategoryApi.getHasScenario());
        planCategoryInfo.save(planCategory);
    }

    @Override
    public void delete(List<PlanCategoryApiRequest.PlanCategoryApi> planCategories) {
        if (planCategories != null) {
            for (PlanCategoryApiRequest.PlanCategoryApi planCategoryApi : planCategories) {
                PlanCategory planCategory = findByExternalId(planCategoryApi.getExternalId());
                // Items whose external id matches nothing are skipped without error.
                if (planCategory != null) {
                    delete(planCategory);
                }
            }
        }
    }

}
