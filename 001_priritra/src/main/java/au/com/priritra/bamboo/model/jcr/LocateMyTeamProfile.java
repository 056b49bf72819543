/*
 * Maps a tracking profile between a JCR node and a Jackson-serialized bean, and works out edit
 * rights and clock times from it. getInstance reads each stored property through NodeUtils and
 * attaches data groups the caller has already loaded. copyPropertiesToNode writes the same
 * properties back, but writes the data-group properties only for a new profile or for an admin or
 * data-group manager. getAction and getIsActionViewOnly check the logged-in user from Constants on
 * every call, so their result depends on who is signed in when the bean is read. The track hour
 * strings are parsed on demand into 24-hour hours and minutes.
 */
package au.com.priritra.bamboo.model.jcr;

import au.com.priritra.bamboo.utils.NodeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

@JsonAutoDetect
public class LocateMyTeamProfile extends BaseModel {

    private String name;
    private boolean enabled;
    private long startTrackingAfterDays;
    /**
     * Starts at 1 only for instances built with new; getInstance replaces it with whatever
     * NodeUtils.getLong returns for the stored property.
     */
    private long trackForMins = 1;
    private String trackHourStart;
    private String trackHourEnd;
    private boolean mondayEnabled;
    private boolean tuesdayEnabled;
    private boolean wednesdayEnabled;
    private boolean thursdayEnabled;
    private boolean fridayEnabled;
    private boolean saturdayEnabled;
    private boolean sundayEnabled;
    /**
     * emergencyTracking, startTrackAfterThisDate and geofences are not read by getInstance or
     * written by copyPropertiesToNode; in this class they change only through their own setters.
     */
    private boolean emergencyTracking;
    private boolean alwaysAccept;
    /**
     * Starts as an empty list, but setDataGroups can replace it with null; getDataGroupIds and
     * getAction both check for null before using it.
     */
    private List<DataGroup> dataGroups = new ArrayList<DataGroup>();
    private long startTrackAfterThisDate;
    private List<Geofence> geofences;

    /**
     * Returns null for a null node instead of throwing. The dataGroups list is stored as given,
     * not copied, so later changes by the caller show through getDataGroups.
     */
    public static LocateMyTeamProfile getInstance(Node node, List<DataGroup> dataGroups) throws RepositoryException {
        LocateMyTeamProfile profile = null;
        if (node != null) {
            profile = new LocateMyTeamProfile();
            // BaseModel fills the inherited fields before the profile's own properties are read.
            BaseModel.setSystemProperties(node, profile);
            profile.setName(NodeUtils.getString(node, "name"));
            profile.setEnabled(NodeUtils.getBoolean(node, "enabled"));
            profile.setStartTrackingAfterDays(NodeUtils.getLong(node, "startTrackingAfterDays"));
            profile.setTrackForMins(NodeUtils.getLong(node, "trackForMins"));
            profile.setTrackHourStart(NodeUtils.getString(node, "trackHourStart"));
            profile.setTrackHourEnd(NodeUtils.getString(node, "trackHourEnd"));
            profile.setMondayEnabled(NodeUtils.getBoolean(node, "mondayEnabled"));
            profile.setTuesdayEnabled(NodeUtils.getBoolean(node, "tuesdayEnabled"));
            profile.setWednesdayEnabled(NodeUtils.getBoolean(node, "wednesdayEnabled"));
            profile.setThursdayEnabled(NodeUtils.getBoolean(node, "thursdayEnabled"));
            profile.setFridayEnabled(NodeUtils.getBoolean(node, "fridayEnabled"));
            profile.setSaturdayEnabled(NodeUtils.getBoolean(node, "saturdayEnabled"));
            profile.setSundayEnabled(NodeUtils.getBoolean(node, "sundayEnabled"));
            profile.setAlwaysAccept(NodeUtils.getBoolean(node, "alwaysAccept"));
            profile.setDataGroups(dataGroups);
        }
        return profile;
    }

