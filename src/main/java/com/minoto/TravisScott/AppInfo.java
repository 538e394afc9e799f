package com.minoto.TravisScott;

import android.content.Context;

/**
 * The app's name, for texts such as "listening to" when there is nothing else to name.
 */
public class AppInfo
{
	public static int getDefaultLabelId(Context context)
	{
		return context.getApplicationInfo().labelRes;
	}


	public static String getAppName(Context context, int labelId)
	{
		return labelId > 0 ? context.getString(labelId) : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
