package com.teltafen.va;

import static com.teltafen.va.StoreFixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest
{
	/** Serves 1000 bytes: 300 at once, the rest once the test lets it go on. */
	private HttpServer slowServer;

	private final CountDownLatch goOn = new CountDownLatch(1);

	private final List<String> updates = new CopyOnWriteArrayList<String>();

	private DownloadService service;

	@Before
	public void startService() throws Exception
	{
		slowServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slowServer.setExecutor(Executors.newCachedThreadPool());
		slowServer.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, 1000);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(new byte[300]);
				body.flush();
				goOn.await();
				body.write(new byte[700]);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		slowServer.start();
		AppDownloadManager.instance = null;
		DownloadService.delegate = (packageName, status) -> updates.add(packageName + ":" + status);
		service = Robolectric.buildService(DownloadService.class).create().get();
	}

	@After
	public void stopServer()
	{
		goOn.countDown();
		waitFor(() -> service.checkTaskInfoQueueEmpty());
		slowServer.stop(0);
	}

	private TaskInfo task(int id, String packageName)
	{
		TaskInfo taskInfo = new TaskInfo(service);
		taskInfo.setTaskId(id);
		taskInfo.setTaskName(packageName);
		taskInfo.setPackageName(packageName);
		taskInfo.setDownloadUrl("http://127.0.0.1:" + slowServer.getAddress().getPort() + "/" + packageName + ".apk");
		return taskInfo;
	}

	@Test
	public void bindingGivesTheServiceThatAnswersFromItsQueue()
	{
		DownloadService.ServiceBinder binder = (DownloadService.ServiceBinder) service.onBind(new Intent(service, DownloadService.class));
		assertSame(service, binder.getService());
		assertTrue(service.checkTaskInfoQueueEmpty());
		assertFalse(service.checkPackageExistInQueue("com.example.running"));

		TaskInfo running = task(1, "com.example.running");
		TaskInfo queued = task(2, "com.example.queued");
		service.addTaskInQueue(running);
		service.addTaskInQueue(queued);

		waitFor(() -> service.getCurrentTaskInfo() == running);
		assertTrue(service.checkTaskInfoInQueue(queued));
		assertFalse(service.checkTaskInfoQueueEmpty());
	}

	@Test
	public void cancelDropsAQueuedTaskAndStopsTheRunningOne()
	{
		TaskInfo running = task(1, "com.example.running");
		TaskInfo queued = task(2, "com.example.queued");
		service.addTaskInQueue(running);
		service.addTaskInQueue(queued);
		File partial = new File(service.getFilesDir(), "com.example.running.apk");
		waitFor(() -> running.getProgress() == 30 && partial.length() == 300);

		service.cancelTaskById(2);
		assertFalse(service.checkTaskInfoInQueue(queued));
		service.cancelTaskById(1);
		goOn.countDown();

		waitFor(() -> updates.contains("com.example.running:" + DownloadService.DOWNLOAD_STATUS_FAILED));
		waitFor(() -> service.checkTaskInfoQueueEmpty());
		assertFalse(partial.exists());
		assertFalse(updates.contains("com.example.queued:" + DownloadService.DOWNLOAD_STATUS_START));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void aDownloadCutShortFailsAndTheQueueGoesOn() throws Exception
	{
		ServerSocket cutting = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		CountDownLatch cut = new CountDownLatch(1);
		new Thread(() -> {
			try (Socket socket = cutting.accept())
			{
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\n".getBytes());
				socket.getOutputStream().write(new byte[300]);
				cut.await();
				socket.setSoLinger(true, 0); // the connection drops: every further read fails
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}).start();
		TaskInfo broken = task(1, "com.example.cut");
		broken.setDownloadUrl("http://127.0.0.1:" + cutting.getLocalPort() + "/com.example.cut.apk");
		goOn.countDown();
		service.addTaskInQueue(broken);
		service.addTaskInQueue(task(2, "com.example.next"));
		waitFor(() -> broken.getProgress() == 30);
		cut.countDown();

		waitFor(() -> updates.contains("com.example.cut:" + DownloadService.DOWNLOAD_STATUS_FAILED));
		waitFor(() -> updates.contains("com.example.next:" + DownloadService.DOWNLOAD_STATUS_SUCCESS));
		assertFalse(new File(service.getFilesDir(), "com.example.cut.apk").exists());
		assertEquals(DownloadService.DOWNLOAD_STATUS_START,
				AppDownloadManager.getInstance(service).getTaskInfoByPackageName("com.example.cut").getStatus());
		cutting.close();
	}

	@Test
	public void progressReachesHundredOnlyAtTheLastByte()
	{
		TaskInfo taskInfo = task(1, "com.example.big");
		taskInfo.setFileSize(1000);
		taskInfo.setDownloadSize(999);
		assertEquals(99, taskInfo.getProgress());
		taskInfo.setDownloadSize(1000);
		assertEquals(100, taskInfo.getProgress());
	}
}
