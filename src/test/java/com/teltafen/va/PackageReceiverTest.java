package com.teltafen.va;

import static com.teltafen.va.StoreFixture.CLOCK;
import static com.teltafen.va.StoreFixture.WEATHER;
import static com.teltafen.va.StoreFixture.showsInstalled;
import static com.teltafen.va.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.LinearLayout;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest
{
	@Rule
	public StoreFixture store = new StoreFixture();

	private Application app;

	@Before
	public void takeTheApplication()
	{
		app = RuntimeEnvironment.getApplication();
	}

	/** Sends the system's broadcast to the receiver that the manifest declares for it. */
	private void broadcast(String action, String packageName)
	{
		Intent intent = new Intent(action, Uri.parse("package:" + packageName));
		List<ResolveInfo> declared = app.getPackageManager().queryBroadcastReceivers(intent, 0);
		assertEquals(1, declared.size());
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers())
		{
			BroadcastReceiver receiver = registered.broadcastReceiver;
			if (receiver.getClass().getName().equals(declared.get(0).activityInfo.name))
			{
				receiver.onReceive(app, intent);
				return;
			}
		}
		throw new AssertionError("receiver not registered");
	}

	@Test
	public void installFinishedMarksTheBoxAndCleansUp()
	{
		store.open();
		LinearLayout clock = store.box("clock");
		clock.performClick();
		waitFor(() -> shadowOf(app).getNextStartedActivity() != null);

		StoreFixture.install(CLOCK);
		broadcast(Intent.ACTION_PACKAGE_ADDED, CLOCK);

		waitFor(() -> showsInstalled(clock));
		assertFalse(store.downloaded(CLOCK).exists());
		assertNull(AppDownloadManager.getInstance(app).getTaskInfoByPackageName(CLOCK));
		waitFor(() -> store.stub.acceptedInstalls() == 1);
		clock.performClick();
		assertEquals(Intent.ACTION_DELETE, shadowOf(app).getNextStartedActivity().getAction());
	}

	@Test
	public void uninstallFinishedMarksTheBoxUninstalled()
	{
		StoreFixture.install(WEATHER);
		store.open();
		LinearLayout weather = store.box("weather");
		assertTrue(showsInstalled(weather));

		shadowOf(app.getPackageManager()).removePackage(WEATHER);
		broadcast(Intent.ACTION_PACKAGE_REMOVED, WEATHER);

		assertFalse(showsInstalled(weather));
		weather.performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(Uri.fromFile(store.downloaded(WEATHER)), shadowOf(app).getNextStartedActivity().getData());
	}
}
