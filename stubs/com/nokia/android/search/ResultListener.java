/*
 * Stand-in for the HERE/Nokia SDK, which no registry serves: receives the result of a request (named only as a type).
 */
package com.nokia.android.search;

public interface ResultListener<T>
{
}
