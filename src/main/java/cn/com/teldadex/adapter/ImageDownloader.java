/*
 * Loads images into ImageViews. A memory cache answers repeat URLs at once; otherwise an AsyncTask
 * has PDFDownloader fetch the file to storage and decodes it. Back on the UI thread, the task
 * caches the bitmap and shows it only if the view still wants that URL. The requests map holds the
 * last URL asked for by each view, so a reused list row shows only its latest image.
 */
package cn.com.teldadex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * 图片下载：后台下载并保存到SD卡（与PDFDownloader共用），内存缓存，下载完成后显示在ImageView上
 */
public class ImageDownloader {

	private static final int HARD_CACHE_CAPACITY = 40;
	private static ImageDownloader instance;
	private final PDFDownloader fetcher;	//下载和保存到SD卡的部分
	/**
	 * With default sizing, LruCache counts entries, so at most 40 bitmaps are kept whatever their
	 * size.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(HARD_CACHE_CAPACITY);
	// 每个ImageView最后请求的url，列表复用时只显示最后一次请求的图片
	private final Map<ImageView, String> requests = new WeakHashMap<ImageView, String>();

	public static ImageDownloader getinstace(Context context) {
		if (instance == null) {
			instance = new ImageDownloader(context);
		}
		return instance;
	}

	private ImageDownloader(Context context) {
		// PDFDownloader须在UI线程创建（内含Handler）
		fetcher = PDFDownloader.getinstace(context);
	}

	public void download(String url, ImageView imageView) {
		if (imageView == null || TextUtils.isEmpty(url)) {
			return;
		}
		// Recorded before the cache lookup, so an older task still running for this view sees a
		// different URL and does not overwrite the image.
		requests.put(imageView, url);
		Bitmap bitmap = cache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// The thread pool lets several covers download in parallel instead of one after another on
		// the serial executor.
		new BitmapDownloaderTask(imageView).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
	}

	class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {

		private String url;
		private final ImageView imageView;

		BitmapDownloaderTask(ImageView imageView) {
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			url = params[0];
			final String[] path = new String[1];
			fetcher.download_pdf(PDFDownloader.encodeUrl(url),
					new PDFDownloader.PDFDownloaderListener() {
						public void onDownloadFinished(String bitmappath) {
							path[0] = bitmappath;
						}

						public void onError() {
						}

						public void onProgress(int percent) {
						}
					});
			// path[0] is set only if the listener reported completion before download_pdf
			// returned; otherwise null is returned and the view is left unchanged.
			return path[0] == null ? null : BitmapFactory.decodeFile(path[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (bitmap == null) {
				return;
			}
			// The bitmap is cached even when the view has moved on to another URL, so the next
			// request for this URL is served at once.
			cache.put(url, bitmap);
			if (url.equals(requests.get(imageView))) {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
