/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: a postal address (named only as a type).
 */
package com.nokia.android.search;

public interface Address
{
}
