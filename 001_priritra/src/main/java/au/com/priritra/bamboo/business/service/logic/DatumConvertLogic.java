package au.com.priritra.bamboo.business.service.logic;

import au.com.priritra.bamboo.model.api.admin.Datum;
import au.com.priritra.bamboo.model.api.admin.GeodeticPosition;

/**
 * Converts a position in degrees into a chosen datum.
 */
public interface DatumConvertLogic {
    /**
     * converts the given position to the target datum
     * @param targetDatum the datum to convert to
     * @param latitude    latitude in degrees
     * @param longitude   longitude in degrees
     * @return a GeodeticPosition in a Datum
     */
    GeodeticPosition convertDatum(Datum targetDatum, double latitude, double longitude);
}
