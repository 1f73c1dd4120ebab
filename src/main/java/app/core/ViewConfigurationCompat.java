/*
 * Chooses a touch-slop strategy once, in the static initializer, based on the platform version,
 * and routes every getScaledTouchSlop call through it.
 */
package app.core;

import android.os.Build;
import android.view.ViewConfiguration;

public class ViewConfigurationCompat
{
	static ViewConfigurationImpl impl;
	
	public static int getScaledTouchSlop(ViewConfiguration forConfig)
	{
		return impl.getScaledTouchSlop(forConfig);
	}
	
	static
	{
		final int version = android.os.Build.VERSION.SDK_INT;
		
		// From Honeycomb on, the support library's paging touch slop is returned; older versions
		// get the plain scaled touch slop from the configuration.
		if (version >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			impl = new ViewConfigurationHoneycomb();
		}
		else
		{
			impl = new ViewConfigurationBase();
		}
	}
	
	interface ViewConfigurationImpl
	{
		int getScaledTouchSlop(ViewConfiguration forConfig);
	}
	
	
	static class ViewConfigurationBase
		implements ViewConfigurationImpl
	{
		@Override
		public int getScaledTouchSlop(ViewConfiguration forConfig)
		{
			return forConfig.getScaledTouchSlop();
		}
	}
	
	static class ViewConfigurationHoneycomb
		implements ViewConfigurationImpl
	{
		@Override
		public int getScaledTouchSlop(ViewConfiguration forConfig)
		{
			return android.support.v4.view.ViewConfigurationCompat.getScaledPagingTouchSlop(forConfig);
		}
	}
}
