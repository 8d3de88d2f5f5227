/*
 * Drives MusicPlayService with broadcasts under its own action prefix. It reads the MediaPlayer
 * from the service's private player field, backed by Robolectric's ShadowMediaPlayer. MediaInfo
 * takes a duration and a preparation delay. With a delay of 0, local paths prepare at once; the
 * stream test uses 1000 ms, so preparation completes only once the looper clock has advanced a
 * second. Play state and progress are read from the newest broadcast of each action, using the
 * lastSent, idle and await helpers of LiveDownloadServiceTest.
 */
package com.solvito.tiku.service;

import static com.solvito.tiku.service.LiveDownloadServiceTest.await;
import static com.solvito.tiku.service.LiveDownloadServiceTest.idle;
import static com.solvito.tiku.service.LiveDownloadServiceTest.lastSent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayServiceTest {
	/**
	 * Prefix for every action, both those the test sends and those the service broadcasts back.
	 */
	private static final String A = "com.solvito.WNKzhukuai.tiku.action.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<MusicPlayService> service;

	@Before
	public void setUp() {
		// 宿主的媒体引擎：每个数据源都是 60 秒
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 0));
		service = Robolectric.buildService(MusicPlayService.class).create();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
	}

	@Test
	public void playsALocalFileAndSendsItsProgress() throws Exception {
		play("/sdcard/a.mp3");
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		assertEquals(60000, last("PLAY_STATE").getIntExtra("playduration", 0));
		await(() -> last("PLAY_UPDATE_PROGRESS") != null);
	}

	@Test
	public void playsAStreamOncePreparedAndSeeksOnlyInsideWhatIsBuffered() {
		// Replaces the provider from setUp with a 1000 ms preparation delay, so the stream is
		// still PREPARING after the PLAY broadcast is handled.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(60000, 1000));
		play("https://localhost/a.mp3");
		// 网络准备不在主线程里同步进行
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(player()).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(1, last("PLAY_STATE").getIntExtra("playState", 0));
		// Reads the buffering listener the service registered on the player, so a buffering update
		// can be fired by hand.
		MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener");
		// 50 percent of 60000 ms marks 30000 ms as buffered.
		buffering.onBufferingUpdate(player(), 50);
		idle();
		assertEquals(50, last("CURRENT_MUSIC_CHANGED").getIntExtra("secondaryProgress", 0));
		// 40000 lies past the 30000 ms buffered, so the position must stay 0, while 20000 lies
		// inside and is applied.
		seek(40000);
		assertEquals(0, player().getCurrentPosition());
		seek(20000);
		assertEquals(20000, player().getCurrentPosition());
	}

	@Test
	public void playsFromAPoint() {
		// With fromanaly set, playback must start at playstartmills, here 10000 ms.
		send(new Intent(A + "PLAY").putExtra("newmediapath", "/sdcard/a.mp3").putExtra("fromanaly", true)
				.putExtra("playduration", 30000).putExtra("playstartmills", 10000));
		assertEquals(10000, player().getCurrentPosition());
		assertTrue(player().isPlaying());
	}

	@Test
	public void pausesAndGoesOnFromThere() {
		play("/sdcard/a.mp3");
		// Five seconds of looper time is 5000 ms of shadow playback. Resuming with newmedia false
		// must keep that position instead of reloading the source.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send(new Intent(A + "PAUSE"));
		assertFalse(player().isPlaying());
		send(new Intent(A + "PLAY").putExtra("newmedia", false));
		assertTrue(player().isPlaying());
		assertEquals(5000, player().getCurrentPosition());
	}

	@Test
	public void seeksOnlyInsideTheFile() {
		play("/sdcard/a.mp3");
		seek(30000);
		// 70000 exceeds the 60000 ms duration, so that seek must leave the position at 30000.
		seek(70000);
		assertEquals(30000, player().getCurrentPosition());
	}

	@Test
	public void stops() {
		play("/sdcard/a.mp3");
		send(new Intent(A + "STOP"));
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player()).getState());
	}

	@Test
	public void sendsTheEndOfMedia() {
		play("/sdcard/a.mp3");
		// Advancing 60 s reaches the end of the 60000 ms source, after which the last play state
		// must be 4.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals(4, last("PLAY_STATE").getIntExtra("playState", 0));
	}

	@Test
	public void sendsNoProgressWhileTheActivityIsStopped() throws Exception {
		play("/sdcard/a.mp3");
		send(new Intent(A + "ACTIVITY_STOP"));
		// The progress worker runs on a real thread, so wall-clock sleeps are needed. After
		// clearing, a further 1.1 s must bring no progress broadcast.
		Thread.sleep(1500);
		shadowOf(app).clearBroadcastIntents();
		Thread.sleep(1100);
		assertNull(last("PLAY_UPDATE_PROGRESS"));
		send(new Intent(A + "ACTIVITY_STARTED"));
		await(() -> last("PLAY_UPDATE_PROGRESS") != null);
	}

	@Test
	public void stopServiceStopsItAndDestroyEndsTheWorkerAndThePlayer() throws Exception {
		play("/sdcard/a.mp3");
		// 工作线程正在两次进度广播之间休眠
		await(() -> last("PLAY_UPDATE_PROGRESS") != null);
		send(new Intent(A + "PLAY_STOP_SERVICE"));
		// True only if the service called stopSelf.
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		MediaPlayer player = player();
		// Reads the worker from its field before destroy, so the thread can still be joined
		// afterwards.
		Thread worker = ReflectionHelpers.getField(service.get(), "workThread");
		service.destroy();
		service = null;
		// END is the shadow state of a released player.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// The worker, asleep between broadcasts, must wake and exit within 2.5 s of destroy.
		worker.join(2500);
		assertFalse(worker.isAlive());
	}

	private void play(String path) {
		send(new Intent(A + "PLAY").putExtra("newmediapath", path));
	}

	private void seek(int millis) {
		send(new Intent(A + "SEEKTO").putExtra("currentProgress", millis));
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(service.get(), "player");
	}

	private void send(Intent intent) {
		app.sendBroadcast(intent);
		idle();
	}

	private static Intent last(String action) {
		return lastSent(A + action);
	}
}
