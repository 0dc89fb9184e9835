/*
 * Shows the yearly and monthly subscription prices and starts payment for the plan the user taps.
 * onCreate disables the button of the plan named by the BuyInfo extra. It then fetches prices on a
 * worker thread and hands the result to priceHandler on the UI thread, which stores it in payInfo
 * and fills in the price labels. A click goes ahead only for a logged-in, valid user once prices
 * have loaded; yearPrice and monthPrice pick the price fields that apply, based on the channel
 * check.
 */
package cn.com.teldadex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.PayInfoAll;
import cn.com.teldadex.utils.Tools;

import com.raldavan.kind52_295.R;

import mobilepay.MobilePay;

/**
 * 购买阅读服务：按年、按月订阅
 */
public class Buy_Activity extends BaseActivity implements View.OnClickListener {
	private TextView tv_price_by_year, tv_price_by_month;
	private Button btn_buy_by_year, btn_buy_by_month;
	private PayInfoAll payInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		findViewById(R.id.toolbar_iv_back).setOnClickListener(this);
		tv_price_by_year = (TextView) findViewById(R.id.buy_year_price);
		tv_price_by_month = (TextView) findViewById(R.id.buy_month_price);
		btn_buy_by_year = (Button) findViewById(R.id.btn_buy_by_year);
		btn_buy_by_month = (Button) findViewById(R.id.btn_buy_by_month);
		btn_buy_by_year.setOnClickListener(this);
		btn_buy_by_month.setOnClickListener(this);
		// 当前已订阅的服务
		String buyInfo = getIntent().getStringExtra("BuyInfo");
		if ("byYear_Time".equals(buyInfo)) {
			btn_buy_by_year.setText(R.string.buyed);
			btn_buy_by_year.setEnabled(false);
		} else if ("byMonth_Time".equals(buyInfo)) {
			btn_buy_by_month.setText(R.string.buyed);
			btn_buy_by_month.setEnabled(false);
		}
		// The network call runs off the UI thread; any failure goes to doError, which shows its
		// message on the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					priceHandler.obtainMessage(0, HttpApi.getPayInfoByAll()).sendToTarget();
				} catch (Exception e) {
					doError(e);
				}
			}
		}).start();
	}

	/**
	 * Created with the activity on the main thread, so the no-argument Handler is bound to the
	 * main looper and handleMessage may touch views. A null result leaves the labels as they were.
	 */
	private Handler priceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			payInfo = (PayInfoAll) msg.obj;
			if (payInfo != null) {
				// Prices arrive in fen as strings: "1200" parses to 1200, and dividing by 100.0F
				// gives 12.0, which is followed by the yuan text.
				tv_price_by_year.setText(Integer.parseInt(yearPrice()) / 100.0F + getString(R.string.yuan));
				tv_price_by_month.setText(Integer.parseInt(monthPrice()) / 100.0F + getString(R.string.yuan));
			}
		}
	};

	private String yearPrice() {
		// Channel 1 uses the byAll_ fields and any other channel uses the by..._Time fields;
		// monthPrice makes the same choice.
		return Tools.checkChannel(Tools.PACKAGE_NAME) == 1 ? payInfo.byAll_Yearly : payInfo.byYear_Time;
	}

	private String monthPrice() {
		return Tools.checkChannel(Tools.PACKAGE_NAME) == 1 ? payInfo.byAll_Monthly : payInfo.byMonth_Time;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.toolbar_iv_back) {
			finish();
		} else if (SpaceApplication.cache_user == null || !SpaceApplication.cache_user.IsValid) {
			showLoginDialog();
		} else if (payInfo != null) {
			// Any click other than back that is not the year button counts as the monthly
			// purchase. Until payInfo arrives, a click by a logged-in user does nothing.
			boolean byYear = v.getId() == R.id.btn_buy_by_year;
			boolean paid = byYear
					? MobilePay.pay(getString(R.string.buy_pay_notify_subject_by_year),
							getString(R.string.buy_pay_notify_body_year), yearPrice())
					: MobilePay.pay(getString(R.string.buy_pay_notify_subject_by_month),
							getString(R.string.buy_pay_notify_body_by_month), monthPrice());
			Toast.makeText(this, paid ? "支付成功" : "支付未完成", Toast.LENGTH_SHORT).show();
		}
	}

	private void showLoginDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.buy_login_title)
				.setMessage(R.string.buy_login_msg)
				.setPositiveButton(R.string.buy_login_go_login, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startActivity(new Intent(Buy_Activity.this, Login_Activity.class));
					}
				}).show();
	}
}
