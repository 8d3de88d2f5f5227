/*
 * Plays one audio source with a MediaPlayer, controlled entirely by broadcasts, and reports state,
 * buffering and position back through broadcasts. Paths containing "http" are prepared
 * asynchronously and start in onPrepared; other paths are prepared and started at once. A worker
 * thread broadcasts the current position about once a second while playing and while needUpdate is
 * true; otherwise it waits on its own monitor. play, seekTo-from-pause, onPrepared,
 * ACTIVITY_STARTED and onDestroy notify it. The buffered percent caps how far seekTo may jump for
 * network sources.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;

public class MusicPlayService extends Service {
	// 广播接收者
	private InnerReceiver receiver;
	private MediaPlayer player;
	/**
	 * Both flags are volatile because the worker thread reads them. isLooper false ends the outer
	 * loop, and needUpdate false stops the progress broadcasts.
	 */
	private volatile boolean isLooper;
	/**
	 * True only after pause() actually paused a playing player, which lets play(false) resume
	 * without resetting.
	 */
	private boolean isPause;
	private Thread workThread;
	private volatile boolean needUpdate;
	// 当前缓冲百分比
	private int currentPrecent = 0;
	/**
	 * An empty path means no source is known, so play() resets the player and returns without
	 * preparing.
	 */
	private String currentPath = "";
	// 文件总时长，即结束时间
	private int totalDuration = 0;

	// /判断是否是从考点分析里面进入的
	private boolean isFromAnaly = false;
	private int startMills = 0;// /考点分析里从哪个位置开始播放

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class InnerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.solvito.WNKzhukuai.tiku.action.PLAY".equals(action)) {

				// The extra defaults to true, so a PLAY broadcast without it loads the source
				// named in "newmediapath".
				boolean newMedia = intent.getBooleanExtra("newmedia", true);

				if (newMedia) {
					player.reset();
				}

				if (newMedia) {
					currentPath = intent.getStringExtra("newmediapath");
					// In analysis mode the duration and the start offset come from the intent;
					// otherwise totalDuration is read from the player in onPrepared.
					isFromAnaly = intent.getBooleanExtra("fromanaly", false);
					if (isFromAnaly) {
						currentPath = intent.getStringExtra("newmediapath");
						totalDuration = intent.getIntExtra("playduration", 0);
						startMills = intent.getIntExtra("playstartmills", 0);
					}
				}
				play(newMedia);
			}

			else if ("com.solvito.WNKzhukuai.tiku.action.PAUSE".equals(action)) {
				pause();
			}

			else if ("com.solvito.WNKzhukuai.tiku.action.STOP".equals(action)) {
				stop();
			}

			else if ("com.solvito.WNKzhukuai.tiku.action.SEEKTO".equals(action)) {
				int progress = intent.getIntExtra("currentProgress", 0);
				seekTo(progress);
			}

			else if ("com.solvito.WNKzhukuai.tiku.action.PLAY_STOP_SERVICE".equals(action)) {
				// Progress broadcasts stop before stopSelf; onDestroy then ends the worker loop.
				needUpdate = false;
				stopSelf();
			}

			// 播放界面回到前台：恢复进度更新，唤醒workThread工作线程
			else if ("com.solvito.WNKzhukuai.tiku.action.ACTIVITY_STARTED".equals(action)) {
				needUpdate = true;
				// Inside run, `this` is the anonymous Thread, so workThread is the same monitor
				// the worker waits on. notify must hold that monitor.
				synchronized (workThread) {
					workThread.notify();
				}
			}

			// 播放界面不可见：不再发送进度更新
			else if ("com.solvito.WNKzhukuai.tiku.action.ACTIVITY_STOP".equals(action)) {
				needUpdate = false;
			}
		}

	}

	public void play(boolean newMedia) {

		// 从暂停到播放的情况: 说明player停留在PAUSE状态，可以直接继续播放
		if (isPause && !newMedia) {
			player.start();

		} else {
			try {

				// 之前可能已经是PLAY状态了，需要重置掉
				player.reset();
				// The return inside the try skips both isPause=false and the worker notify below.
				if (currentPath.equals(""))
					return;
				currentPrecent = 0;

				player.setDataSource(currentPath);
				player.setAudioStreamType(AudioManager.STREAM_MUSIC);

				// Any path containing "http", including https, counts as a network source.
				if (currentPath.contains("http")) {
					player.prepareAsync();
					// 这里是网络播放，异步准备完成后在onPrepared里开始播放
				} else {
					player.prepare();
					player.start();
					// 这里是本地播放，prepare执行完成之后，这里接着就start了
					// 最后把workThread唤醒
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		isPause = false;

		// 唤醒workThread工作线程
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void pause() {
		// Guarded so that isPause is set only when the player really entered the paused state.
		if (player.isPlaying()) {
			player.pause();
			isPause = true;
		}
	}

	public void stop() {
		player.stop();
		isPause = false;
	}

	// 跳转到指定位置，只能跳到已缓冲的范围内
	public void seekTo(int time) {
		// Seeks are limited to the buffered share of the duration, in milliseconds. With a total
		// of 200000 and 50% buffered, maxTime is 100000, so a seek to 120000 is ignored. In
		// analysis mode the offset is added: total 60000, start 30000 and 50% give dur 90000 and
		// maxTime 45000.
		int maxTime = totalDuration * currentPrecent / 100;
		int dur = totalDuration;
		if (isFromAnaly) {
			maxTime = (totalDuration + startMills) * currentPrecent / 100;
			dur = totalDuration + startMills;
		}

		// Local files are fully available, so the cap becomes the whole duration.
		if (!currentPath.contains("http"))
			maxTime = dur;

		// An out-of-range time is ignored without any broadcast.
		if (time >= 0 && time < dur && time < maxTime) {
			player.seekTo(time);
			// 在暂停状态下面seekTo
			if (isPause) {
				player.start();
				isPause = false;
				// 唤醒workThread工作线程
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void onCreate() {

		super.onCreate();
		isPause = false;
		player = new MediaPlayer();

		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			public void onCompletion(MediaPlayer mp) {
				Intent intent = new Intent("com.solvito.WNKzhukuai.tiku.action.PLAY_STATE");
				// 4: 播放完成
				intent.putExtra("playState", 4);
				sendBroadcast(intent);
			}
		});

		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			public boolean onError(MediaPlayer mp, int what, int extra) {
				switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					break;
				default:
					break;
				}
				// Returning false makes MediaPlayer call the completion listener after an error,
				// so listeners then receive state 4.
				return false;
			}
		});

		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			public void onPrepared(MediaPlayer mp) {

				// Analysis mode starts at startMills and keeps the duration from the intent, so
				// "playduration" is added only in the normal case.
				if (isFromAnaly) {
					player.seekTo(startMills);
				} else {
					totalDuration = player.getDuration();
				}
				player.start();
				// 唤醒workThread工作线程
				synchronized (workThread) {
					try {
						workThread.notify();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// 发送播放状态广播，附带总时长
				Intent intent = new Intent("com.solvito.WNKzhukuai.tiku.action.PLAY_STATE");
				// 1: 开始播放
				intent.putExtra("playState", 1);
				if (!isFromAnaly)
					intent.putExtra("playduration", totalDuration);
				sendBroadcast(intent);
			}
		});

		// 缓存更新的监听
		player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				// The stored percent caps seekTo, and the same value is forwarded as
				// "secondaryProgress".
				currentPrecent = percent;
				Intent intent = new Intent("com.solvito.WNKzhukuai.tiku.action.CURRENT_MUSIC_CHANGED");
				intent.putExtra("secondaryProgress", percent);
				sendBroadcast(intent);
			}
		});

		// 工作线程
		needUpdate = true;
		isLooper = true;
		workThread = new Thread() {
			public void run() {
				while (isLooper) {
					// needUpdate=true，需要更新，否则并不需要更新
					// 正在播放才需要更新
					while (needUpdate && player.isPlaying()) {
						// 发送更新广播
						Intent intent = new Intent("com.solvito.WNKzhukuai.tiku.action.PLAY_UPDATE_PROGRESS");
						intent.putExtra("currentProgress", player.getCurrentPosition());
						sendBroadcast(intent);
						// 每秒更新一次
						try {
							sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// 等待被唤醒
					// 在主动关闭或暂停或切换以后，需要等待生成新的更新任务
					// Service已结束或已在播放时不再等待，否则那次唤醒可能已错过
					synchronized (this) {
						try {
							// Every notify is issued while holding this monitor. Re-checking the
							// condition here means a wake-up sent after the inner loop ended is
							// not lost, and after onDestroy the wait is skipped so the thread
							// exits.
							if (isLooper && !(needUpdate && player.isPlaying()))
								wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};

		// 线程开启，开始进入wait模式
		workThread.start();

		// 注册广播接收者：收到不同的Action后做出不同的动作
		receiver = new InnerReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.PAUSE");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.STOP");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.PLAY");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.SEEKTO");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.PLAY_STOP_SERVICE");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.ACTIVITY_STARTED");
		filter.addAction("com.solvito.WNKzhukuai.tiku.action.ACTIVITY_STOP");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// 退出必须要把工作线程关闭
		super.onDestroy();
		// The flags are cleared before the notify, so the woken thread sees isLooper false, and
		// needUpdate false fails the inner condition before player.isPlaying is evaluated.
		isLooper = false;
		needUpdate = false;
		isPause = false;
		// 唤醒工作线程，使其退出循环
		synchronized (workThread) {
			try {
				workThread.notify();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 在Service结束的时候，注意释放资源
		player.release();

		unregisterReceiver(receiver);

	}

}
