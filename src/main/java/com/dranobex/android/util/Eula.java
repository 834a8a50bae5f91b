package com.dranobex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.dranobex.android.R;

/**
 * Shows the licence until the user agrees to it; the agreement is remembered. Refusing closes the
 * activity.
 */
public class Eula
{
	private static final String PREFERENCES_EULA = "eula";
	private static final String PREFERENCE_EULA_ACCEPTED = "eula.accepted";

	/**
	 * Told when the user agrees to the licence.
	 */
	public static interface OnEulaAgreedTo
	{
		void onEulaAgreedTo();
	}

	/**
	 * @return true when the licence was agreed to before, false when it is shown now
	 */
	public static boolean show(final Activity activity)
	{
		final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES_EULA, Activity.MODE_PRIVATE);
		if (preferences.getBoolean(PREFERENCE_EULA_ACCEPTED, false))
		{
			return true;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.eula_title);
		builder.setMessage(R.string.eula_text);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				preferences.edit().putBoolean(PREFERENCE_EULA_ACCEPTED, true).commit();
				if (activity instanceof OnEulaAgreedTo)
				{
					((OnEulaAgreedTo) activity).onEulaAgreedTo();
				}
			}
		});
		builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				activity.finish();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				activity.finish();
			}
		});
		builder.show();
		return false;
	}
}
