package com.valroro.snowdraw;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept across launches, such as the tutorial steps and the unlocked objects. A key
 * that was never set reads as "".
 */
public class SFun
{
	private final SharedPreferences prefs;

	public SFun(Context context)
	{
		// The "sfun" file is private to the app and outlives the activity, so values survive a
		// relaunch.
		prefs = context.getSharedPreferences("sfun", Context.MODE_PRIVATE);
	}

	public String getVar(String key)
	{
		return prefs.getString(key, "");
	}

	public void setVar(String key, String value)
	{
		// apply() writes to disk later, but the value can be read back at once.
		prefs.edit().putString(key, value).apply();
	}
}
