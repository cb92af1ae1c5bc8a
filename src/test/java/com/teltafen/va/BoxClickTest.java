package com.teltafen.va;

import static com.teltafen.va.StoreFixture.CLOCK;
import static com.teltafen.va.StoreFixture.NOTES;
import static com.teltafen.va.StoreFixture.WEATHER;
import static com.teltafen.va.StoreFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BoxClickTest
{
	@Rule
	public StoreFixture store = new StoreFixture();

	private ShadowApplication system;

	@Before
	public void watchStartedActivities()
	{
		system = shadowOf(RuntimeEnvironment.getApplication());
	}

	private Intent nextStartedActivity()
	{
		waitFor(() -> system.peekNextStartedActivity() != null);
		return system.getNextStartedActivity();
	}

	private static ProgressBar progressBar(LinearLayout box)
	{
		return box.findViewById(R.id.app_download_progress);
	}

	@Test
	public void clickDownloadsTheAppAndStartsTheInstaller() throws Exception
	{
		store.open();
		LinearLayout clock = store.box("clock");

		clock.performClick();

		assertEquals("clock已加入下载队列", ShadowToast.getTextOfLatestToast());
		Intent install = nextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(store.downloaded(CLOCK)), install.getData());
		assertArrayEquals(Files.readAllBytes(new File(store.apps, CLOCK + ".apk").toPath()), Files.readAllBytes(store.downloaded(CLOCK).toPath()));
		assertEquals(100, progressBar(clock).getProgress());
		assertEquals(View.INVISIBLE, progressBar(clock).getVisibility());
	}

	@Test
	public void failedDownloadsHideTheBarAndTheQueueGoesOn() throws Exception
	{
		store.open();
		assertTrue(new File(store.apps, CLOCK + ".apk").delete());
		new FileOutputStream(new File(store.apps, NOTES + ".apk")).close();

		store.box("clock").performClick();
		store.box("notes").performClick();
		store.box("weather").performClick();

		assertEquals(Uri.fromFile(store.downloaded(WEATHER)), nextStartedActivity().getData());
		assertEquals(View.GONE, progressBar(store.box("clock")).getVisibility());
		assertEquals(View.GONE, progressBar(store.box("notes")).getVisibility());
		assertFalse(store.downloaded(CLOCK).exists());
		assertFalse(store.downloaded(NOTES).exists());
		assertNull(system.getNextStartedActivity());
	}

	@Test
	public void clickOnAnInstalledAppUninstallsIt()
	{
		StoreFixture.install(WEATHER);
		store.open();

		store.box("weather").performClick();

		Intent uninstall = nextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals(Uri.parse("package:" + WEATHER), uninstall.getData());
	}

	@Test
	public void oneKeyInstallQueuesAllAndUnlocksWhenDone()
	{
		MainActivity activity = store.open();
		View installAll = activity.findViewById(R.id.install_all);

		installAll.performClick();

		assertEquals(R.drawable.install_process, shadowOf(installAll.getBackground()).getCreatedFromResId());
		assertFalse(store.box("clock").isFocusable());
		waitFor(() -> shadowOf(installAll.getBackground()).getCreatedFromResId() == R.drawable.install_success);
		for (int i = 0; i < store.boxes().getChildCount(); i++)
			assertTrue(store.boxes().getChildAt(i).isFocusable());
		Set<Uri> installers = new HashSet<Uri>();
		for (int i = 0; i < 3; i++)
			installers.add(nextStartedActivity().getData());
		assertEquals(new HashSet<Uri>(Arrays.asList(Uri.fromFile(store.downloaded(CLOCK)), Uri.fromFile(store.downloaded(NOTES)),
				Uri.fromFile(store.downloaded(WEATHER)))), installers);
	}
}
