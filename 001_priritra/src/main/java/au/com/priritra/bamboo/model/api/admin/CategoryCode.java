/*
 * Reference-data category codes, with lookup from a name.
 */
package au.com.priritra.bamboo.model.api.admin;

/**
 * Reference data category codes
 */
public enum CategoryCode {
    SCREENS, CONTACT_TYPES, PERSON_ITEM_TYPES, CLIENT_TYPES, MESSAGETEMPLATE_TYPES, IDD, BULK_SEND;

    /**
     * The name must match exactly: "IDD" works, but "idd" throws IllegalArgumentException.
     */
    public static CategoryCode stringToEnum(final String categoryCodeName) {
        return Enum.valueOf(CategoryCode.class, categoryCodeName);
    }
}
