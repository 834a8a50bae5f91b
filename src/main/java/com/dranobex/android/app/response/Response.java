package com.dranobex.android.app.response;

/**
 * An abstract class for holding a response
 */
public abstract class Response
{
}
