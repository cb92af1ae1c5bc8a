package com.teltafen.va;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: the app in its host, Robolectric, as a user would open it, against the store API
 * stub over the sample apps in stubs/store/apps. Not run by the plain test command:
 * mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart
{
	@Rule
	public StoreFixture store = new StoreFixture();

	@Test
	public void start()
	{
		store.open();
		for (int i = 0; i < store.boxes().getChildCount(); i++)
		{
			LinearLayout box = (LinearLayout) store.boxes().getChildAt(i);
			String title = ((TextView) box.findViewById(R.id.app_title)).getText().toString();
			System.out.println("box " + (i + 1) + ": " + title + (StoreFixture.showsInstalled(box) ? " (installed)" : " (not installed)"));
		}
	}
}
