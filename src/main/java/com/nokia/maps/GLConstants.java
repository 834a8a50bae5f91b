/*
 * Declares a final class with no members, which cannot be subclassed.
 */
package com.nokia.maps;

public final class GLConstants {
}
