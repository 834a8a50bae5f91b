/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: an object drawn on the map (named only as a type).
 */
package com.here.android.mapping;

public interface MapProxyObject
{
}
