/*
 * Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves: a marker item.
 * The program only names the type.
 */
package com.google.android.maps;

public class OverlayItem
{
}
