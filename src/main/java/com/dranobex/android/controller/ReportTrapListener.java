/*
 * Receives the trap type number chosen in the trap report dialog.
 */
package com.dranobex.android.controller;

public interface ReportTrapListener {


    public void onReportTrapSelection(int trapType);
}
