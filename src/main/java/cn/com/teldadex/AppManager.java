/*
 * Keeps one process-wide stack of open activities so the whole app can be closed with one call;
 * BaseActivity pushes each activity in onCreate and removes it in onDestroy.
 */
package cn.com.teldadex;

import android.app.Activity;
import android.content.Context;

import java.util.Stack;

/**
 * 界面管理：记录打开的界面，退出程序时全部关闭
 */
public class AppManager {

	private static AppManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 退出程序：关闭所有界面
	 */
	public void AppExit(Context context) {
		// Pops the newest activity first; when each popped activity later reaches onDestroy,
		// finishActivity finds nothing left to remove.
		while (!activityStack.isEmpty()) {
			activityStack.pop().finish();
		}
	}
}
