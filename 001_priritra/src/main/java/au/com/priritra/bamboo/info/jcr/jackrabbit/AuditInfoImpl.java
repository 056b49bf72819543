/*
 * Stores and queries audit-trail nodes in a JCR repository, running every query and write inside a
 * JcrCallback on the deviceAuditJcrTemplate. find sends a criteria object to findAll, which lists
 * entries stamped during the current local day, or to findByText, which turns a space-separated
 * search string into a JCR-SQL2 query. Both queries share the same data-group restriction and sort
 * handling. save files new entries under AuditTrails/year/month/day, and findAllByDate reads that
 * same path back, so the two must keep one layout.
 */
package au.com.priritra.bamboo.info.jcr.jackrabbit;

import au.com.priritra.bamboo.info.AuditInfo;
import au.com.priritra.bamboo.model.jcr.AuditTrail;
import au.com.priritra.bamboo.model.jcr.Constants;
import au.com.priritra.bamboo.model.searchcriteria.AuditDateFieldSearchCriteria;
import au.com.priritra.bamboo.model.searchcriteria.SearchCriteria;
import au.com.priritra.bamboo.utils.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
import org.apache.jackrabbit.util.Text;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springmodules.jcr.JcrCallback;
import org.springmodules.jcr.JcrTemplate;

@Repository("auditTrailInfo")
@Transactional
public class AuditInfoImpl extends CommonInfoImpl implements AuditInfo {

  private static final Log LOG = LogFactory.getLog(AuditInfoImpl.class);

  /**
   * The qualifier picks the deviceAuditJcrTemplate bean. Every method here, including the
   * inherited helpers it is passed to, works against the repository this template opens.
   */
  @Autowired
  @Qualifier("deviceAuditJcrTemplate")
  private JcrTemplate jcrTemplate;

  @Override
  public void delete(AuditTrail auditTrail) {
    super.delete(jcrTemplate, auditTrail.getId());
  }

  @Override
  public NodeIterator find(SearchCriteria searchCriteria) {
    NodeIterator it = null;
    AuditDateFieldSearchCriteria auditTrailSearchCriteria =
      (AuditDateFieldSearchCriteria) searchCriteria;
    // A non-blank search field selects the free-text search. Everything else lists today's entries
    // only.
    if (auditTrailSearchCriteria != null &&
      !StringUtils.isBlank(auditTrailSearchCriteria.getSearchField())) {
      it = findByText(auditTrailSearchCriteria);
    }
    else {
      it = findAll(auditTrailSearchCriteria);
    }
    return it;
  }

