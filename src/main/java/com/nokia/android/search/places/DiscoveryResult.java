/*
 * A Link tagged with a ResultType, with a type parameter T that subinterfaces fix.
 */
package com.nokia.android.search.places;

public interface DiscoveryResult<T> extends Link {
    public static enum ResultType {
        UNKNOWN, PLACE, DISCOVERY;
    }

    public ResultType getResultType();
}
