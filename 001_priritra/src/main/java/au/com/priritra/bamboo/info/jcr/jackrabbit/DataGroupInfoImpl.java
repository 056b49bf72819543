/*
 * Stores, finds and edits data group nodes of type bamboo:DataGroup in a JCR repository, running
 * each operation as a callback through the injected JcrTemplate. Generic delete, id lookup,
 * weak-reference checks and the final save step go to the inherited CommonInfoImpl helpers.
 * Lookups are JCR-SQL2 queries with bound parameters, and the single-result finders return the
 * first match or null. Person membership lives in the multi-valued bamboo:dataGroupAssignTo
 * property: addPersonToDataGroups appends to it and removePersonFromDatagroups filters it, and
 * each saves every group it touches. PersonInfo turns person ids and lists into nodes.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.DataGroupInfo;
import au.com.priritra.bamboo.info.PersonInfo;
import au.com.priritra.bamboo.model.jcr.DataGroup;
import au.com.priritra.bamboo.model.jcr.Person;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;
import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.Value;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("dataGroupInfo")
@Transactional
public class DataGroupInfoImpl extends CommonInfoImpl implements DataGroupInfo
{
    /**
     * Runs every callback in this class with a JCR session, and is handed to the inherited helpers
     * so they work through the same template.
     */
    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    /**
     * Resolves a person id to its node, and converts a group's assignee list into nodes when
     * saving.
     */
    @Autowired
    private PersonInfo personInfo;

    @Override
    public void delete(final DataGroup group)
    {
        super.delete(jcrTemplate, group.getId());
    }

    /**
     * A null criteria or an empty search field lists all groups by name, ascending. Otherwise it
     * runs a full-text search and returns the newest-modified groups first.
     */
    @Override
    public NodeIterator find(final SearchCriteria searchCriteria)
    {
        NodeIterator it = null;
        // A null criteria passes this cast unchanged. A criteria of any other subtype throws
        // ClassCastException here.
        final SingleFieldSearchCriteria groupSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
        if (groupSearchCriteria == null || StringUtils.isEmpty(groupSearchCriteria.getSearchField()))
        {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(final Session session) throws RepositoryException
                {
                    final QueryManager qm = session.getWorkspace().getQueryManager();
                    final String sql = "SELECT * FROM [bamboo:DataGroup] as Group order by [bamboo:name] asc ";
                    final Query q = qm.createQuery(sql, Query.JCR_SQL2);

                    final QueryResult result = q.execute();
                    final NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        }
        else
        {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                public Object doInJcr(final Session session) throws RepositoryException
                {
                    final QueryManager qm = session.getWorkspace().getQueryManager();
                    // contains(Group.*, ...) searches the text of any property of the node. The
                    // search text is bound as $searchField rather than concatenated into the
                    // statement.
                    final String sql =
                            "SELECT * FROM [bamboo:DataGroup] as Group where contains(Group.*, $searchField) order by Group.[jcr:lastModified] DESC";
                    final Query q = qm.createQuery(sql, Query.JCR_SQL2);
                    q.bindValue("searchField", session.getValueFactory().createValue(groupSearchCriteria.getSearchField()));

                    final QueryResult result = q.execute();
                    final NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        }
        return it;
    }

    /**
     * Finds every group whose assignee list references the person, rewrites that list without the
     * person, and saves each group in the same session.
     */
    @Override
    public void removePersonFromDatagroups(final String personId)
    {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException
            {
                final Node person = personInfo.findById(personId);
                final QueryManager qm = session.getWorkspace().getQueryManager();
                // The equality test on the multi-valued reference property matches a group when
                // any one of its values equals the bound person reference.
                final String sql =
                        "SELECT * FROM [bamboo:DataGroup] as Group where Group.[bamboo:dataGroupAssignTo] = $person";
                final Query q = qm.createQuery(sql, Query.JCR_SQL2);
                q.bindValue("person", session.getValueFactory().createValue(person));
                final QueryResult result = q.execute();
                final NodeIterator nodeIterator = result.getNodes();

                // Members are compared as strings against this value, so the person's value and
                // the stored values must give the same string form.
                final Value personRef = NodeUtils.getValue(person);

                while (nodeIterator.hasNext())
                {
                    final Node groupNode = nodeIterator.nextNode();
                    // Builds the model object that the inherited save needs alongside the node.
                    final DataGroup dataGroup = DataGroup.getInstance(groupNode, null);

                    // Set on the model before it is passed to save, in the same way as in
                    // addPersonToDataGroups.
                    dataGroup.setSkipUpdateLastModifiedDatetime(true);

                    // remove the user from the list of the users assigned to the data group
                    final Value[] persons = groupNode.getProperty("bamboo:dataGroupAssignTo").getValues();
                    // The array is rebuilt, keeping only the values whose string differs from the
                    // person's. For example [A, P, B] becomes [A, B], and every copy of P is
                    // dropped.
                    Value[] newPersons = new Value[0];
                    for (final Value p : persons)
                    {
                        if (!personRef.getString().equals(p.getString()))
                        {
                            newPersons = (Value[]) ArrayUtils.add(newPersons, p);
                        }
                    }
                    // When the person was the only assignee, this writes an empty array rather
                    // than removing the property.
                    groupNode.setProperty("bamboo:dataGroupAssignTo", newPersons);

                    // save
                    save(jcrTemplate, session, groupNode, dataGroup, Text.escapeIllegalJcrChars(dataGroup.getName()));
                }

                return null;
            }
        });
    }

    /**
     * A group with an empty id is created as a new child of /DataGroups; any other group is looked
     * up by id. Its assignees are then converted to nodes, its properties are copied onto the
     * node, and the inherited save persists it.
     */
    @Override
    public void save(final DataGroup group)
    {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException
            {
                Node groupNode = null;
                if (StringUtils.isEmpty(group.getId()))
                {
                    final Node root = session.getRootNode();
                    final Node groups = root.getNode("DataGroups");
                    // The node name is the group name, escaped so that it is a legal JCR name. If
                    // /DataGroups is missing, getNode throws PathNotFoundException before anything
                    // is added.
                    groupNode = groups.addNode(Text.escapeIllegalJcrChars(group.getName()), "bamboo:DataGroup");
                }
                else
                {
                    // Goes back through jcrTemplate via the inherited findById to fetch the
                    // existing node.
                    groupNode = findById(group.getId());
                }

                final List<Node> personNodeList = personInfo.convert(session, group.getAssignTo());

                DataGroup.copyPropertiesToNode(group, groupNode, personNodeList);

                save(jcrTemplate, session, groupNode, group, Text.escapeIllegalJcrChars(group.getName()));

                return null;
            }
        });
    }

    @Override
    public Node findById(final String id)
    {
        return super.findById(jcrTemplate, id);
    }

    /**
     * Matches bamboo:name exactly. The query has no ordering, so when several groups share a name,
     * which one comes back is not defined; when none matches, the result is null.
     */
    @Override
    public Node findByName(final String name)
    {
        final NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException
            {
                final QueryManager qm = session.getWorkspace().getQueryManager();
                final String sql = "SELECT * FROM [bamboo:DataGroup] where [bamboo:name] = $name";
                final Query q = qm.createQuery(sql, Query.JCR_SQL2);
                q.bindValue("name", session.getValueFactory().createValue(name));
                final QueryResult result = q.execute();
                final NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });

        Node node = null;
        if (it.hasNext())
        {
            node = it.nextNode();
        }
        return node;
    }

    /**
     * Exact match on bamboo:externalId. It returns the first hit, or null when there is none.
     */
    @Override
    public Node findByExternalId(final String externalId)
    {
        final NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException
            {
                final QueryManager qm = session.getWorkspace().getQueryManager();
                final String sql = "SELECT * FROM [bamboo:DataGroup] where [bamboo:externalId] = $externalId";
                final Query q = qm.createQuery(sql, Query.JCR_SQL2);
                q.bindValue("externalId", session.getValueFactory().createValue(externalId));
                final QueryResult result = q.execute();
                final NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });

        Node node = null;
        if (it.hasNext())
        {
            node = it.nextNode();
        }
        return node;
    }

    @Override
    public boolean hasWeakReferences(final String id)
    {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     * A null list gives an empty list, and order is kept. Each id is resolved in the caller's
     * session, so an unknown id raises ItemNotFoundException, which is rethrown unchecked.
     */
    @Override
    public List<Node> convert(final Session session, final List<DataGroup> dataGroupList)
    {
        try
        {
            final List<Node> nodeList = new ArrayList<Node>();
            if (dataGroupList != null)
            {
                for (final DataGroup dataGroup : dataGroupList)
                {
                    final Node dataGroupNode = session.getNodeByIdentifier(dataGroup.getId());
                    nodeList.add(dataGroupNode);
                }
            }
            return nodeList;
        }
        catch (final RepositoryException re)
        {
            throw new RuntimeException(re);
        }
    }

    /**
     * Appends the person's reference to the assignee list of every group in the person's own group
     * list, saving each group. It does nothing when that list is null or empty.
     */
    @Override
    public void addPersonToDataGroups(final Person person)
    {
        jcrTemplate.execute(new JcrCallback() {
            public Object doInJcr(final Session session) throws RepositoryException
            {
                final List<DataGroup> personDataGroups = person.getDataGroups();
                if (personDataGroups == null || personDataGroups.isEmpty())
                {
                    return null;
                }

                final Node personNode = personInfo.findById(person.getId());
                final Value personRef = NodeUtils.getValue(personNode);

                for (final DataGroup dataGroup : personDataGroups)
                {
                    // Each group is reloaded by id, so only the id of each listed DataGroup is
                    // used to find the node.
                    final Node groupNode = findById(dataGroup.getId());

                    dataGroup.setSkipUpdateLastModifiedDatetime(true);

                    // add the user to the list of the users assigned to the data group
                    final Value[] persons = groupNode.getProperty("bamboo:dataGroupAssignTo").getValues();
                    // Appends without checking existing membership, so [A] becomes [A, P], and a
                    // second call gives [A, P, P]. If the group has no bamboo:dataGroupAssignTo
                    // property yet, getProperty throws PathNotFoundException.
                    final Value[] newPersons = (Value[]) ArrayUtils.add(persons, personRef);
                    groupNode.setProperty("bamboo:dataGroupAssignTo", newPersons);

                    // save
                    save(jcrTemplate, session, groupNode, dataGroup, Text.escapeIllegalJcrChars(dataGroup.getName()));
                }

                return null;
            }
        });
    }
}
