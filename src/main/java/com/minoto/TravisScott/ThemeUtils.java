package com.minoto.TravisScott;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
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


	/** The colour the toolbar of a theme shows: its primary colour. */
	public static int resolveThemeColor(Context context, int themeRes)
	{
		return getAttrColor(getThemedContext(context, themeRes), R.attr.colorPrimary);
	}


	/** Black or white, whichever reads better on the colour. */
	public static int getContrastColor(int color)
	{
		double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
		return luminance > 150 ? Color.BLACK : Color.WHITE;
	}


	/** The colour halfway between the two. */
	public static int blendColors(int first, int second)
	{
		return Color.argb((Color.alpha(first) + Color.alpha(second)) / 2, (Color.red(first) + Color.red(second)) / 2,
				(Color.green(first) + Color.green(second)) / 2, (Color.blue(first) + Color.blue(second)) / 2);
	}
}
