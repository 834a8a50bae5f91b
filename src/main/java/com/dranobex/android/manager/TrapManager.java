package com.dranobex.android.manager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import com.google.inject.Inject;
import com.dranobex.android.Defaults;
import com.dranobex.android.model.Category;
import com.dranobex.android.model.TrapIcon;
import com.dranobex.android.model.TrapLevel;
import com.dranobex.android.model.TrapType;
import com.dranobex.android.model.provider.TrapProvider;
import com.dranobex.android.model.provider.TrapTypeProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * The trap types as the trap type provider holds them, each with its levels, and the cache of
 * traps. When the provider holds no types yet, the program's seven types (0..6) are stored once.
 */
public class TrapManager
{
	/** The sound of each of the program's trap types 0..6. */
	private static final String[] AUDIO_IDS = { "lp", "rlc", "sc", "hp", "cc", "msc", "cp" };

	@Inject
	ContentResolver contentResolver;

	/**
	 * In the provider's order (by category sequence).
	 */
	public List<TrapType> getSortedTrapTypes()
	{
		List<TrapType> types = queryTrapTypes();
		if (types.isEmpty())
		{
			storeProgramTrapTypes();
			types = queryTrapTypes();
		}
		return types;
	}

	/**
	 * Null when no type has that id.
	 */
	public TrapType getTrapType(int id)
	{
		for (TrapType type : getSortedTrapTypes())
		{
			if (type.getId() == id)
			{
				return type;
			}
		}
		return null;
	}

	public int deleteAllTraps()
	{
		return contentResolver.delete(TrapProvider.CONTENT_URI, "1", null);
	}

	private List<TrapType> queryTrapTypes()
	{
		List<TrapType> types = new ArrayList<TrapType>();
		Cursor cursor = contentResolver.query(TrapTypeProvider.CONTENT_URI, null, null, null, null);
		while (cursor.moveToNext())
		{
			types.add(TrapTypeProvider.trapTypefromCursor(cursor));
		}
		cursor.close();

		for (TrapType type : types)
		{
			cursor = contentResolver.query(TrapTypeProvider.LEVEL_CONTENT_URI, null, TrapTypeProvider.FIELD_TRAP_ID + "=?",
					new String[] { String.valueOf(type.getId()) }, null);
			while (cursor.moveToNext())
			{
				type.getLevels().add(TrapTypeProvider.trapLevelfromCursor(cursor));
			}
			cursor.close();
		}
		return types;
	}

	/**
	 * One level each, whose icon key names both the SVG in assets/traptypes and the drawable of the
	 * type's level-1 icon.
	 */
	private void storeProgramTrapTypes()
	{
		ContentValues[] types = new ContentValues[AUDIO_IDS.length];
		ContentValues[] levels = new ContentValues[AUDIO_IDS.length];
		for (int id = 0; id < AUDIO_IDS.length; id++)
		{
			TrapType type = new TrapType();
			type.setId(id);
			type.setName(Defaults.OBJECT_NAMES[id]);
			type.setCategory(new Category(0, "Traps", 0));
			type.setIcon(new TrapIcon());
			type.setReportable(true);
			type.setAlertable(true);
			type.setVotable(true);
			type.setNotifiable(true);
			type.setAnnounces(true);
			type.setAudioid(AUDIO_IDS[id]);
			types[id] = TrapTypeProvider.toContentValues(type);

			TrapLevel level = new TrapLevel();
			level.setBit(1);
			level.setLevelName(Defaults.OBJECT_NAMES[id]);
			level.setIcon("trap_" + id + "_1");
			levels[id] = TrapTypeProvider.toContentValues(id, level);
		}
		contentResolver.bulkInsert(TrapTypeProvider.CONTENT_URI, types);
		contentResolver.bulkInsert(TrapTypeProvider.LEVEL_CONTENT_URI, levels);
	}
}
