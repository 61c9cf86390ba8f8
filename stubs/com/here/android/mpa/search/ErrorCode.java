// Stand-in for the HERE SDK's search ErrorCode: the outcome handed to a ResultListener.
package com.here.android.mpa.search;

public enum ErrorCode {
    /** The request succeeded; the data may still be an empty page. */
    NONE,
    /** The request lacks what it needs (no search area, radius not positive). */
    BAD_REQUEST,
    /** A details request names a place that the place data no longer holds. */
    NOT_FOUND,
    /** The place data could not be read or parsed. */
    UNKNOWN
}
