/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: a search request yielding a T (named only as a type).
 */
package com.nokia.android.search;

public interface Request<T>
{
}
