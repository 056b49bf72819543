package au.com.priritra.bamboo.model.api.inbound;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * API request for the Position.
 */
public class PositionApiRequest {

    /**
     * Null until set; only held here.
     */
    private String serverApiToken;
    private List<PositionApi> positions;

    /**
     * API for the Position object.
     */
    public static class PositionApi {

        private String name;
        private String externalId;
        /**
         * A blank value marks a position with no parent, which orderPositionsForSave moves to the
         * front.
         */
        private String reportsToExternalId;
        private List<DataGroupApi> dataGroups;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getExternalId() {
            return externalId;
        }

        public void setExternalId(String externalId) {
            this.externalId = externalId;
        }

        public List<DataGroupApi> getDataGroups() {
            return dataGroups;
        }

        public void setDataGroups(List<DataGroupApi> dataGroups) {
            this.dataGroups = dataGroups;
        }

        public void setReportsToExternalId(String reportsToExternalId) {
            this.reportsToExternalId = reportsToExternalId;
        }

        public String getReportsToExternalId() {
            return reportsToExternalId;
        }

        /**
         * Order the list of positions to ensure positions with no parent position are first.
         * The positions with no parent position are removed from the incoming list.
         * @param unorderedList The incoming list of positions
         * @return The reordered list of positions
         */
        public static List<PositionApi> orderPositionsForSave(List<PositionApi> unorderedList) {
            // Precondition: the list is non-null and its iterator supports remove. An unmodifiable
            // list throws UnsupportedOperationException at the first top-level position.
            List<PositionApi> withoutReferToPosition = new ArrayList<PositionApi>();
            Iterator<PositionApi> iterator = unorderedList.iterator();
            //first find the positions that don't report to another position and store them in new list
            while (iterator.hasNext()) {
                PositionApi positionApi = iterator.next();
                // isBlank treats null, empty and whitespace-only ids alike as having no parent.
                if (StringUtils.isBlank(positionApi.getReportsToExternalId())) {
                    withoutReferToPosition.add(positionApi);
                    // Removes from the caller's list, which afterwards holds only the positions
                    // that report to another.
                    iterator.remove();
                }
            }
            //now pop all other positions on the end
            withoutReferToPosition.addAll(unorderedList);
            // Example: [A reports to X, B, C reports to B, D] becomes [B, D, A, C]. Each group
            // keeps its incoming order; children are not sorted among themselves.
            return withoutReferToPosition;
        }
    }

    public String getServerApiToken() {
        return serverApiToken;
    }

    public void setServerApiToken(String serverApiToken) {
        this.serverApiToken = serverApiToken;
    }

    public void setPositions(List<PositionApi> positions) {
        this.positions = positions;
    }

    public List<PositionApi> getPositions() {
        return positions;
    }
}
