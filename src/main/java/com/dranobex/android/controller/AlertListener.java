package com.dranobex.android.controller;

/**
 * Told when the button of a DranobexAlertDialog is pressed.
 */
public interface AlertListener
{
	public void onClick();
}
