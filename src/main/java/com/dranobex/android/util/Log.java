package com.dranobex.android.util;

/**
 * Logging of the application; the same as {@link com.dranobex.android.app.Log}.
 */
public class Log extends com.dranobex.android.app.Log
{
}
