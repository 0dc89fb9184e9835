/*
 * Runs issue downloads as a started service. Each add command creates a DownloadTask keyed by url;
 * its own thread fetches every page file into a per-issue directory, broadcasts progress, and on
 * success records the issue in the downloaded-books table and removes itself from the map. Pause
 * and delete stop a task by clearing its worker field, which the thread checks between buffer
 * reads, and resume starts a new thread. run is synchronized on the task, and the cleanup thread
 * in delete locks the same task, so files are removed only after the download thread has left run.
 */
package com.common.download.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.teldadex.db.DownloadBookInfoDAO;
import cn.com.teldadex.db.DownloadBookInfoDTO;
import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.utils.FileUtil;

import com.common.download.utils.StorageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 期刊下载服务，action "com.common.download.services.IDownloadService"。
 * 命令 type：2 开始（向下载列表重新通知所有任务），3 暂停，4 删除，5 继续，6 添加（QKJS_Activity 的下载按钮）。
 * 向下载列表广播（action "com.common.download.activities.DownloadListActivity"）的 type：0 进度，1 完成，6 添加，9 出错。
 * 文件存放在 StorageUtils.FILE_ROOT/<bkdz>/ 下，文件名与服务器上相同。
 */
public class DownloadService extends Service {
	private static final String LIST_ACTION = "com.common.download.activities.DownloadListActivity";
	//正在下载或已暂停的任务，以期刊的 url 为键
	private final Map<String, DownloadTask> tasks = Collections
			.synchronizedMap(new LinkedHashMap<String, DownloadTask>());

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Commands without a url, such as 2, leave task null.
		String url = intent.getStringExtra("url");
		DownloadTask task = url == null ? null : tasks.get(url);
		switch (intent.getIntExtra("type", -1)) {
		// A repeated add for a url already in the map is ignored, even when that task is paused.
		case 6: // 添加
			if (task == null) {
				task = new DownloadTask(intent);
				tasks.put(url, task);
				sendBroadcast(task.announce());
				task.start();
			}
			break;
		case 2: // 下载列表已打开：重新通知所有任务
			// Iterating a synchronizedMap view requires holding its lock, because finishing tasks
			// remove themselves from their own threads.
			synchronized (tasks) {
				for (DownloadTask t : tasks.values()) {
					sendBroadcast(t.announce());
				}
			}
			break;
		case 3: // 暂停
			if (task != null) {
				task.pause();
			}
			break;
		case 5: // 继续
			// Only a paused task restarts, so a resume on a running task never starts a second
			// thread.
			if (task != null && task.paused) {
				task.start();
			}
			break;
		case 4: // 删除任务、文件和已下载记录
			// Removing and pausing clear the worker, so the running thread stops at its next check
			// and neither broadcasts nor saves.
			tasks.remove(url);
			if (task != null) {
				task.pause();
			}
			delete(task, intent.getStringExtra("listid"), intent.getStringExtra("bkdz"));
			break;
		default:
			break;
		}
		// The task map lives only in memory, and the system will not restart the service after
		// killing it.
		return START_NOT_STICKY;
	}

	//等任务的线程退出后再删除
	private void delete(final DownloadTask task, final String listid, final String bkdz) {
		new Thread("DownloadService") {
			@Override
			public void run() {
				// With a task, this waits until run, which holds the task's monitor for the whole
				// download, returns; with none, it locks the thread object itself and proceeds at
				// once.
				synchronized (task != null ? task : this) {
					FileUtil.delete(new File(StorageUtils.FILE_ROOT + bkdz));
				}
				new DownloadBookInfoDAO().deleteBookInfo(DownloadService.this, listid);
			}
		}.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private class DownloadTask implements Runnable {
		private final String url, listid, bkdz, urlPrefix, fmUrl, title;
		private final int pageNum, pdfFileSize;
		private final bookbklistInfo bookInfo;
		/**
		 * Read and written by both the main thread and the worker.
		 */
		volatile boolean paused;
		//负责下载的线程，暂停或删除时置空
		private volatile Thread worker;

		DownloadTask(Intent command) {
			url = command.getStringExtra("url");
			listid = command.getStringExtra("listid");
			bkdz = command.getStringExtra("bkdz");
			urlPrefix = command.getStringExtra("url_prefix");
			fmUrl = command.getStringExtra("fm_url");
			title = command.getStringExtra("title") + command.getStringExtra("qishu");
			pageNum = command.getIntExtra("book_page_num", 0);
			pdfFileSize = command.getIntExtra("pdf_file_size", 0);
			bookInfo = (bookbklistInfo) command.getSerializableExtra("book_info");
		}

		/**
		 * Uses a fresh Thread for each start. Since run is synchronized, a resumed thread waits
		 * while an older one is still inside run, and that older one sees worker changed and
		 * exits.
		 */
		void start() {
			paused = false;
			worker = new Thread(this, "DownloadService");
			worker.start();
		}

		void pause() {
			paused = true;
			worker = null;
		}

		private boolean stopped() {
			// True after pause or delete, and also for an old thread once a resume has replaced
			// it.
			return worker != Thread.currentThread();
		}

		private Intent broadcast(int type) {
			Intent intent = new Intent(LIST_ACTION);
			intent.putExtra("type", type);
			intent.putExtra("url", url);
			intent.putExtra("book_list_id", listid);
			intent.putExtra("book_title", title);
			intent.putExtra("book_fm_url", fmUrl);
			intent.putExtra("book_bkdz", bkdz);
			intent.putExtra("book_bklist_info", bookInfo);
			return intent;
		}

		Intent announce() {
			// The same type-6 message serves both a new task and the re-announcements made by
			// command 2.
			return broadcast(6).putExtra("is_paused", paused);
		}

		//PDF期刊下载各个 pages_<n>.PDF，其余下载各页图片 pic<n>_small.jpg（与阅读器的地址相同）
		private List<String> fileUrls() throws Exception {
			List<String> urls = new ArrayList<String>();
			// Makes a network call for the issue's data type, so it runs on the worker, and a
			// failure lands in run's catch.
			if ("PDF".equalsIgnoreCase(HttpApi.getbkInfoByID_new(listid).dataType)) {
				for (int i = 1; i <= pdfFileSize; i++) {
					// pdf_file_size 3 gives pages_1.PDF to pages_3.PDF under urlPrefix plus bkdz.
					urls.add(urlPrefix + bkdz + "/pages_" + i + ".PDF");
				}
			} else {
				for (int i = 2; i <= pageNum + 1; i++) {
					// Image pages start at 2 and use url as the prefix: a pageNum of 3 gives url
					// plus 2_small.jpg, 3_small.jpg and 4_small.jpg.
					urls.add(url + i + "_small.jpg");
				}
			}
			return urls;
		}

		@Override
		public synchronized void run() {
			if (stopped()) {
				return; //启动前已暂停或删除：不再建目录、写文件
			}
			try {
				List<String> urls = fileUrls();
				File dir = new File(StorageUtils.FILE_ROOT + bkdz);
				dir.mkdirs();
				long begin = System.currentTimeMillis();
				long bytes = 0;
				for (int i = 0; i < urls.size(); i++) {
					String address = urls.get(i);
					File file = new File(dir, address.substring(address.lastIndexOf('/') + 1));
					// Existing files are skipped, so a resumed download continues at the first
					// missing one; only newly fetched bytes count toward the speed.
					if (!file.exists()) {
						long size = fetch(address, file);
						if (size < 0) {
							return;
						}
						bytes += size;
					}
					// At least 1 ms, so a very fast first file does not divide by zero.
					long millis = Math.max(1, System.currentTimeMillis() - begin);
					Intent progress = broadcast(0);
					// Kilobytes per second: 512000 bytes over 2000 ms gives 512000*1000/1024/2000
					// = 250.
					progress.putExtra("process_speed", bytes * 1000 / 1024 / millis + "KB/s");
					// Progress counts files, not bytes: file 3 of 8 gives 300/8 = 37.
					progress.putExtra("process_progress", (i + 1) * 100 / urls.size() + "");
					sendBroadcast(progress);
				}
				// A pause after the last file still prevents saving and the completion broadcast.
				if (stopped()) {
					return;
				}
				saveBookInfo();
				tasks.remove(url);
				sendBroadcast(broadcast(1));
			} catch (Exception e) {
				e.printStackTrace();
				// Errors after a pause or delete stay silent. Otherwise the task marks itself
				// paused but keeps its map entry, so the list can resume it.
				if (!stopped()) {
					pause();
					sendBroadcast(broadcast(9));
				}
			}
		}

		//下载一个文件，返回字节数；暂停或删除时返回 -1
		private long fetch(String address, File file) throws IOException {
			// Data goes to a .part file that is renamed only when complete, so the exists() check
			// in run never takes a cut-off file as done.
			File part = new File(file.getPath() + ".part");
			HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
			long size = 0;
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException(address + ": " + conn.getResponseCode());
				}
				InputStream in = conn.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					for (int len; (len = in.read(buffer)) > 0; size += len) {
						if (stopped()) {
							// Leaves the .part file behind; the finally blocks still close both
							// streams and the connection.
							return -1;
						}
						out.write(buffer, 0, len);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				conn.disconnect();
			}
			// A failed rename reaches run's catch, which pauses the task and broadcasts type 9.
			if (!part.renameTo(file)) {
				throw new IOException("cannot rename " + part);
			}
			return size;
		}

		//下载完成后写入已下载期刊表，字段与收藏相同
		private void saveBookInfo() {
			GregorianCalendar gc = new GregorianCalendar();
			String date = gc.get(Calendar.YEAR) + "-" + gc.get(Calendar.MONTH) + "-"
					+ gc.get(Calendar.DAY_OF_MONTH);
			DownloadBookInfoDTO book_dto = new DownloadBookInfoDTO();
			book_dto.setListid(bookInfo.listid);
			book_dto.setQishu(bookInfo.qishu + "");
			book_dto.setCoverPath(bookInfo.coverPath);
			book_dto.setBkpath(bookInfo.bkpath);
			book_dto.setBkdz(bookInfo.bkdz);
			book_dto.setInsertdate(date);
			book_dto.setUpdatetime(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
			book_dto.setIfFree(bookInfo.IfFree + "");
			book_dto.setBkmc(bookInfo.pzInfo.bkmc);
			book_dto.setBkdh(bookInfo.pzInfo.bkdh);
			book_dto.setBkpzid(bookInfo.pzInfo.bkpzid);
			book_dto.setSortid(bookInfo.pzInfo.sortid);
			book_dto.setSortmc(bookInfo.pzInfo.sortmc);
			book_dto.setHints(bookInfo.pzInfo.hits + "");
			book_dto.setDj(bookInfo.pzInfo.dj + "");
			book_dto.setRank(bookInfo.pzInfo.rank + "");
			book_dto.setLogoUrl(bookInfo.pzInfo.logoUrl);
			book_dto.setFreeType(bookInfo.FreeType);
			book_dto.setCanDL(bookInfo.canDL + "");
			DownloadBookInfoDAO download_book_dao = new DownloadBookInfoDAO();
			// Deleting before inserting keeps one row per listid when an issue is downloaded
			// again.
			download_book_dao.deleteBookInfo(DownloadService.this, listid);
			download_book_dao.insertBookInfo(DownloadService.this, book_dto);
		}
	}
}
