package com.minoto.TravisScott;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: sets the screen's layout through its setContentView hook, makes
 * the layout's toolbar the action bar, and calls the screen's hooks for toolbar colours and ads.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
	/**
	 * Tells whether a screen's parent screens can be reached, so the toolbar offers Up.
	 */
	public static class ParentChecker
	{
		public ParentChecker()
		{
		}


		public boolean isReachable(Context context, String key)
		{
			if (!(context instanceof AndromoActivity))
				return false;
			for (String className : ((AndromoActivity) context).getParentClassNamesArray())
			{
				try
				{
					Class.forName(className);
					return true;
				}
				catch (ClassNotFoundException notInThisApp)
				{
					// try the next one
				}
			}
			return false;
		}
	}


	/** Sets the screen's layout; it holds a Toolbar with the id toolbar. */
	protected abstract void setContentView();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (isToolbarEnabled() && toolbar != null)
		{
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
		}
	}


	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		// The screen's views are all in place now: the toolbar colour goes to the screen, and ads
		// load once the screen is shown.
		if (isToolbarEnabled())
			onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
		getWindow().getDecorView().post(new Runnable()
		{
			@Override
			public void run()
			{
				onDelayedAdLoad();
			}
		});
	}


	protected boolean isToolbarEnabled()
	{
		return false;
	}


	protected boolean isDetailActivity()
	{
		return false;
	}


	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}


	/** The toolbar's background and text colours; -1 for none. */
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
	}


	public void onDelayedAdLoad()
	{
	}


	public String[] getParentClassNamesArray()
	{
		return new String[0];
	}


	protected String getActivityTypeForAnalytics()
	{
		return "";
	}


	protected String getActivityTitleForAnalytics()
	{
		return String.valueOf(getTitle());
	}


	protected boolean isParentReachable()
	{
		return false;
	}


	public void setToolbarTitle(int titleRes)
	{
		setTitle(titleRes);
	}


	/** Finishes a screen's options menu, which the screen has inflated itself. */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag)
	{
		return super.onCreateOptionsMenu(menu);
	}
}
