/*
 * Maps department repository nodes from DepartmentInfo to Department objects and attaches their
 * data groups through DataGroupLogic, using the values in each node's "dataGroups" property.
 * findByName is the exception and leaves the data groups null. Writes go straight to
 * DepartmentInfo under the class-level Spring transaction, and a RepositoryException is rethrown
 * inside a RuntimeException. Affected persons are found by following weak references from person
 * nodes to the department and expanding each person through PersonLogic's call tree.
 */
package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.info.DepartmentInfo;
import au.com.priritra.bamboo.model.jcr.Department;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.BrowserUtils;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service("departmentLogic")
@Transactional
public class DepartmentLogicImpl implements DepartmentLogic {

    @Autowired
    private DepartmentInfo departmentInfo;

    @Autowired
    private PersonLogic personLogic;
    @Autowired
    private DataGroupLogic dataGroupLogic;

    @Override
    public void save(Department department) {
        departmentInfo.save(department);
    }

    @Override
    public void delete(Department department) {
        departmentInfo.delete(department);
    }

    /**
     * Only the name is taken from newDepartment. The stored department is reloaded by id, together
     * with its data groups, and saved under the new name.
     */
    @Override
    public void rename(final String fromDepartmentId, final Department newDepartment) {
        Department department = this.findById(fromDepartmentId);
        department.setName(newDepartment.getName());
        departmentInfo.save(department);
    }

    @Override
    public Department findById(String id) {
        Department department = null;
        try {
            // The data groups attached here come from DataGroupLogic.findByIds, so they carry no
            // assigned persons.
            Node node = departmentInfo.findById(id);
            department = Department.getInstance(node, dataGroupLogic.findByIds(
                    NodeUtils.getStrings(node, "dataGroups")));
            return department;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    /**
     * Each result node triggers one data group lookup per id, and the departments keep the
     * iterator order.
     */
    @Override
    public List<Department> find(SearchCriteria searchCriteria) {
        List<Department> departments = new ArrayList<>();
        try {
            NodeIterator nodeIterator = departmentInfo.find(searchCriteria);
            Node node;
            while (nodeIterator.hasNext()) {
                node = (Node) nodeIterator.next();
                departments.add(Department.getInstance(node, dataGroupLogic.findByIds(
                        NodeUtils.getStrings(node, "dataGroups"))));
            }
            return departments;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return departmentInfo.hasWeakReferences(id);
    }

    /**
     * Unlike the data group version, persons are found through the weak references that
     * "bamboo:Person" nodes hold in their "department" property to this node. Each person's call
     * tree ids are merged into one set, so duplicates collapse, and a node with no referencing
     * persons gives an empty set.
     */
    @Override
    public Set<String> findPersonAffectedByThisNode(MessageSourceAccessor msa, Node node) {
        Set<String> personIds = new HashSet<>();

        BrowserUtils.pushMessageToBrowser(msa.getMessage("admin.personAffected") + " " + NodeUtils.getString(node, "name"));

        List<Node> persons = NodeUtils.getWeakReferences(node, "department", "bamboo:Person");
        if (persons != null && !persons.isEmpty()) {
            for (Node personNode : persons) {
                personIds.addAll(personLogic.findPersonCallTree(msa, NodeUtils.getNodeId(personNode)));
            }
        }

        return personIds;
    }

    @Override
    public Department findByName(String name) {
        Department department = null;
        try {
            Node node = departmentInfo.findByName(name);
            if (node != null) {
                department = Department.getInstance(node, null);
            }
            return department;
        } catch (RepositoryException re) {
            throw new RuntimeException(re);
        }
    }
}
