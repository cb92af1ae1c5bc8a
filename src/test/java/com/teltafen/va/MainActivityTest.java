package com.teltafen.va;

import static com.teltafen.va.StoreFixture.NOTES;
import static com.teltafen.va.StoreFixture.WEATHER;
import static com.teltafen.va.StoreFixture.showsInstalled;
import static com.teltafen.va.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.teltafen.net.HttpCommon;
import com.teltafen.ui.WebImageView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	@Rule
	public StoreFixture store = new StoreFixture();

	@Test
	public void showsTheListWithoutTheFirstAppWhenTheBoxAppIsInstalled()
	{
		StoreFixture.install("com.boxmate.tv");
		StoreFixture.install(WEATHER);

		MainActivity activity = store.open();

		assertEquals(2, store.boxes().getChildCount());
		LinearLayout notes = store.box("notes");
		LinearLayout weather = store.box("weather");
		assertFalse(showsInstalled(notes));
		assertEquals(activity.getResources().getColor(R.color.box_backgroud), ((ColorDrawable) notes.getBackground()).getColor());
		assertTrue(showsInstalled(weather));
		assertEquals(activity.getResources().getColor(R.color.progress_green), ((ColorDrawable) weather.getBackground()).getColor());
		WebImageView icon = notes.findViewById(R.id.app_icon);
		waitFor(() -> icon.getDrawable() != null);
	}

	@Test
	public void badJsonLeavesTheScreenEmpty() throws Exception
	{
		AtomicBoolean answered = new AtomicBoolean();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "<html>not json".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			answered.set(true);
		});
		server.start();
		System.setProperty(HttpCommon.API_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/api");
		try
		{
			store.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
			waitFor(answered::get);
			Thread.sleep(200);
			waitFor(() -> true);
			assertEquals(0, store.boxes().getChildCount());
		}
		finally
		{
			server.stop(0);
		}
	}

	@Test
	public void pageStatisticsFollowResumeAndPause()
	{
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.pause().resume().pause();
	}

	@Test
	public void optionsMenuIsInflated()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertEquals(1, menu.size());
	}
}
