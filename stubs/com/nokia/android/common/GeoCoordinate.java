/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: a point on the globe (named only as a type).
 */
package com.nokia.android.common;

public interface GeoCoordinate
{
}
