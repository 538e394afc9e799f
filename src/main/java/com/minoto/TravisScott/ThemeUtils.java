package com.minoto.TravisScott;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads theme attributes: the controls take their colours from the toolbar's theme.
 */
public class ThemeUtils
{
	/** The resource an attribute of the context's theme names, or 0 when it names none. */
	public static int resolveAttributeResource(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
	}


	public static Context getThemedContext(Context context, int themeRes)
	{
		return new ContextThemeWrapper(context, themeRes);
	}


	public static int getPrimaryTextColor(Context themed)
	{
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}


	public static int getSecondaryTextColor(Context themed, int fallback)
	{
		TypedArray values = themed.obtainStyledAttributes(new int[] {android.R.attr.textColorSecondary});
		int color = values.getColor(0, fallback);
		values.recycle();
		return color;
	}


	public static int getAttrColor(Context context, int attr)
	{
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}
}
