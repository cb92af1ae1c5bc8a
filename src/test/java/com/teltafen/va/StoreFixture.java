package com.teltafen.va;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltafen.net.HttpCommon;
import com.teltafen.stub.StoreApiStub;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A rule: the store API stub over a copy of the sample apps, and the app opened against it as the system would. */
final class StoreFixture extends TemporaryFolder
{
	static final String CLOCK = "com.teltafen.sample.clock";
	static final String NOTES = "com.teltafen.sample.notes";
	static final String WEATHER = "com.teltafen.sample.weather";

	File apps;
	StoreApiStub stub;
	MainActivity activity;

	@Override
	protected void before() throws Throwable
	{
		super.before();
		apps = getRoot();
		for (File f : new File("stubs/store/apps").listFiles())
			Files.copy(f.toPath(), new File(apps, f.getName()).toPath());
		stub = new StoreApiStub(apps, 0);
		System.setProperty(HttpCommon.API_PROPERTY, stub.apiUrl());
		AppDownloadManager.instance = null;
	}

	@Override
	protected void after()
	{
		stub.stop();
		super.after();
	}

	static void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** Opens the screen, creates the download service it starts, and waits for the boxes. */
	MainActivity open()
	{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
		waitFor(() -> boxes().getChildCount() > 0);
		return activity;
	}

	RelativeLayout boxes()
	{
		return activity.findViewById(R.id.app_list_container);
	}

	LinearLayout box(String title)
	{
		for (int i = 0; i < boxes().getChildCount(); i++)
		{
			LinearLayout box = (LinearLayout) boxes().getChildAt(i);
			if (((TextView) box.findViewById(R.id.app_title)).getText().toString().equals(title)) return box;
		}
		throw new AssertionError("no box " + title);
	}

	static boolean showsInstalled(LinearLayout box)
	{
		return box.findViewById(R.id.app_install_tips).getVisibility() == View.VISIBLE;
	}

	File downloaded(String packageName)
	{
		return new File(activity.getFilesDir(), packageName + ".apk");
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10_000;
		while (true)
		{
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}
}
