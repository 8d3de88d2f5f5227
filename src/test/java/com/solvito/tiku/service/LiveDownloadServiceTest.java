/*
 * Drives LiveDownloadService under Robolectric by sending broadcasts with a fixed action prefix
 * and a vodId extra. It then checks the rows in tiku.db and the most recent list broadcast. A
 * temporary folder acts as the download server, and its URI goes into the gensee.vod.url system
 * property. serve puts a plain file there, while startSlow puts a named pipe there whose writer
 * the test holds, so that download stays in START until the writer is closed. Downloads end on
 * another thread, so tests poll with await, which also idles the main looper so that posted
 * callbacks run.
 */
package com.solvito.tiku.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.gensee.download.VodDownLoadStatus;
import com.solvito.tiku.db.DatabaseUtil;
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
	/**
	 * Every broadcast is sent and looked up with this prefix; the service's list reply is P +
	 * "notifyWTKlist".
	 */
	private static final String P = "com.solvito.WNKzhukuai.tiku.live.vod.";
	/**
	 * Rows store the status as the decimal text of the enum's int, so expected values are built as
	 * "" + getStatus().
	 */
	private static final String START = "" + VodDownLoadStatus.START.getStatus();
	private static final String FINISH = "" + VodDownLoadStatus.FINISH.getStatus();

	@Rule
	public TemporaryFolder server = new TemporaryFolder();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opens tiku.db of the same Application, so the test reads the rows the service wrote.
	 */
	private final DatabaseUtil db = new DatabaseUtil(app);
	/**
	 * Pipe writers opened by startSlow. A test that must let a download end removes and closes its
	 * writer early, so tearDown does not close it a second time.
	 */
	private final List<FileOutputStream> writers = new ArrayList<>();
	private ServiceController<LiveDownloadService> service;

	@Before
	public void setUp() {
		// File.toURI of an existing directory ends with a slash, so the base URL plus an id names
		// a file inside the folder.
		System.setProperty("gensee.vod.url", server.getRoot().toURI().toString());
		service = Robolectric.buildService(LiveDownloadService.class).create();
	}

	@After
	public void tearDown() throws Exception {
		// A test that already destroyed the service sets this to null.
		if (service != null) {
			service.destroy();
		}
		for (FileOutputStream writer : writers) {
			writer.close();
		}
		// Clears the property so it does not carry over to later tests in the same JVM.
		System.clearProperty("gensee.vod.url");
	}

	@Test
	public void addDownloadsEachVodAndWritesItsState() throws Exception {
		serve("a.mp4", 30000);
		serve("b.mp4", 10);
		send("add", "a.mp4");
		send("add", "b.mp4");
		send("add", "missing.mp4");
		// 一次下载一个：最后一个出错时前两个已完成
		await(() -> status("missing.mp4").equals("" + VodDownLoadStatus.FAILED.getStatus()));
		assertEquals(FINISH, status("b.mp4"));
		assertEquals(FINISH, status("a.mp4"));
		// 30000 bytes checks that the stored path points at a complete copy, not only at the first
		// bytes read.
		assertEquals(30000, new File(db.queryByVodId("a.mp4").localPath).length());
		// get(0) is a.mp4 because it was added first.
		VodDownEntity a = lastList().get(0);
		assertEquals("a.mp4", a.getDownloadId);
		assertEquals(100, a.getnPercent);
		assertEquals(VodDownLoadStatus.FINISH.getStatus(), a.getnStatus);
	}

	@Test
	public void addRejectsAnEmptyIdAQueuedVodAndAMissingAddress() throws Exception {
		send("add", "");
		assertEquals("传入参数为空", ShadowToast.getTextOfLatestToast());
		startSlow("live.mp4");
		send("add", "live.mp4");
		assertEquals("录制件已在下载队列中", ShadowToast.getTextOfLatestToast());
		// Without a URL the next add is rejected with the missing-address toast. b.mp4 was never
		// queued, so the already-queued check cannot answer first.
		System.clearProperty("gensee.vod.url");
		send("add", "b.mp4");
		assertEquals("下载地址为空", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void stopWritesStop() throws Exception {
		startSlow("live.mp4");
		send("stop", "live.mp4");
		// No await here: the stop row and the list are written while send idles the looper.
		assertEquals("" + VodDownLoadStatus.STOP.getStatus(), status("live.mp4"));
		assertEquals(VodDownLoadStatus.STOP.getStatus(), lastList().get(0).getnStatus);
	}

	@Test
	public void stopOfARowThatIsGoneWritesNothing() {
		// Calls the listener directly for an id that has no row; the status must stay the ""
		// default.
		service.get().onDLStop("gone.mp4");
		assertEquals("", status("gone.mp4"));
	}

	@Test
	public void beginDownloadsAStoppedVodAgain() throws Exception {
		startSlow("live.mp4");
		send("stop", "live.mp4");
		// Closing the writer gives the blocked reader end of file, so the stopped download's
		// thread can finish.
		writers.remove(0).close();
		// serve deletes the pipe first, so begin reads a regular 500-byte file.
		serve("live.mp4", 500);
		send("begin", "live.mp4");
		await(() -> FINISH.equals(status("live.mp4")));
		assertEquals(500, new File(db.queryByVodId("live.mp4").localPath).length());
	}

	@Test
	public void deleteRemovesTheVodAndItsFile() throws Exception {
		File local = download("a.mp4");
		Intent delete = new Intent(P + "delete");
		// A delete carries a list of ids under "vodlist", not the single vodId extra that send
		// uses.
		delete.putStringArrayListExtra("vodlist", new ArrayList<>(List.of("a.mp4")));
		app.sendBroadcast(delete);
		idle();
		// a.mp4 was the only entry, so the list sent after the delete is empty.
		assertTrue(lastList().isEmpty());
		assertFalse(local.exists());
	}

	@Test
	public void notifyListSendsTheList() throws Exception {
		download("a.mp4");
		// Clearing the broadcasts ensures the list checked next is the reply to notifylist and not
		// one left over from the add.
		shadowOf(app).clearBroadcastIntents();
		send("notifylist.service", null);
		assertEquals("a.mp4", lastList().get(0).getDownloadId);
	}

	@Test
	public void createResumesWhatWasLeftRunning() throws Exception {
		startSlow("live.mp4");
		service.destroy();
		// The pipe is replaced by a 700-byte file, so the new service instance can only reach
		// FINISH if it resumes the entry on create, without another add.
		writers.remove(0).close();
		serve("live.mp4", 700);
		service = Robolectric.buildService(LiveDownloadService.class).create();
		await(() -> FINISH.equals(status("live.mp4")));
	}

	@Test
	public void destroyUnregistersAndReleasesTheLoader() throws Exception {
		startSlow("live.mp4");
		service.destroy();
		service = null;
		writers.remove(0).close();
		// Gives the download thread time to read end of file after the writer closes. The status
		// must still be START, because no callback reached a destroyed service.
		Thread.sleep(200);
		shadowOf(app).clearBroadcastIntents();
		send("notifylist.service", null);
		// No reply to notifylist shows that the destroyed service no longer receives broadcasts.
		assertNull(lastSent(P + "notifyWTKlist"));
		assertEquals(START, status("live.mp4"));
	}

	// 服务端正在录制的录制件：命名管道，写端在测试手里，下载停在 START
	private void startSlow(String vodId) throws Exception {
		File fifo = new File(server.getRoot(), vodId);
		// Needs a host with mkfifo; an exit code of 0 confirms the pipe exists.
		assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
		// The add is sent before the pipe is opened, because opening a FIFO for writing blocks
		// until a reader opens the other end.
		send("add", vodId);
		FileOutputStream writer = new FileOutputStream(fifo);
		writers.add(writer);
		// 100 flushed bytes let the reader report START, and keeping the writer open withholds end
		// of file.
		writer.write(new byte[100]);
		writer.flush();
		await(() -> START.equals(status(vodId)));
	}

	private File download(String vodId) throws Exception {
		serve(vodId, 100);
		send("add", vodId);
		await(() -> FINISH.equals(status(vodId)));
		return new File(db.queryByVodId(vodId).localPath);
	}

	private void serve(String vodId, int size) throws Exception {
		File file = new File(server.getRoot(), vodId);
		// Deleting first matters when a pipe is left from startSlow, since Files.write on a FIFO
		// would write into the pipe.
		file.delete();
		Files.write(file.toPath(), new byte[size]);
	}

	private void send(String action, String vodId) {
		app.sendBroadcast(new Intent(P + action).putExtra("vodId", vodId));
		// Runs the registered receiver on the main looper before send returns.
		idle();
	}

	private String status(String vodId) {
		return db.queryByVodId(vodId).status;
	}

	@SuppressWarnings("unchecked")
	private static List<VodDownEntity> lastList() {
		Intent list = lastSent(P + "notifyWTKlist");
		assertNotNull("no list sent", list);
		// The "vodentity" extra holds the serialized list, so the unchecked cast is what is needed
		// to read it.
		return (List<VodDownEntity>) list.getSerializableExtra("vodentity");
	}

	// 最近一次发出的该广播，没有时为 null
	static Intent lastSent(String action) {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Walks backwards so that the newest matching broadcast wins.
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction())) {
				return sent.get(i);
			}
		}
		return null;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 polls of 10 ms, about 5 s. Each poll idles the looper so that callbacks
		// posted from the download thread reach the database. The final assert fails the test if
		// the condition never became true.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
