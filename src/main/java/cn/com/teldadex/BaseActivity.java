/*
 * Base for the app's activities: it registers each instance with AppManager for as long as it
 * lives and gives background work one shared error path.
 */
package cn.com.teldadex;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

/**
 * 各界面的基类：登记到AppManager，处理后台任务的错误
 */
public class BaseActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppManager.getAppManager().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		AppManager.getAppManager().finishActivity(this);
		super.onDestroy();
	}

	/**
	 * 后台任务出错时提示（可在非UI线程调用）
	 */
	protected void doError(final Exception e) {
		Log.e(getClass().getSimpleName(), "error", e);
		// doError is called from worker threads, and a Toast has to be shown on the UI thread, so
		// the Toast is posted there.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, "连接网络失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
}
