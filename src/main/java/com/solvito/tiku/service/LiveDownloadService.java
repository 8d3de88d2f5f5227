/*
 * Runs as a started, unbound service that owns the Gensee VodDownLoader and keeps each recording's
 * download status in the local database. In onCreate it builds the downloader with this service as
 * its listener, resumes unfinished tasks, and registers a receiver for add, delete, begin, stop
 * and list-refresh commands. Every downloader callback reads the LiveVod row for that download id,
 * overwrites its status (and path on finish), and writes it back. Each command and callback ends
 * in notifyData, which broadcasts a snapshot of the downloader's whole list. onDestroy unregisters
 * the receiver before releasing the downloader, so no command reaches a released instance.
 */
package com.solvito.tiku.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.solvito.tiku.db.DatabaseUtil;
import com.solvito.tiku.json.LiveVod;
import com.solvito.tiku.live.vod.VodDownEntity;
import com.gensee.download.VodDownLoadEntity;
import com.gensee.download.VodDownLoadStatus;
import com.gensee.download.VodDownLoader;
import com.gensee.rtlib.ChatResource;
import com.gensee.utils.GenseeLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The service is also the downloader's listener, because `this` is passed to
 * VodDownLoader.instance and so receives every onDL* callback.
 */
public class LiveDownloadService extends Service implements VodDownLoader.OnDownloadListener{
	private String currentVodId;
	private static final String TAG = "DownloadService";
	private VodDownLoader mVodDownLoader;
	private DatabaseUtil baseUtil;
	/**
	 * Static, so it is shared by every instance in the process and keeps counting across service
	 * restarts; each broadcast gets the next value.
	 */
	private static int index=0;
	private static final int DURTIME = 2000;
	@Override
	public void onCreate() {
		super.onCreate();
		baseUtil = new DatabaseUtil(this);
		ChatResource.initChatResource(this);
		mVodDownLoader = VodDownLoader.instance(this, this, null);
		mVodDownLoader.setAutoDownloadNext(true);//设置自动下一个能下多个视频
		
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		
		// 恢复未完成的下载任务
		for(int i = 0 ; i < downloadList.size(); i ++){
			// A task in any of these four states never completed, so it is queued again by id;
			// tasks in FINISH, STOP, FAILED or other states are left alone.
			if( downloadList.get(i).getnStatus() == VodDownLoadStatus.START.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.BEGIN.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.WAIT.getStatus() ||
					downloadList.get(i).getnStatus() == VodDownLoadStatus.DENY.getStatus() 
					){
				mVodDownLoader.download( downloadList.get(i).getDownLoadId());
			}
		}
		
		
		// The receiver is registered only after mVodDownLoader exists, so a command broadcast
		// never finds the downloader null.
		receiver = new LiveReceiver();
		filter = new IntentFilter();
		filter.addAction("com.solvito.WNKzhukuai.tiku.live.vod.add");
		filter.addAction("com.solvito.WNKzhukuai.tiku.live.vod.delete");
		filter.addAction("com.solvito.WNKzhukuai.tiku.live.vod.begin");
		filter.addAction("com.solvito.WNKzhukuai.tiku.live.vod.stop");
		filter.addAction("com.solvito.WNKzhukuai.tiku.live.vod.notifylist.service");
		
		//下载广播
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 the flag limits delivery to broadcasts from this app; older versions use
			// the two-argument form.
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}


	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means no client can bind, so the service is driven only by startService
		// and the broadcasts above.
		return null;
	}
	@Override
	public void onDLFinish(String downLoadId, String localPath) {
		// The status is stored as the decimal string of the VodDownLoadStatus code, and the path
		// comes from the downloader.
		LiveVod vodBean =baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FINISH.getStatus(); 
		vodBean.localPath = localPath;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(5);
		Log.v("LiveLoad", "vodBean.status -- "+vodBean.status+", localPath= "+localPath );
	}

	@Override
	public void onDLPosition(String downLoadId, int percent) {
		// The database is not touched here; the new percent reaches listeners through getnPercent
		// in the list snapshot.
		notifyData(6);
	}

	@Override
	public void onDLPrepare(String downLoadId) {
		GenseeLog.i(TAG, "onDLPrepare downLoadId = " + downLoadId);
		currentVodId = downLoadId;
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + 100;
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(7);
	}

	@Override
	public void onDLStart(String downLoadId) {
		GenseeLog.i(TAG, "onDLStart downLoadId = " + downLoadId);
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.START.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(8);
	}

	@Override
	public void onDLStop(String downLoadId) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		// A row whose stored status is the empty string keeps it, and no broadcast is sent for
		// that stop.
		if(!"".equals(vodBean.status)){
			vodBean.status = "" + VodDownLoadStatus.STOP.getStatus();
			baseUtil.UpdateVodId(vodBean, downLoadId);
			notifyData(9);
		}
	}

	@Override
	public void onDLError(String downLoadId, int errorCode) {
		LiveVod vodBean = baseUtil.queryByVodId(downLoadId);
		vodBean.status = "" + VodDownLoadStatus.FAILED.getStatus();
		baseUtil.UpdateVodId(vodBean, downLoadId);
		notifyData(10);
	}
	@Override
	public void onDestroy() {
		//下载广播
		unregisterReceiver(receiver);
		mVodDownLoader.release();
		mVodDownLoader = null;
		super.onDestroy();
	}
	
	/**
	 * Handles the add command, synchronized on the service. It turns the return code into a toast:
	 * 1 means the item is already queued, 3 to 6 are card, target, argument and address errors,
	 * and any other code shows nothing.
	 */
	private void download(String vodId){
		mVodDownLoader.setAutoDownloadNext(true);//设置自动下一个能下多个视频
		synchronized (this) {
			int ret = mVodDownLoader.download(vodId);
			// 根据下载器返回码提示
			switch (ret) {
			case 1:
				Toast.makeText(this, "录制件已在下载队列中", DURTIME).show();
				break;
			case 3:
				Toast.makeText(this, "SD卡异常", DURTIME).show();
				break;
			case 4:
				Toast.makeText(this, "目标不存在", DURTIME).show();
				break;
			case 5:
				Toast.makeText(this, "传入参数为空", DURTIME).show();
				break;
			case 6:
				Toast.makeText(this, "下载地址为空", DURTIME).show();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Every call broadcasts the full list, and tag only adds logging when it is 5 (finish). For
	 * example, with two tasks in the downloader, two VodDownEntity copies are sent with index n,
	 * and the next call sends n+1.
	 */
	private void notifyData(int tag){
		List<VodDownLoadEntity> downloadList = mVodDownLoader.getDownloadList();
		
		List<VodDownEntity> downlist=new ArrayList<VodDownEntity>();
		
		//下载完成时打印下载列表
		if(tag == 5){
			Log.v("LiveLoad", "downloadList : "+downloadList.size());
			for (int i = 0; i < downloadList.size(); i++) {
				Log.v("LiveLoadDownload", "downloadList : "+downloadList.get(i).getNickName());
			}
		}
		
		for(int i = 0; i< downloadList.size(); i++){
			VodDownEntity entity = new VodDownEntity();
			entity.getnStatus = downloadList.get(i).getnStatus();
			entity.getVodSubject = downloadList.get(i).getVodSubject();
			entity.getnPercent = downloadList.get(i).getnPercent();
			 
			entity.getDownloadId = downloadList.get(i).getDownLoadId();
			entity.getnLength = downloadList.get(i).getnLength();
			downlist.add(entity);
		}

		
		Intent intent = new Intent("com.solvito.WNKzhukuai.tiku.live.vod.notifyWTKlist");
		// The ArrayList is passed as a Serializable extra, so receivers read it back under
		// "vodentity".
		intent.putExtra("vodentity", (Serializable)downlist);//传递VodDownEntity列表
		intent.putExtra("index", index++);//传递一个用于判断需要更新的数据的标记
		sendBroadcast(intent);
	}
	
	private LiveReceiver receiver;
	private IntentFilter filter;

	/**
	 * Routes command broadcasts by action. "add" goes through download() and its toasts. "delete"
	 * takes the id list in "vodlist". "begin" and "stop" take a single "vodId".
	 */
	protected class LiveReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v("LiveLoad", "action: "+action);
			if("com.solvito.WNKzhukuai.tiku.live.vod.add".equals(action)){
				String vodId = intent.getStringExtra("vodId");
				download(vodId);
			}else if("com.solvito.WNKzhukuai.tiku.live.vod.delete".equals(action)){
				mVodDownLoader.delete(intent.getStringArrayListExtra("vodlist"));
				notifyData(1);
			}else if("com.solvito.WNKzhukuai.tiku.live.vod.begin".equals(action)) {
				// Unlike "add", the downloader's return code is ignored here, so no toast is
				// shown.
				mVodDownLoader.download(intent.getStringExtra("vodId"));
				notifyData(2);
			}else if("com.solvito.WNKzhukuai.tiku.live.vod.stop".equals(action)) {
				mVodDownLoader.stop(intent.getStringExtra("vodId"));
				notifyData(3);
			}else if("com.solvito.WNKzhukuai.tiku.live.vod.notifylist.service".equals(action)) {
				notifyData(4);
			}
		}
	}
}
