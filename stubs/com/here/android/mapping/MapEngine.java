/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: the map engine (named only as a type).
 */
package com.here.android.mapping;

public interface MapEngine
{
}
