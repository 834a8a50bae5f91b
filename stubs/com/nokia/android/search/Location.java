/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: a found location (named only as a type).
 */
package com.nokia.android.search;

public interface Location
{
}
