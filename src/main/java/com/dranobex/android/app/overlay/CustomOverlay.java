package com.dranobex.android.app.overlay;

import com.google.android.maps.Overlay;

/**
 * Base of the program's own overlays that draw and take taps themselves.
 */
public class CustomOverlay extends Overlay
{
}
