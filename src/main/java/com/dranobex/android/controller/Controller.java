package com.dranobex.android.controller;

import android.app.Activity;

/**
 * Base of the screens without a map.
 */
public abstract class Controller extends Activity
{
}
