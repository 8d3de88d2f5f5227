/*
 * Stand-in for the Gensee SDK's recording downloader (not served by any registry).
 * The recording server is a setting, the Java system property gensee.vod.url: a base URL,
 * and vod id X is fetched from <base>X with java.net.URL, so a local folder (file:) or a
 * loopback HTTP server serves it. One download runs at a time; the list is kept in a file
 * under the app's files dir, so it outlives the service. Callbacks reach the listener on
 * the main thread.
 */
package com.gensee.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownLoader {
	public interface OnDownloadListener {
		void onDLFinish(String downLoadId, String localPath);

		void onDLPosition(String downLoadId, int percent);

		void onDLPrepare(String downLoadId);

		void onDLStart(String downLoadId);

		void onDLStop(String downLoadId);

		void onDLError(String downLoadId, int errorCode);
	}

	private static final String URL_SETTING = "gensee.vod.url";
	private static VodDownLoader loader;

	private final OnDownloadListener listener;
	private final File dir;
	private final File listFile;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final List<VodDownLoadEntity> list;
	private final LinkedList<VodDownLoadEntity> queue = new LinkedList<>();
	private VodDownLoadEntity running;
	private boolean autoNext;
	private volatile boolean released;

	public static synchronized VodDownLoader instance(Context context, OnDownloadListener listener, String dir) {
		if (loader == null) {
			loader = new VodDownLoader(context, listener, dir);
		}
		return loader;
	}

	private VodDownLoader(Context context, OnDownloadListener listener, String dir) {
		this.listener = listener;
		this.dir = dir == null ? new File(context.getFilesDir(), "vod") : new File(dir);
		listFile = new File(context.getFilesDir(), "vod_download_list");
		list = load();
	}

	public synchronized void setAutoDownloadNext(boolean autoNext) {
		this.autoNext = autoNext;
	}

	public synchronized List<VodDownLoadEntity> getDownloadList() {
		return new ArrayList<>(list);
	}

	public synchronized int download(String downLoadId) {
		if (downLoadId == null || downLoadId.isEmpty()) {
			return 5;
		}
		String base = System.getProperty(URL_SETTING);
		if (base == null || base.isEmpty()) {
			return 6;
		}
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return 3;
		}
		VodDownLoadEntity entity = find(downLoadId);
		if (entity == null) {
			String source = base + downLoadId;
			entity = new VodDownLoadEntity(downLoadId, source.substring(source.lastIndexOf('/') + 1));
			list.add(entity);
		} else if (entity == running || queue.contains(entity)) {
			return 1;
		}
		entity.nStatus = VodDownLoadStatus.WAIT.getStatus();
		queue.add(entity);
		save();
		next();
		return 0;
	}

	public synchronized void stop(String downLoadId) {
		if (halt(find(downLoadId))) {
			save();
			nextIfAuto();
		}
	}

	public synchronized void delete(List<String> downLoadIds) {
		for (String id : downLoadIds) {
			VodDownLoadEntity entity = find(id);
			if (entity != null) {
				halt(entity);
				list.remove(entity);
				new File(dir, entity.nickName).delete();
			}
		}
		save();
		nextIfAuto();
	}

	public void release() {
		synchronized (this) {
			released = true;
			running = null;
			queue.clear();
			worker.shutdownNow();
		}
		synchronized (VodDownLoader.class) {
			if (loader == this) {
				loader = null;
			}
		}
	}

	private VodDownLoadEntity find(String downLoadId) {
		for (VodDownLoadEntity entity : list) {
			if (entity.downLoadId.equals(downLoadId)) {
				return entity;
			}
		}
		return null;
	}

	// Stops an entry that runs or waits in this loader; false for any other.
	private boolean halt(VodDownLoadEntity entity) {
		if (entity == null || entity != running && !queue.remove(entity)) {
			return false;
		}
		if (entity == running) {
			running = null;
		}
		entity.nStatus = VodDownLoadStatus.STOP.getStatus();
		post(() -> listener.onDLStop(entity.downLoadId));
		return true;
	}

	// Starts the first waiting entry when nothing runs: at once for a new download, after
	// one ends only with auto download next (nextIfAuto).
	private void next() {
		if (running != null || released || queue.isEmpty()) {
			return;
		}
		VodDownLoadEntity entity = queue.poll();
		running = entity;
		entity.nStatus = VodDownLoadStatus.BEGIN.getStatus();
		save();
		post(() -> listener.onDLPrepare(entity.downLoadId));
		worker.execute(() -> fetch(entity));
	}

	private void fetch(VodDownLoadEntity entity) {
		File file = new File(dir, entity.nickName);
		try {
			URLConnection connection = new URL(System.getProperty(URL_SETTING) + entity.downLoadId).openConnection();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long length = connection.getContentLengthLong();
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					int percent;
					synchronized (this) {
						if (running != entity) {
							return;
						}
						entity.nLength = Math.max(length, done);
						entity.nPercent = percent = (int) (done * 100 / entity.nLength);
						if (entity.nStatus != VodDownLoadStatus.START.getStatus()) {
							entity.nStatus = VodDownLoadStatus.START.getStatus();
							save();
							post(() -> listener.onDLStart(entity.downLoadId));
						}
					}
					post(() -> listener.onDLPosition(entity.downLoadId, percent));
				}
			}
			end(entity, VodDownLoadStatus.FINISH, file.getAbsolutePath());
		} catch (IOException e) {
			Log.w("VodDownLoader", "download failed: " + entity.downLoadId, e);
			end(entity, VodDownLoadStatus.FAILED, null);
		}
	}

	private synchronized void end(VodDownLoadEntity entity, VodDownLoadStatus status, String localPath) {
		if (running != entity) {
			return;
		}
		running = null;
		entity.nStatus = status.getStatus();
		if (localPath != null) {
			entity.nPercent = 100;
			post(() -> listener.onDLFinish(entity.downLoadId, localPath));
		} else {
			post(() -> listener.onDLError(entity.downLoadId, 1));
		}
		save();
		nextIfAuto();
	}

	private void nextIfAuto() {
		if (autoNext) {
			next();
		}
	}

	private void post(Runnable callback) {
		handler.post(() -> {
			if (!released) {
				callback.run();
			}
		});
	}

	@SuppressWarnings("unchecked")
	private List<VodDownLoadEntity> load() {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(listFile))) {
			return (List<VodDownLoadEntity>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			return new ArrayList<>();
		}
	}

	private void save() {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(listFile))) {
			out.writeObject(list);
		} catch (IOException e) {
			Log.w("VodDownLoader", "download list not saved", e);
		}
	}
}
