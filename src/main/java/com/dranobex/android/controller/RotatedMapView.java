/*
 * Declares an empty class with no fields or methods.
 */
package com.dranobex.android.controller;

public class RotatedMapView {
}
