package com.amazon.dax.bits.dynamodb;

/**
 * The codes that request options travel as. Each mCode is the constant's position in its enum.
 * fromName maps a request's string value to its constant: null gives the default (NONE, or
 * ALL_ATTRIBUTES for Select) and an unknown name throws IllegalArgumentException.
 */
public class DynamoNumerals {
    public enum ReturnValue {
        /**
         * The declaration order is the code that is sent. Inserting or reordering constants
         * changes the wire values.
         */
        NONE, ALL_OLD, UPDATED_OLD, ALL_NEW, UPDATED_NEW;

        public final int mCode = ordinal();

        public static ReturnValue fromName(String name) {
            // valueOf needs the exact constant name, so "all_old" throws IllegalArgumentException.
            return name == null ? NONE : valueOf(name);
        }
    }

    public enum ReturnConsumedCapacity {
        NONE, TOTAL, INDEXES;

        public final int mCode = ordinal();

        public static ReturnConsumedCapacity fromName(String name) {
            return name == null ? NONE : valueOf(name);
        }
    }

    public enum ReturnItemCollectionMetrics {
        NONE, SIZE;

        public final int mCode = ordinal();

        public static ReturnItemCollectionMetrics fromName(String name) {
            return name == null ? NONE : valueOf(name);
        }
    }

    public enum SelectValue {
        ALL_ATTRIBUTES, ALL_PROJECTED_ATTRIBUTES, SPECIFIC_ATTRIBUTES, COUNT;

        public final int mCode = ordinal();

        public static SelectValue fromName(String name) {
            return name == null ? ALL_ATTRIBUTES : valueOf(name);
        }
    }

    public enum ReturnValueOnConditionCheckFailure {
        NONE, ALL_OLD;

        public final int mCode = ordinal();

        public static ReturnValueOnConditionCheckFailure fromName(String name) {
            return name == null ? NONE : valueOf(name);
        }
    }

    /**
     * Operation and GSIUpdate have no fromName and no null default.
     */
    public enum Operation {
        PUT, DELETE, PARTIAL_UPDATE, CHECK;

        public final int mCode = ordinal();
    }

    public enum GSIUpdate {
        CREATE, UPDATE, DELETE;

        public final int mCode = ordinal();
    }

    public enum ErrorCodes {
        THROTTLING_ERROR("ThrottlingException");

        public final String mErrorCode;

        ErrorCodes(String errorCode) {
            mErrorCode = errorCode;
        }
    }
}
