/*
 * Helpers for stopping and checking AsyncTasks; both accept null. cancelTask passes true, so a
 * running task's thread is interrupted as well as flagged as cancelled.
 */
package cn.com.teldadex.utils;

import android.os.AsyncTask;

/**
 * 异步任务的清理
 */
public final class CleanUtil {

	/** 取消尚未结束的任务 */
	public static void cancelTask(AsyncTask<?, ?, ?> task) {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
		}
	}

	/** 任务为空、已结束或已取消时返回true */
	public static boolean isAsynctaskFinished(AsyncTask<?, ?, ?> task) {
		return task == null || task.isCancelled() || task.getStatus() == AsyncTask.Status.FINISHED;
	}
}
