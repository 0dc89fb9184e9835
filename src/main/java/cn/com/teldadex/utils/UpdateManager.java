/*
 * Shows a new-version dialog, downloads the package through PDFDownloader behind a horizontal
 * progress dialog, and hands the finished file to the system installer. The context must be an
 * Activity, because it is cast to one to check isFinishing and to run each downloader callback
 * through runOnUiThread. downloadDialog is shared by the three callbacks and is dismissed on
 * either finish or error.
 */
package cn.com.teldadex.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import cn.com.teldadex.adapter.PDFDownloader;
import cn.com.teldadex.pojo.UpdateInfo;

import com.raldavan.kind52_295.R;

/**
 * 软件更新：提示新版本，下载安装包并交给系统安装
 */
public class UpdateManager {

	private final Context mContext;

	private ProgressDialog downloadDialog;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/** 服务器有新版本时提示下载 */
	public void checkUpdateInfo(final UpdateInfo info) {
		// Skips the prompt while the activity is closing, since a dialog cannot be shown on it
		// then.
		if (((Activity) mContext).isFinishing()) {
			return;
		}
		new AlertDialog.Builder(mContext)
				.setTitle(R.string.update_title)
				.setMessage(mContext.getString(R.string.update_find_new_version) + info.newVersion + "\n" + info.info)
				.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						downloadApk(info.url);
					}
				})
				.setNegativeButton(R.string.update_later, null)
				.show();
	}

	private void downloadApk(String url) {
		downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setTitle(R.string.download_title);
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.show();
		PDFDownloader.getinstace(mContext).download(url, new PDFDownloader.PDFDownloaderListener() {
			@Override
			public void onProgress(final int percent) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						downloadDialog.setProgress(percent);
					}
				});
			}

			@Override
			public void onDownloadFinished(final String apkpath) {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
						installApk(new File(apkpath));
					}
				});
			}

			@Override
			public void onError() {
				((Activity) mContext).runOnUiThread(new Runnable() {
					public void run() {
						downloadDialog.dismiss();
					}
				});
			}
		});
	}

	private void installApk(File apkfile) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The package-archive MIME type routes this file URI to the system installer.
		intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
		mContext.startActivity(intent);
	}
}