    /**
     * Writes onto an existing node and calls every getter on profile, so profile must not be null.
     * The stored group values are built from the dataGroups node list, while
     * profile.getDataGroups() supplies only the joined string, so the caller must pass matching
     * lists.
     */
    public static void copyPropertiesToNode(LocateMyTeamProfile profile, Node node, List<Node> dataGroups) throws RepositoryException {
        node.setProperty(NodeUtils.getName("name"), profile.getName());
        node.setProperty(NodeUtils.getName("enabled"), profile.isEnabled());
        node.setProperty(NodeUtils.getName("startTrackingAfterDays"), profile.getStartTrackingAfterDays());
        node.setProperty(NodeUtils.getName("trackForMins"), profile.getTrackForMins());
        node.setProperty(NodeUtils.getName("trackHourStart"), profile.getTrackHourStart());
        node.setProperty(NodeUtils.getName("trackHourEnd"), profile.getTrackHourEnd());
        node.setProperty(NodeUtils.getName("mondayEnabled"), profile.isMondayEnabled());
        node.setProperty(NodeUtils.getName("tuesdayEnabled"), profile.isTuesdayEnabled());
        node.setProperty(NodeUtils.getName("wednesdayEnabled"), profile.isWednesdayEnabled());
        node.setProperty(NodeUtils.getName("thursdayEnabled"), profile.isThursdayEnabled());
        node.setProperty(NodeUtils.getName("fridayEnabled"), profile.isFridayEnabled());
        node.setProperty(NodeUtils.getName("saturdayEnabled"), profile.isSaturdayEnabled());
        node.setProperty(NodeUtils.getName("sundayEnabled"), profile.isSundayEnabled());
        node.setProperty(NodeUtils.getName("alwaysAccept"), profile.isAlwaysAccept());
        // Data-group properties are written when the profile has no id yet, when nobody is logged
        // in, or when the user holds ROLE_SYSTEM_ADMIN or ROLE_MANAGE_DATA_GROUP. For any other
        // user an existing profile keeps its stored groups. The null test comes before the role
        // tests, so the || short-circuit never calls isUserInRole on a null user.
        if (StringUtils.isEmpty(profile.getId())
                || Constants.getLoggedInUser() == null || Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")
                || Constants.getLoggedInUser().isUserInRole("ROLE_MANAGE_DATA_GROUP")) {
            node.setProperty(NodeUtils.getName("dataGroups"), NodeUtils.getValueArray(dataGroups));
            // Both properties are set in the same branch, so the group values and the joined
            // string are always updated together.
            node.setProperty(NodeUtils.getName("dataGroupIds"), profile.getDataGroupIds());
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public void setDataGroups(List<DataGroup> dataGroups) {
        this.dataGroups = dataGroups;
    }

    public List<DataGroup> getDataGroups() {
        return this.dataGroups;
    }

    @JsonIgnore
    public String getDataGroupIds() {
        // Joins the groups with single spaces using each DataGroup's toString, so the text depends
        // on that method. A null list gives an empty string, and null elements become empty
        // segments.
        return dataGroups != null ? StringUtils.join(dataGroups, " ") : "";
    }

    public String getAction() {
        String action = "actionButtonViewOnly";
        if (Constants.getLoggedInUser() != null) {
            if (Constants.getLoggedInUser().isUserInRole("ROLE_SYSTEM_ADMIN")) {
                action = "actionButton";
            } else if (dataGroups != null && !dataGroups.isEmpty()) {
                List<String> dataGroupIds = Constants.getLoggedInUser().getDataGroupIds();
                for (DataGroup dg : dataGroups) {
                    if (dg.isWrite() && dataGroupIds.contains(dg.getId()) && StringUtils.isNotEmpty(dg.getId())) {
                        action = "actionButton";
                        break;
                    }
                }
            } else if (Constants.getLoggedInUser().isUserInRole("ROLE_DATA_GROUP_WRITE")) {
                action = "actionButton";
            }
        }
        return action;
    }

    @JsonIgnore
    public Boolean getIsActionViewOnly() {
        // Calls getAction again on each use, repeating its role and group checks. It is kept out
        // of JSON, while the action string is serialized.
        return "actionButtonViewOnly".equals(getAction());
    }

    /**
     * @param enabled
     *            the enabled to set
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return the enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * @param startTrackingAfterDays
     *            the startTrackingAfterDays to set
     */
    public void setStartTrackingAfterDays(long startTrackingAfterDays) {
        this.startTrackingAfterDays = startTrackingAfterDays;
    }

    /**
     * @return the startTrackingAfterDays
     */
    public long getStartTrackingAfterDays() {
        return startTrackingAfterDays;
    }

    /**
     * @param trackForMins
     *            the trackForMins to set
     */
    public void setTrackForMins(long trackForMins) {
        this.trackForMins = trackForMins;
    }

    /**
     * @return the trackForMins
     */
    public long getTrackForMins() {
        return trackForMins;
    }

    /**
     * @param trackHourStart
     *            the trackHourStart to set
     */
    public void setTrackHourStart(String trackHourStart) {
        this.trackHourStart = trackHourStart;
    }

    /**
     * @return the trackHourStart
     */
    public String getTrackHourStart() {
        return trackHourStart;
    }

    /**
     * @param trackHourEnd
     *            the trackHourEnd to set
     */
    public void setTrackHourEnd(String trackHourEnd) {
        this.trackHourEnd = trackHourEnd;
    }

    /**
     * @return the trackHourEnd
     */
    public String getTrackHourEnd() {
        return trackHourEnd;
    }

    /**
     * @param mondayEnabled
     *            the mondayEnabled to set
     */
    public void setMondayEnabled(boolean mondayEnabled) {
        this.mondayEnabled = mondayEnabled;
    }

    /**
     * @return the mondayEnabled
     */
    public boolean isMondayEnabled() {
        return mondayEnabled;
    }

    /**
     * @param tuesdayEnabled
     *            the tuesdayEnabled to set
     */
    public void setTuesdayEnabled(boolean tuesdayEnabled) {
        this.tuesdayEnabled = tuesdayEnabled;
    }

    /**
     * @return the tuesdayEnabled
     */
    public boolean isTuesdayEnabled() {
        return tuesdayEnabled;
    }

    /**
     * @param wednesdayEnabled
     *            the wednesdayEnabled to set
     */
    public void setWednesdayEnabled(boolean wednesdayEnabled) {
        this.wednesdayEnabled = wednesdayEnabled;
    }

    /**
     * @return the wednesdayEnabled
     */
    public boolean isWednesdayEnabled() {
        return wednesdayEnabled;
    }

    /**
     * @param thursdayEnabled
     *            the thursdayEnabled to set
     */
    public void setThursdayEnabled(boolean thursdayEnabled) {
        this.thursdayEnabled = thursdayEnabled;
    }

    /**
     * @return the thursdayEnabled
     */
    public boolean isThursdayEnabled() {
        return thursdayEnabled;
    }

    /**
     * @param fridayEnabled
     *            the fridayEnabled to set
     */
    public void setFridayEnabled(boolean fridayEnabled) {
        this.fridayEnabled = fridayEnabled;
    }

    /**
     * @return the fridayEnabled
     */
    public boolean isFridayEnabled() {
        return fridayEnabled;
    }

    /**
     * @param saturdayEnabled
     *            the saturdayEnabled to set
     */
    public void setSaturdayEnabled(boolean saturdayEnabled) {
        this.saturdayEnabled = saturdayEnabled;
    }

    /**
     * @return the saturdayEnabled
     */
    public boolean isSaturdayEnabled() {
        return saturdayEnabled;
    }

    /**
     * @param sundayEnabled
     *            the sundayEnabled to set
     */
    public void setSundayEnabled(boolean sundayEnabled) {
        this.sundayEnabled = sundayEnabled;
    }

    /**
     * @return the sundayEnabled
     */
    public boolean isSundayEnabled() {
        return sundayEnabled;
    }

    /**
     * @param startTrackAfterThisDate
     *            the startTrackAfterThisDate to set
     */
    public void setStartTrackAfterThisDate(long startTrackAfterThisDate) {
        this.startTrackAfterThisDate = startTrackAfterThisDate;
    }

    /**
     * @return the startTrackAfterThisDate
     */
    public long getStartTrackAfterThisDate() {
        return startTrackAfterThisDate;
    }

    /**
     * Returns the hour component in 24 hour format: 0-23
     */
    public int getTrackStartHours() {
        // Falls back to 9 when trackHourStart is null or empty. The text before the first colon is
        // the hour, and a trailing am or pm in any case adjusts it: "1:15 pm" gives 13, "12:00 am"
        // gives 0, "12:00 pm" stays 12, and "09:30" with no suffix gives 9.
        int hours = 9;
        if (StringUtils.isNotEmpty(trackHourStart)) {
            // Throws NumberFormatException when the hour text is not a plain integer. With no
            // colon the whole string is parsed, so "9" gives 9 but "9 am" throws.
            hours = new Integer(StringUtils.substringBefore(trackHourStart, ":"));
            if (StringUtils.endsWithIgnoreCase(trackHourStart, "pm") && hours != 12) {
                hours += 12;
            } else if (StringUtils.endsWithIgnoreCase(trackHourStart, "am") && hours == 12) {
                hours = 0;
            }
        }
        return hours;
    }

    public int getTrackStartMins() {
        int mins = 0;
        if (StringUtils.isNotEmpty(trackHourStart)) {
            // Defaults to 0 when empty. Otherwise it parses at most the two characters after the
            // first colon: "9:05 am" gives "05", so 5. With no colon that text is empty and
            // parsing throws NumberFormatException, and "9:5pm" gives "5p", which also throws.
            mins = new Integer(StringUtils.substring(StringUtils.substringAfter(trackHourStart, ":"), 0, 2));
        }
        return mins;
    }

    /**
     * Returns the hour component in 24 hour format: 0-23
     */
    public int getTrackEndHours() {
        // Without a value it defaults to 17. Same am/pm rules as getTrackStartHours: "5:00 pm" gives
        // 17, "12:30 am" gives 0, and "12:30 pm" stays 12.
        int hours = 17;
        if (StringUtils.isNotEmpty(trackHourEnd)) {
            hours = new Integer(StringUtils.substringBefore(trackHourEnd, ":"));
            if (StringUtils.endsWithIgnoreCase(trackHourEnd, "pm") && hours != 12) {
                hours += 12;
            } else if (StringUtils.endsWithIgnoreCase(trackHourEnd, "am") && hours == 12) {
                hours = 0;
            }
        }
        return hours;
    }

    /**
     * Applies the same two-character minute rule as getTrackStartMins to trackHourEnd, returning 0
     * when it is empty.
     */
    public int getTrackEndMins() {
        int mins = 0;
        if (StringUtils.isNotEmpty(trackHourEnd)) {
            mins = new Integer(StringUtils.substring(StringUtils.substringAfter(trackHourEnd, ":"), 0, 2));
        }
        return mins;
    }

    /**
     * @param geofences
     *            the geofences to set
     */
    public void setGeofences(List<Geofence> geofences) {
        this.geofences = geofences;
    }

    /**
     * @return the geofences
     */
    public List<Geofence> getGeofences() {
        return geofences;
    }

    /**
     * Sorts the given list in place with the stable Collections.sort and returns that same list; a
     * null list comes back as null. The order is plain String comparison of the inherited sort
     * order, so "10" sorts before "2" unless the values are zero-padded.
     */
    public static List<LocateMyTeamProfile> sortByOrder(List<LocateMyTeamProfile> list) {
        if (list != null) {
            Collections.sort(list, new Comparator<LocateMyTeamProfile>() {

                @Override
                public int compare(LocateMyTeamProfile o1, LocateMyTeamProfile o2) {
                    String order1 = o1.getSortOrder();
                    String order2 = o2.getSortOrder();
                    // A null sort order on o1 throws NullPointerException when compareTo is called
                    // on it, and a null on o2 throws inside compareTo.
                    return order1.compareTo(order2);
                }
            });
        }
        return list;
    }

    /**
     * @param emergencyTracking
     *            the emergencyTracking to set
     */
    public void setEmergencyTracking(boolean emergencyTracking) {
        this.emergencyTracking = emergencyTracking;
    }

    /**
     * @return the emergencyTracking
     */
    public boolean isEmergencyTracking() {
        return emergencyTracking;
    }

    public void setAlwaysAccept(boolean alwaysAccept) {
        this.alwaysAccept = alwaysAccept;
    }

    public boolean isAlwaysAccept() {
        return alwaysAccept;
    }
}
