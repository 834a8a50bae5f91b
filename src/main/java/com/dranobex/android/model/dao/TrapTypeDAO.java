package com.dranobex.android.model.dao;

import android.content.ContentResolver;
import android.content.ContentValues;

import com.google.inject.Inject;
import com.dranobex.android.model.TrapType;
import com.dranobex.android.model.provider.TrapTypeProvider;

/**
 * Stores trap types through the trap type provider.
 */
public class TrapTypeDAO
{
	@Inject
	ContentResolver contentResolver;

	/**
	 * Replaces the stored type with the same id, or adds it.
	 */
	public void save(TrapType type)
	{
		contentResolver.bulkInsert(TrapTypeProvider.CONTENT_URI, new ContentValues[] { TrapTypeProvider.toContentValues(type) });
	}
}
