package com.dranobex.android.app.response;

/**
 * The server accepted the request but needs a confirmation (status OK-PARTIAL).
 */
public class ConfirmationResponse extends Response
{
}