  /**
   * Lists the entries of the current day. With null criteria there is no limit and entries come
   * newest first.
   */
  private NodeIterator findAll(final AuditDateFieldSearchCriteria searchCriteria) {
    return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

      @Override
      public Object doInJcr(Session session) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();

        StringBuffer sql = new StringBuffer();
        sql.append("SELECT * FROM [bamboo:AuditTrail] ");
        // Restricts to the user's data groups only when a user is logged in, has at least one
        // group and lacks ROLE_SYSTEM_ADMIN. Admins and users without groups see every entry of
        // the day.
        if ((Constants.getLoggedInUser() != null) &&
            (Constants.getLoggedInUser().getDataGroupIds() != null) &&
            (!Constants.getLoggedInUser().getDataGroupIds().isEmpty()) &&
            (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))) {
          // The groups are joined into one full-text expression. Groups g1 and g2 give
          // contains([bamboo:dataGroupIds], 'g1 OR g2'), which matches a node that lists either
          // group.
          String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
          sql.append("where contains([bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
          sql.append("and [bamboo:timestamp] >= $startTimestamp and [bamboo:timestamp] < $endTimestamp ");
        }
        else {
          sql.append("where [bamboo:timestamp] >= $startTimestamp and [bamboo:timestamp] < $endTimestamp ");
        }
        String sort = null;
        String sortField = null;
        long limit = 0;
        if (searchCriteria != null) {
          sort = searchCriteria.getSort();
          sortField = searchCriteria.getSortField();
          limit = searchCriteria.getLimit();
        }
        // Only actionTypeCode and timestampFormatted map to a column. Any other sort field, with a
        // sort set, leaves the query with no order by clause. A missing sort or field falls back
        // to newest first.
        if (StringUtils.isNotEmpty(sort) && StringUtils.isNotEmpty(sortField)) {
          if ("actionTypeCode".equals(sortField)) {
            sql.append("order by [bamboo:actionTypeCode] " + sortDirection(sort));
          }
          else if ("timestampFormatted".equals(sortField)) {
            sql.append("order by [bamboo:timestamp] " + sortDirection(sort));
          }
        }
        else {
          sql.append("order by [bamboo:timestamp] desc");
        }

        Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
        // The window starts at today's midnight in the JVM default time zone. Both bounds are
        // bound as long millisecond values, the same form the timestamp property is compared in.
        Calendar startTimestamp = Calendar.getInstance();
        startTimestamp.set(Calendar.HOUR_OF_DAY, 0);
        startTimestamp.set(Calendar.MINUTE, 0);
        startTimestamp.set(Calendar.SECOND, 0);
        startTimestamp.set(Calendar.MILLISECOND, 0);
        q.bindValue("startTimestamp", session.getValueFactory().createValue(startTimestamp.getTimeInMillis()));

        // endTimestamp is the same Calendar object as startTimestamp. The start value must
        // therefore be bound before the day is added; otherwise the start would also move to
        // tomorrow.
        Calendar endTimestamp = startTimestamp;
        endTimestamp.add(Calendar.DAY_OF_MONTH, 1);
        q.bindValue("endTimestamp", session.getValueFactory().createValue(endTimestamp.getTimeInMillis()));

        // A limit of zero or less leaves the result unbounded.
        if (limit > 0) {
          q.setLimit(limit);
        }

        QueryResult result = q.execute();
        NodeIterator nodeIterator = result.getNodes();

        return nodeIterator;
      }

    });
  }

  /**
   * Builds the query from the space-separated tokens of the search field. Each token is checked in
   * order as a date, then as a name wrapped in exclamation marks, and otherwise as a free-text
   * term.
   */
  private NodeIterator findByText(final AuditDateFieldSearchCriteria searchCriteria) {
    return (NodeIterator) jcrTemplate.execute(new JcrCallback() {

      @Override
      public Object doInJcr(Session session) throws RepositoryException {
        QueryManager qm = session.getWorkspace().getQueryManager();

        String inputSearchField = searchCriteria.getSearchField();

        StringBuffer sql = new StringBuffer();
        StringBuffer sql2 = new StringBuffer();
        sql.append("SELECT * FROM [bamboo:AuditTrail] as AuditTrail ");
        sql2.append("SELECT * FROM [bamboo:AuditTrail] as AuditTrail ");

        String[] searchFields = StringUtils.split(inputSearchField, " ");
        List<String> whereClauseDate = new ArrayList<String>();
        List<String> whereClauseName = new ArrayList<String>();
        List<String> whereClause = new ArrayList<String>();
        Map<String, Long> dateBindMap = new HashMap<String, Long>();
        int dateCount = 0;

        for (String searchField : searchFields) {
          // A token is a date when DateUtils.getDate returns a value for the yyyy-MM-dd pattern.
          // The running count keeps bind names unique, so the second date binds startDate2 and
          // endDate2.
          Date startDate = DateUtils.getDate(searchField, "yyyy-MM-dd");
          if (startDate != null) {
            dateCount++;
            whereClauseDate.add("([bamboo:timestamp] >= $startDate" + dateCount + " and [bamboo:timestamp] < $endDate" + dateCount + ") ");
            long startDateTimeStamp = startDate.getTime();
            dateBindMap.put("startDate" + dateCount, startDateTimeStamp);
            // The end is the start plus 86,400,000 ms (24 × 60 × 60 × 1000), a fixed 24-hour span.
            long endDateTimestamp = startDate.getTime() + (24 * 60 * 60 * 1000);
            dateBindMap.put("endDate" + dateCount, endDateTimestamp);
          }
          else if (searchField.startsWith("!") && searchField.endsWith("!")) {
            // Strips the first and last character, so !abc! becomes abc. The name is then searched
            // across all properties of the node.
            String cleanNameId = searchField.substring(1);
            cleanNameId = cleanNameId.substring(0, cleanNameId.length() - 1);
            // Single quotes are doubled to keep the term inside the JCR-SQL2 string literal, so
            // o'neil becomes o''neil.
            whereClauseName.add("contains(AuditTrail.*, '" + StringUtils.replace(cleanNameId, "'", "''") + "') ");
          }
          else {
            whereClause.add("contains(AuditTrail.*, '" + StringUtils.replace(searchField, "'", "''") + "') ");
          }
        }

        sql.append("where ");
        sql2.append("where ");

        if (!whereClauseDate.isEmpty()) {
          sql2.append(generateConditionStatement(whereClauseDate, null, true));
        }
        // Date ranges are ORed inside one group of parentheses, so an entry from any of the given
        // days matches.
        if (!whereClauseDate.isEmpty()) {
          Iterator<String> iterWhereClauseDate = whereClauseDate.iterator();
          sql.append("(");
          while (iterWhereClauseDate.hasNext()) {
            String searchCriteria = iterWhereClauseDate.next();
            sql.append(searchCriteria + " ");
            if (iterWhereClauseDate.hasNext()) {
              sql.append("or ");
            }
          }
          sql.append(")");
        }

        if (!whereClause.isEmpty()) {
          sql2.append(generateConditionStatement(whereClause, new boolean[] { whereClauseDate.isEmpty() }, false));
        }
        if (!whereClause.isEmpty()) {
          Iterator<String> iterWhereClause = whereClause.iterator();
          // Free-text terms are ANDed, so every term must appear. The leading "and " is needed
          // only when a date group came first.
          if (!whereClauseDate.isEmpty()) sql.append("and ");
          while (iterWhereClause.hasNext()) {
            String searchCriteria = iterWhereClause.next();
            sql.append(searchCriteria + " ");
            if (iterWhereClause.hasNext()) {
              sql.append("and ");
            }
          }
        }

        if (!whereClauseName.isEmpty()) {
          sql2.append(generateConditionStatement(whereClauseName, new boolean[] { whereClauseDate.isEmpty(), whereClause.isEmpty() }, true));
        }
        if (!whereClauseName.isEmpty()) {
          Iterator<String> iterWhereClauseName = whereClauseName.iterator();
          // Name terms form one ORed group, joined by "and " when a date or free-text group
          // precedes it. Tokens foo !bar! !baz! give contains(foo) and (contains(bar) or
          // contains(baz)).
          if (!whereClauseDate.isEmpty() || !whereClause.isEmpty()) sql.append("and ");
          sql.append("(");
          while (iterWhereClauseName.hasNext()) {
            String searchCriteria = iterWhereClauseName.next();
            sql.append(searchCriteria + " ");
            if (iterWhereClauseName.hasNext()) {
              sql.append("or ");
            }
          }
          sql.append(") ");
        }

        // Applies the same data-group rule as findAll. Here it is added with "and", because a
        // non-blank search field always yields at least one token, so a condition already follows
        // where.
        if ((Constants.getLoggedInUser() != null) &&
            (Constants.getLoggedInUser().getDataGroupIds() != null) &&
            (!Constants.getLoggedInUser().getDataGroupIds().isEmpty()) &&
            (!Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN"))) {
          String dataGroupsStr = StringUtils.join(Constants.getLoggedInUser().getDataGroupIds(), " OR ");
          sql.append("and contains([bamboo:dataGroupIds], '" + dataGroupsStr + "') ");
        }

        String sort = searchCriteria.getSort();
        String sortField = searchCriteria.getSortField();

        if (StringUtils.isNotEmpty(sort) && StringUtils.isNotEmpty(sortField)) {
          if ("actionTypeCode".equals(sortField)) {
            sql.append("order by [bamboo:actionTypeCode] " + sortDirection(sort));
          }
          else if ("timestampFormatted".equals(sortField)) {
            sql.append("order by [bamboo:timestamp] " + sortDirection(sort));
          }
        }
        else {
          sql.append("order by [bamboo:timestamp] desc");
        }

        Query q = qm.createQuery(sql.toString(), Query.JCR_SQL2);
        // Binds one start value and one end value for each date token, matching the variables the
        // query declares. With no date tokens, nothing is bound.
        Set<String> dateKeys = dateBindMap.keySet();
        for (String timestampKey : dateKeys) {
          long timestampValue = dateBindMap.get(timestampKey);
          q.bindValue(timestampKey.toString(), session.getValueFactory().createValue(timestampValue));
        }
        QueryResult result = q.execute();
        NodeIterator nodeIterator = result.getNodes();

        return nodeIterator;
      }

    });
  }

  @Override
  @Transactional(propagation = Propagation.NEVER)
  public void save(final AuditTrail auditTrail) {
    jcrTemplate.execute(new JcrCallback() {

      @Override
      public Object doInJcr(Session session) throws RepositoryException {
        Node auditTrailNode = null;
        // An empty id means a new entry. It is filed under AuditTrails/year/month/day, taken from
        // its own timestamp, and each missing level is created on the way.
        if (StringUtils.isEmpty(auditTrail.getId())) {
          Node root = session.getRootNode();
          Node auditTrailsNode = root.getNode("AuditTrails");
          Date timestampDate = new Date(auditTrail.getTimestamp());
          Calendar cal = Calendar.getInstance();
          cal.setTime(timestampDate);
          String year = cal.get(Calendar.YEAR) + "";
          Node yearNode = null;
          if (!auditTrailsNode.hasNode(year)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("create year node" + year);
            }
            yearNode = auditTrailsNode.addNode(Text.escapeIllegalJcrChars(year));
          }
          else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("found year node" + year);
            }
            yearNode = auditTrailsNode.getNode(year);
          }
          // Calendar.MONTH is zero-based, so January entries go under 0 and December under 11.
          // findAllByDate builds its path the same way.
          String month = cal.get(Calendar.MONTH) + "";
          Node monthNode = null;
          if (!yearNode.hasNode(month)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("create month node" + month);
            }
            monthNode = yearNode.addNode(Text.escapeIllegalJcrChars(month));
          }
          else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("found month node" + month);
            }
            monthNode = yearNode.getNode(month);
          }
          String day = cal.get(Calendar.DAY_OF_MONTH) + "";
          Node dayNode = null;
          if (!monthNode.hasNode(day)) {
            if (LOG.isDebugEnabled()) {
              LOG.debug("create day node" + day);
            }
            dayNode = monthNode.addNode(Text.escapeIllegalJcrChars(day));
          }
          else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("found day node" + day);
            }
            dayNode = monthNode.getNode(day);
          }
          // The node name joins the action type code with the current time in milliseconds, not
          // with the entry's timestamp. The node type is bamboo:AuditTrail, which the queries
          // select on.
          auditTrailNode = dayNode.addNode(Text.escapeIllegalJcrChars(auditTrail.getActionTypeCode() + " " + (new Date()).getTime()), "bamboo:AuditTrail");
          if (LOG.isDebugEnabled()) {
            LOG.debug("create audit node" + auditTrailNode);
          }
        }
        else {
          // An existing entry is found by its JCR identifier and updated in place. Its day folder
          // stays the same even if the timestamp changed.
          auditTrailNode = session.getNodeByIdentifier(auditTrail.getId());
          if (LOG.isDebugEnabled()) {
            LOG.debug("found audit node" + auditTrailNode);
          }
        }

        // Properties are copied onto the node before the inherited save runs, and that save gets
        // null as its name argument.
        AuditTrail.copyPropertiesToNode(auditTrail, auditTrailNode);
        save(jcrTemplate, session, auditTrailNode, auditTrail, null);

        return null;
      }

    });
  }

  @Override
  public Node findById(String id) {
    return super.findById(jcrTemplate, id);
  }

  @Override
  public boolean hasWeakReferences(String id) {
    return super.hasWeakReferences(jcrTemplate, id);
  }

  /**
   * Builds the day path that save uses from the date's year, zero-based month and day, and returns
   * the child nodes at that path. It returns null when findNodeByPath gives no node.
   */
  @Override
  public NodeIterator findAllByDate(final Date date) {
    final Calendar cal = Calendar.getInstance();
    cal.setTime(date);
    NodeIterator it = (NodeIterator) jcrTemplate.execute(new JcrCallback() {
      @Override
      public Object doInJcr(Session session) throws RepositoryException {
        StringBuffer path = new StringBuffer();
        path.append("AuditTrails")
            .append("/").append(cal.get(Calendar.YEAR))
            .append("/").append(cal.get(Calendar.MONTH))
            .append("/").append(cal.get(Calendar.DAY_OF_MONTH));

        NodeIterator nodeIterator = null;
        Node auditNode = findNodeByPath(jcrTemplate, path.toString());
        if (auditNode != null) {
          nodeIterator = auditNode.getNodes();
        }

        return nodeIterator;
      }

    });

    return it;
  }

  /**
   * Joins the conditions with "or" inside parentheses when or is true, and with "and" otherwise.
   * precedingConditions holds isEmpty flags for earlier groups, and a leading "and " is added when
   * any flag is false. Flags {true, false} with a and b give " and  (a or b ) ".
   */
  private String generateConditionStatement(List<String> conditions, boolean[] precedingConditions, boolean or) {
    String sqlToAppend = " ";

    Iterator<String> iterWhereClause = conditions.iterator();

    if (precedingConditions != null) {
      boolean foundCondition = false;
      for (int i = 0; i < precedingConditions.length && !foundCondition; i++) {
        if (!precedingConditions[i] == true) {
          foundCondition = true;
        }
      }
      if (foundCondition) {
        sqlToAppend = sqlToAppend.concat("and ");
      }
    }

    if (or) {
      sqlToAppend = sqlToAppend.concat(" (");
    }

    while (iterWhereClause.hasNext()) {
      String searchCriteria = iterWhereClause.next();
      sqlToAppend = sqlToAppend.concat(searchCriteria + " ");
      if (iterWhereClause.hasNext()) {
        if (or) {
          sqlToAppend = sqlToAppend.concat("or ");
        }
        else {
          sqlToAppend = sqlToAppend.concat("and ");
        }
      }
    }
    if (or) {
      sqlToAppend = sqlToAppend + ") ";
    }
    return sqlToAppend;
  }

  /**
   * After trimming, only "desc" (in any case) gives descending. Null, blank or any other text
   * gives ascending, so " DESC " sorts descending and "down" sorts ascending.
   */
  private static String sortDirection(String sort) {
    return "desc".equalsIgnoreCase(StringUtils.trim(sort)) ? "desc" : "asc";
  }

}
