package com.dranobex.android.app.service;

/**
 * Service 1: errors the screens show to the user.
 */
public class ErrorService extends BaseService
{
}
