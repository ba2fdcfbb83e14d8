/*
 * Gathers the intent-extra keys, shared-preference names, request codes and version numbers used
 * across the library, so whoever writes an extra or stored value and whoever reads it use the same
 * string.
 */
package com.torsania.khenshin;

public class KhenshinConstants {

    public static final int ENGINE_VERSION = 4000151;

    public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
    public static final String EXTRA_RESULT_CODE = "EXTRA_RESULT_CODE";
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_ACTION_NAME = "EXTRA_ACTION_NAME";
    public static final String EXTRA_PAYMENT = "EXTRA_PAYMENT";
    public static final String EXTRA_INTENT_URL = "EXTRA_INTENT_URL";
    public static final String EXTRA_LAYOUT_RESOURCE = "EXTRA_LAYOUT_RESOURCE";

    /**
     * A SimpleDateFormat pattern with milliseconds, whose Z writes the offset in the +0000 form
     * without a colon.
     */
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    public static final int PERMISSIONS_GET_ACCOUNTS_FOR_UPDATE_PAYMENT = 100;
    public static final String EXTRA_FORCE_UPDATE_PAYMENT = "EXTRA_FORCE_UPDATE_PAYMENT";

    public static final String KH_SHARED_PREFERENCES = "com.torsania.khenshin.KH_SHARED_PREFERENCES";
    public static final String KH_HAS_CREDENTIALS_SHARED_PREFERENCES = "com.torsania.khenshin.KH_HAS_CREDENTIALS_SHARED_PREFERENCES";

    /**
     * Package-private, so only classes in this package use these two keys.
     */
    static final String DEFAULT_BANK_ID = "DEFAULT_BANK_ID_INT";
    static final String CID = "CID";

    public static final String EXTRA_AUTOMATON_ID = "EXTRA_AUTOMATON_ID";
    public static final String EXTRA_AUTOMATON_PARAMETERS = "EXTRA_AUTOMATON_PARAMETERS";
    public static final String EXTRA_AUTOMATON_REQUEST_ID = "EXTRA_AUTOMATON_REQUEST_ID";

    public static final String EXTRA_FINGERPRINT = "EXTRA_FINGERPRINT";


    public static final String KH_STORED_COOKIES = "KH_STORED_COOKIES";


    public static final int UNLOCK_SCREEN_REQUEST_CODE = 1006;

    // persistance name values
    public static final String KH_VISITED_URLS = "KH_VISITED_URLS";


    /**
     * Not final, so it can be reassigned at run time and, unlike the final constants, is not
     * inlined into callers at compile time.
     */
    public static String AUTOMATON_API_VERSION = "1.0";


    public static final String EXTRA_PAYMENT_ID = "EXTRA_PAYMENT_ID";
}
