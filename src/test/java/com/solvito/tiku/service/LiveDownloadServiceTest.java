package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveDownloadServiceTest {
	private static final String P = "com.solvito.WNKzhukuai.tiku.live.vod.";
	private static final String START = "" + VodDownLoadStatus.START.getStatus();

	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private Application app;
	private DatabaseUtil db;
	private ServiceController<LiveDownloadService> service;
	private final List<FileOutputStream> writers = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		db = new DatabaseUtil(app);
		System.setProperty("gensee.vod.url", server.getRoot().toURI().toString());
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		service.destroy();
		for (FileOutputStream writer : writers) {
			writer.close();
		}
		System.clearProperty("gensee.vod.url");
	}

	@Test
	public void addDownloadsEachVodAndWritesItsState() throws Exception {
		byte[] a = serve("a.mp4", 30000);
		serve("b.mp4", 10);
		send("add", "a.mp4");
		send("add", "b.mp4");
		send("add", "missing.mp4");
		// 一次下载一个，最后一个结束时前两个已完成
		await(() -> status("missing.mp4").equals("" + VodDownLoadStatus.FAILED.getStatus()));
		assertEquals("" + VodDownLoadStatus.FINISH.getStatus(), status("b.mp4"));

		LiveVod vod = db.queryByVodId("a.mp4");
		assertEquals("" + VodDownLoadStatus.FINISH.getStatus(), vod.status);
		assertEquals(30000, Files.readAllBytes(new File(vod.localPath).toPath()).length);
		assertEquals(a[29999], Files.readAllBytes(new File(vod.localPath).toPath())[29999]);
		List<VodDownEntity> list = lastList();
		assertEquals(3, list.size());
		assertEquals("a.mp4", list.get(0).getDownloadId);
		assertEquals(100, list.get(0).getnPercent);
		assertEquals(30000, list.get(0).getnLength);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), list.get(0).getnStatus);
	}

	@Test
	public void addRejectsAnEmptyIdAMissingAddressAndAQueuedVod() throws Exception {
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());

		startSlow("live.mp4");
		send("add", "live.mp4");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());

		System.clearProperty("gensee.vod.url");
		send("add", "b.mp4");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopWritesStop() throws Exception {
		startSlow("live.mp4");
		send("stop", "live.mp4");
		assertEquals("" + VodDownLoadStatus.STOP.getStatus(), status("live.mp4"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
	}

	@Test
	public void stopOfARowThatIsGoneWritesNothing() {
		service.get().onDLStop("gone.mp4");
		assertEquals("", status("gone.mp4"));
	}

	@Test
	public void beginDownloadsAStoppedVodAgain() throws Exception {
		startSlow("live.mp4");
		send("stop", "live.mp4");
		writers.remove(0).close();
		serve("live.mp4", 500);
		send("begin", "live.mp4");
		await(() -> status("live.mp4").equals("" + VodDownLoadStatus.FINISH.getStatus()));
		assertEquals(500, new File(db.queryByVodId("live.mp4").localPath).length());
	}

	@Test
	public void deleteRemovesTheVodAndItsFile() throws Exception {
		serve("a.mp4", 100);
		send("add", "a.mp4");
		await(() -> status("a.mp4").equals("" + VodDownLoadStatus.FINISH.getStatus()));
		File local = new File(db.queryByVodId("a.mp4").localPath);

		Intent delete = new Intent(P + "delete");
		delete.putStringArrayListExtra("vodlist", new ArrayList<>(List.of("a.mp4")));
		app.sendBroadcast(delete);
		idle();
		assertTrue(lastList().isEmpty());
		assertFalse(local.exists());
	}

	@Test
	public void notifyListSendsTheList() throws Exception {
		serve("a.mp4", 100);
		send("add", "a.mp4");
		await(() -> status("a.mp4").equals("" + VodDownLoadStatus.FINISH.getStatus()));
		shadowOf(app).clearBroadcastIntents();

		send("notifylist.service", null);
		assertEquals("a.mp4", lastList().get(0).getDownloadId);
	}

	@Test
	public void createResumesWhatWasLeftRunning() throws Exception {
		startSlow("live.mp4");
		service.destroy();
		writers.remove(0).close();
		serve("live.mp4", 700);

		service = Robolectric.buildService(LiveDownloadService.class).create();
		await(() -> status("live.mp4").equals("" + VodDownLoadStatus.FINISH.getStatus()));
		assertEquals(700, new File(db.queryByVodId("live.mp4").localPath).length());
	}

	@Test
	public void destroyUnregistersAndReleasesTheLoader() throws Exception {
		FileOutputStream writer = startSlow("live.mp4");
		service.destroy();
		writer.write(new byte[100]);
		writer.close();
		Thread.sleep(200);
		shadowOf(app).clearBroadcastIntents();
		send("notifylist.service", null);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(i -> (P + "notifyWTKlist").equals(i.getAction())));
		assertEquals(START, status("live.mp4"));
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	// 服务端正在录制的录制件：命名管道，测试掌握写端，下载停在 START
	private FileOutputStream startSlow(String vodId) throws Exception {
		File fifo = new File(server.getRoot(), vodId);
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		send("add", vodId);
		FileOutputStream writer = new FileOutputStream(fifo);
		writers.add(writer);
		writer.write(new byte[100]);
		writer.flush();
		await(() -> START.equals(status(vodId)));
		return writer;
	}

	private byte[] serve(String vodId, int size) throws Exception {
		byte[] data = new byte[size];
		for (int i = 0; i < size; i++) {
			data[i] = (byte) i;
		}
		File file = new File(server.getRoot(), vodId);
		file.delete();
		Files.write(file.toPath(), data);
		return data;
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(P + action).putExtra("vodId", vodId));
		idle();
	}

	private String status(String vodId) {
		return db.queryByVodId(vodId).status;
	}

	@SuppressWarnings("unchecked")
	private List<VodDownEntity> lastList() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ((P + "notifyWTKlist").equals(sent.get(i).getAction())) {
				return (List<VodDownEntity>) sent.get(i).getSerializableExtra("vodentity");
			}
		}
		throw new AssertionError("no list sent");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
