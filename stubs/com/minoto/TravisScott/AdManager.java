package com.minoto.TravisScott;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this app: it shows no ads, so the ad layout
 * stays empty.
 */
public class AdManager
{
	public static void loadContentAd(Context context, LinearLayout adLayout)
	{
	}


	public static void onRestart()
	{
	}
}
