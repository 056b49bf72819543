/*
 * Keeps bamboo:TouchBase nodes, the bamboo:TouchBaseResponse nodes added beneath them and the
 * bamboo:TouchBaseResponseReply nodes added beneath those, through an injected JcrTemplate whose
 * callbacks run each query or write. A new node at any level is named from System.nanoTime() and
 * added under the TouchBases root child, the touch base or the response. An existing node is
 * reloaded by identifier. In both cases the node receives the model's fields through that model's
 * copyPropertiesToNode and is persisted through the inherited save. Lookups scoped to a parent use
 * ISDESCENDANTNODE with the quoted parent path, while user values go in as bound variables.
 * Single-node lookups return the first match or null.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.TouchBaseInfo;
import au.com.priritra.bamboo.model.jcr.TouchBase;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponse;
import au.com.priritra.bamboo.model.jcr.TouchBaseResponseReply;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleDependentFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SingleFieldSearchCriteria;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;
import javax.jcr.query.QueryResult;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("touchBaseInfo")
@Transactional
public class TouchBaseInfoImpl extends CommonInfoImpl implements TouchBaseInfo {

    /**
     * Used only by findResponses, which logs a failed child listing at info level instead of
     * throwing.
     */
    private static final Log LOG = LogFactory.getLog(TouchBaseInfoImpl.class);

    @Autowired
    @Qualifier("jcrTemplate")
    private JcrTemplate jcrTemplate;

    @Override
    public void delete(TouchBase touchBase) {
        super.delete(jcrTemplate, touchBase.getId());
    }

    @Override
    public NodeIterator find(SearchCriteria searchCriteria) {

        NodeIterator it = null;
        // A criteria of another type fails with ClassCastException, while null casts without error
        // and falls through to findAll.
        final SingleFieldSearchCriteria touchBaseSearchCriteria = (SingleFieldSearchCriteria) searchCriteria;
        // In this branch the search field is known to be non-empty, so both the where clause and
        // its bound value are added.
        if (touchBaseSearchCriteria != null
                && !StringUtils.isEmpty(touchBaseSearchCriteria.getSearchField())) {
            it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
                @Override
                public Object doInJcr(Session session) throws RepositoryException {
                    QueryManager qm = session.getWorkspace().getQueryManager();
                    String searchField = touchBaseSearchCriteria.getSearchField();
                    String sortField = touchBaseSearchCriteria.getSortField();
                    StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBase] as t ");
                    if (StringUtils.isNotEmpty(searchField)) {
                        // contains(t.*, ...) is a full-text match over all properties of the touch
                        // base, not one named field.
                        sql.append("where contains(t.*, $searchField) ");
                    }
                    // Results sort by last modification, newest first, unless the sort field is
                    // exactly SMS_SENT_DATETIME; null or any other value keeps this default.
                    String orderBy = "t.[jcr:lastModified]";
                    if ("SMS_SENT_DATETIME".equals(sortField)) {
                        orderBy = "t.[bamboo:smsSentDatetime]";
                    }
                    sql.append("order by " + orderBy + " DESC ");
                    javax.jcr.query.Query q = qm.createQuery(sql.toString(),
                            javax.jcr.query.Query.JCR_SQL2);
                    // The variable is bound only when the where clause declaring $searchField was
                    // appended, because JCR rejects binding a name that the query does not
                    // contain.
                    if (StringUtils.isNotEmpty(searchField)) {
                        q.bindValue("searchField", session.getValueFactory().createValue(
                                searchField));
                    }
                    QueryResult result = q.execute();
                    NodeIterator nodeIterator = result.getNodes();
                    return nodeIterator;
                }
            });
        } else {
            // Without a search field the sort field is ignored and findAll always orders by
            // bamboo:smsSentDatetime.
            it = findAll();
        }
        return it;
    }

    /**
     * Returns every touch base, with the most recent SMS send time first.
     */
    private NodeIterator findAll() {
        return (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBase] as t ");
                sql.append("order by t.[bamboo:smsSentDatetime] DESC ");
                javax.jcr.query.Query q = qm.createQuery(sql.toString(),
                        javax.jcr.query.Query.JCR_SQL2);
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
    }

    @Override
    public void save(final TouchBase touchBase) {
        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node touchBaseNode = null;
                if (StringUtils.isEmpty(touchBase.getId())) {
                    Node root = session.getRootNode();
                    Node touchBases = root.getNode("TouchBases");
                    // The node name is the decimal text of System.nanoTime(), so it carries
                    // nothing from the touch base; later access goes through the node's id.
                    String pathName = System.nanoTime() + "";
                    touchBaseNode = touchBases
                            .addNode(pathName, "bamboo:TouchBase");
                } else {
                    touchBaseNode = findById(touchBase.getId());
                }

                TouchBase.copyPropertiesToNode(touchBase, touchBaseNode);
                // No name is passed to the inherited save for touch bases, unlike titles, which
                // pass their escaped name.
                save(jcrTemplate, session, touchBaseNode, touchBase, null);

                return null;
            }
        });
    }

    /**
     * Only changes an existing response: a null response or one without an id does nothing, and no
     * node is created.
     */
    @Override
    public void update(final TouchBaseResponse touchBaseResponse) {

        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                if (touchBaseResponse != null && StringUtils.isNotEmpty(touchBaseResponse.getId())) {
                    // The response is reloaded by id through the inherited lookup, even though it
                    // sits beneath a touch base node.
                    Node touchBaseResponseNode = findById(touchBaseResponse.getId());
                    TouchBaseResponse.copyPropertiesToNode(touchBaseResponse, touchBaseResponseNode);
                    save(jcrTemplate, session, touchBaseResponseNode, touchBaseResponse, null);
                }
                return null;
            }
        });

    }

    @Override
    public void save(final String touchBaseId, final TouchBaseResponse touchBaseResponse) {
        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node touchBaseResponseNode = null;
                if (StringUtils.isEmpty(touchBaseResponse.getId())) {
                    // For a new response the parent touch base is fetched by JCR identifier in
                    // this session, and the response becomes its child.
                    Node touchBaseNode = session.getNodeByIdentifier(touchBaseId);
                    String pathName = System.nanoTime() + "";
                    touchBaseResponseNode = touchBaseNode.addNode(pathName,
                            "bamboo:TouchBaseResponse");
                } else {
                    touchBaseResponseNode = session.getNodeByIdentifier(touchBaseResponse.getId());
                }
                TouchBaseResponse.copyPropertiesToNode(touchBaseResponse, touchBaseResponseNode);
                save(jcrTemplate, session, touchBaseResponseNode, touchBaseResponse, null);

                return null;
            }
        });

    }

    /**
     * REQUIRES_NEW makes Spring suspend any caller transaction and run the reply save in its own
     * transaction, which commits or rolls back on its own.
     */
    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void save(final String touchBaseResponseId, final TouchBaseResponseReply touchBaseResponseReply) {

        jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                Node touchBaseResponseReplyNode = null;
                if (StringUtils.isEmpty(touchBaseResponseReply.getId())) {
                    // The same pattern as responses, one level deeper: a new reply is added as a
                    // child of the response found by identifier.
                    Node touchBaseResponseNode = session.getNodeByIdentifier(touchBaseResponseId);
                    String pathName = System.nanoTime() + "";
                    touchBaseResponseReplyNode = touchBaseResponseNode.addNode(pathName,
                            "bamboo:TouchBaseResponseReply");
                } else {
                    touchBaseResponseReplyNode = session.getNodeByIdentifier(touchBaseResponseReply.getId());
                }
                TouchBaseResponseReply.copyPropertiesToNode(touchBaseResponseReply, touchBaseResponseReplyNode);

                save(jcrTemplate, session, touchBaseResponseReplyNode, touchBaseResponseReply, null);

                return null;
            }
        });

    }

    @Override
    public Node findById(String id) {
        return super.findById(jcrTemplate, id);
    }

    @Override
    public NodeIterator findTouchBaseTemplates() {
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                // Only touch bases flagged as templates match; true is bound as a typed boolean
                // value, not compared as the text "true".
                String sql = "SELECT * FROM [bamboo:TouchBase] where [bamboo:templateFlag] = $true";
                javax.jcr.query.Query q = qm.createQuery(sql, javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("true", session.getValueFactory().createValue(true));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
        return it;
    }

    @Override
    public boolean hasWeakReferences(String id) {
        return super.hasWeakReferences(jcrTemplate, id);
    }

    /**
     * Returns all child nodes of the touch base, which is where save adds its responses. The
     * result is null when the id finds no node or the listing throws, and that error is only
     * logged.
     */
    @Override
    public NodeIterator findResponses(String id) {

        NodeIterator it = null;
        final Node touchBaseNode = findById(id);
        if (touchBaseNode != null) {
            try {
                it = touchBaseNode.getNodes();
            } catch (RepositoryException e) {
                LOG.info(e);
            }
        }
        return it;
    }

    @Override
    public Node findResponse(final String parentPath, final String name) {
        Node node = null;

        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBaseResponse] ");
                // The response text must equal the given name exactly, and it is bound as $name.
                sql.append("where [bamboo:responseText] = $name ");
                sql.append("and ISDESCENDANTNODE([");
                // Single quotes in the path are doubled, so /a/b'c becomes '/a/b''c' inside the
                // brackets and stays one quoted literal.
                sql.append("'").append(StringUtils.replace(parentPath, "'", "''")).append("'").append("]) ");

                javax.jcr.query.Query q = qm.createQuery(sql.toString(), javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("name", session.getValueFactory().createValue(name));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
        // A null or empty result gives null; only the first matching response is returned.
        if (it != null && it.hasNext()) {
            node = it.nextNode();
        }
        return node;
    }

    @Override
    public Node findBySmsId(final String smsId) {
        Node node = null;
        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                String sql = "SELECT * FROM [bamboo:TouchBase] where [bamboo:smsId] = $smsId";
                javax.jcr.query.Query q = qm.createQuery(sql, javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("smsId", session.getValueFactory().createValue(smsId));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
        if (it != null && it.hasNext()) {
            node = it.nextNode();
        }
        return node;
    }

    @Override
    public Node findResponseReplyByMobile(final String parentPath, final String mobile) {
        Node node = null;

        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBaseResponseReply] ");
                // Uses full-text contains() on the mobile numbers, while
                // findResponseRepliesByMobile requires exact equality.
                sql.append("where contains([bamboo:mobileNumbers], $mobile) ");
                sql.append("and ISDESCENDANTNODE([");
                sql.append("'").append(StringUtils.replace(parentPath, "'", "''")).append("'").append("]) ");

                javax.jcr.query.Query q = qm.createQuery(sql.toString(), javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("mobile", session.getValueFactory().createValue(mobile));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });
        if (it != null && it.hasNext()) {
            node = it.nextNode();
        }
        return node;
    }

    @Override
    public NodeIterator findResponseRepliesByMobile(final String parentPath, final String mobile) {

        NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBaseResponseReply] ");
                // Exact equality on bamboo:mobileNumbers, bound as $mobile, and only under the
                // given parent path.
                sql.append("where [bamboo:mobileNumbers] = $mobile ");
                sql.append("and ISDESCENDANTNODE([");
                sql.append("'").append(StringUtils.replace(parentPath, "'", "''")).append("'").append("]) ");
                // only replies that have a reply date
                sql.append("and [bamboo:replyDate] is not null ");

                javax.jcr.query.Query q = qm.createQuery(sql.toString(), javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("mobile", session.getValueFactory().createValue(mobile));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });

        return it;
    }

    @Override
    public NodeIterator findRepliesByResponseId(final SearchCriteria searchCriteria) {

        NodeIterator repliesIterator = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {

                // The criteria must be a SingleDependentFieldSearchCriteria, and its dependent id
                // names the response whose replies are listed.
                SingleDependentFieldSearchCriteria singleFieldSearchCriteria = (SingleDependentFieldSearchCriteria) searchCriteria;

                String touchBaseResponseId = singleFieldSearchCriteria.getDependentId();

                // The response id has to resolve to a node, because its path is read to scope the
                // query below.
                Node parentNode = findById(touchBaseResponseId);

                QueryManager qm = session.getWorkspace().getQueryManager();
                StringBuffer sql = new StringBuffer("SELECT * FROM [bamboo:TouchBaseResponseReply] ");
                sql.append("where ISDESCENDANTNODE([");
                sql.append("'").append(StringUtils.replace(parentNode.getPath(), "'", "''")).append("'").append("]) ");
                // Only replies with displayFlag true are listed, ordered by reply date newest
                // first, with ties broken by sent date newest first.
                sql.append(" and [bamboo:displayFlag] = $true ");
                sql.append("order by [bamboo:replyDate] DESC, [bamboo:sentDate] DESC");
                javax.jcr.query.Query q = qm.createQuery(sql.toString(), javax.jcr.query.Query.JCR_SQL2);
                q.bindValue("true", session.getValueFactory().createValue(true));
                QueryResult result = q.execute();
                NodeIterator nodeIterator = result.getNodes();
                return nodeIterator;
            }
        });

        return repliesIterator;
    }

}
