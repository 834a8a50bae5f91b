package com.dranobex.android.app.service;

/**
 * Service 3: messages from the server for the user, held until the map flushes them.
 */
public class SystemMessageService extends BaseService
{
}
