/*
 * Constants used to describe tracked events. EventName gives each event a numeric code,
 * EventCryptType gives a code for the hashing choice, and EventParameter holds the string keys for
 * event attributes. None of these types has behaviour beyond returning its code.
 */
package com.dormefen.sdk.abroadlib.event.parameter;

/**
 * Event parameter
 */

public class XianyuEventParameter {
    // event name
    public enum EventName {
        /**
         * The codes run 0 to 25 in declaration order, so getValue equals ordinal() for every
         * constant. New constants need an explicit, unused code.
         */
        LEVEL(0),
        PAYMENT_INFO(1),
        CART(2),
        WISHLIST(3),
        COMPLETE_REGISTRATION(4),
        TUTORIAL_COMPELE(5),
        CHECKOUT(6),
        PURCHASE(7),
        RATE(8),
        SEARCH(9),
        SPENT_CREDITS(10),
        ACHIEVEMENT_UNLOCKED(11),
        CONTENT_VIEW(12),
        LIST_VIEW(13),
        TRAVEL_BOOKING(14),
        SHARE(15),
        INVITE(16),
        LOGIN(17),
        REENGAGE(18),
        NOTIFICATION(19),
        UPDATE(20),
        SUBSCRIPTION(21),
        START_TRIAL(22),
        AD_CLICK(23),
        AD_VIEW(24),
        /**
         * This is separate from REENGAGE (18), with its own code.
         */
        RE_ENGAGE(25),
        ;

        private int value = 0;

        private EventName(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }

    public enum EventCryptType {
        /**
         * NONE means no hashing; codes 1 to 3 name digest algorithms.
         */
        NONE(0),
        SHA1(1),
        MD5(2),
        SHA256(3);

        private int mValue = 0;
        EventCryptType(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }

    }

    /**
     * The string values, not the field names, are the attribute keys, so changing a value changes
     * the key and renaming a field does not.
     */
    public final static class EventParameter {
        public final static String LEVEL = "af_level";
        public final static String SCORE = "af_score";
        public final static String SUCCESS = "af_success";
        public final static String PRICE = "af_price";
        public final static String QUANTITY = "af_quantity";
        public final static String CONTENT_ID = "af_content_id";
        public final static String CONTENT_TYPE = "af_content_type";
        public final static String CURRENCY = "af_currency";
        public final static String REGISTRATION_METHOD = "af_registration_method";
        /**
         * The field name is spelled AVAILIBLE while its value reads "available", so code must use
         * the field name as written.
         */
        public final static String PAYMENT_INFO_AVAILIBLE = "af_payment_info_available";
        public final static String MAX_RATING_VALUE = "af_max_rating_value";
        public final static String RATING_VALUE = "af_rating_value";
        public final static String SEARCH_STRING = "af_search_string";
        public final static String DESCRIPTION = "af_description";
        public final static String CONTENT = "af_content";
        public final static String REVENUE = "af_revenue";
    }
}
