/*
 * Runs the download list screen. onCreate wires the top and bottom toolbar buttons to other
 * activities and loads a logo that depends on the channel. Only when external storage is present
 * and writable does it build the list adapter, start the traffic and download services and
 * register MyReceiver. The list is first filled from the database through download_book_handler
 * message 0, which turns each stored DTO into a bookbklistInfo with a nested bookbkpzInfo. After
 * that, broadcasts on this activity's own action string drive the list: type 0 updates one row's
 * progress, type 1 clears and reloads the list and restarts the download service, and type 6
 * appends a row.
 */
package com.common.download.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.com.teldadex.BaseActivity;
import cn.com.teldadex.FenleiPad_Activity;
import cn.com.teldadex.Home_Activity;
import cn.com.teldadex.QKJS_Activity;
import cn.com.teldadex.Setting_Activity;
import cn.com.teldadex.SpaceApplication;
import cn.com.teldadex.StringConstants;
import cn.com.teldadex.TJPM_Activity;
import cn.com.teldadex.XKTJ_Activity;
import cn.com.teldadex.db.DownloadBookInfoDAO;
import cn.com.teldadex.db.DownloadBookInfoDTO;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.pojo.bookbkpzInfo;
import cn.com.teldadex.utils.Tools;

import com.common.download.services.TrafficCounterService;
import com.common.download.utils.StorageUtils;
import com.common.download.widgets.DownloadListAdapter;
import com.common.download.widgets.ViewHolder;
import com.google.analytics.tracking.android.EasyTracker;
import com.raldavan.kind52_295.R;

import java.io.IOException;
import java.util.ArrayList;

public class DownloadListActivity extends BaseActivity {
	//定义底部导航条的按钮
	private View toolBar_bottom_shouye;
	private View toolBar_bottom_fenlei;
	private View toolBar_bottom_tuijian;
	private View toolBar_bottom_home;
	private View toolBar_bottom_setting;
	//定义top toolbar的图标
	private ImageView toolBar_top_back;
	private ImageView toolBar_top_setting;
	//顶栏的 logo ImageView
	private ImageView iv_org_logo;
	//顶栏的背景 imageview,为了分公司版本
	private ImageView toolbar_bg;
	//为了绑定到广播
	private MyReceiver mReceiver;
	
    @Override
    protected void onStart() {
    	super.onStart();
        // Analytics tracking is started here and stopped in onStop, so each visible period of the
        // screen is reported as one session.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list_activity);
        
        toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
    	toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
    	toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
    	toolBar_bottom_home = findViewById(R.id.daohang_home);
    	toolBar_bottom_setting = findViewById(R.id.daohang_setting);
    	//设置当前按钮的背景颜色为醒目的颜色
    	toolBar_bottom_home.setBackgroundResource(R.color.background_grey);
    	//如果应用程序在上架的时候是独立的版本,则把推荐按钮显示出来
    	if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {
    		toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
    	}
    	toolBar_bottom_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownloadListActivity.this,
						Setting_Activity.class);
				startActivity(intent);
			}
		});
    	toolBar_bottom_shouye.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownloadListActivity.this,
						XKTJ_Activity.class);
				startActivity(intent);
			}
		});
    	
    	// In the CHANNEL_RALDAVAN_SINGLE channel the category button skips the category screen and
    	// opens QKJS_Activity directly for the first recommended list.
    	if(Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
    		toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DownloadListActivity.this, FenleiPad_Activity.class);
					startActivity(intent);
				}
			});
    	} else {
    		toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// SpaceApplication.tjbklistinfos must hold at least one entry when this is
					// clicked, otherwise get(0) throws IndexOutOfBoundsException.
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos.get(0);
					Intent intent = new Intent(DownloadListActivity.this,QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					startActivity(intent);
				}
			});
    	}
    	
    	toolBar_bottom_tuijian.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownloadListActivity.this,TJPM_Activity.class);
				startActivity(intent);
			}
		});
    	
    	toolBar_bottom_home.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DownloadListActivity.this,
						Home_Activity.class);
				startActivity(intent);
			}
		});
    	
      	toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
    	// Back starts Home_Activity and does not call finish() on this activity.
    	toolBar_top_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_back = new Intent(DownloadListActivity.this,Home_Activity.class);
				startActivity(intent_back);
			}
		});
    	toolBar_top_setting = (ImageView) findViewById(R.id.toolbar_iv_setting);
    	toolBar_top_setting.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_setting = new Intent(DownloadListActivity.this,Setting_Activity.class);
				startActivity(intent_setting);
			}
		});
    	
    	  	//首先判断 logo 是否加载
    	iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
    	// org_logo_url stays null if the channel matches none of the three branches, and the
    	// isEmpty check below then skips the logo download. Each branch calls Tools.checkChannel
    	// again rather than reusing one result.
    	String org_logo_url = null;
    	if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) { //独立版本
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_top_logo);
			toolbar_bg = null;
    	} else if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) { //分公司渠道
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo);
			// toolbar_bg is only looked up in this channel; the other branches leave it null.
			toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url  = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo_bg);
			// This background check only tests for null, so an empty preference string is still
			// passed to the downloader, unlike the logo, which is guarded with TextUtils.isEmpty.
			if(org_logo_bg_url != null) {
				SpaceApplication.imagedownloader.download(org_logo_bg_url, toolbar_bg);
			}
		} else if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) { //杂志铺渠道
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
    	}
    	if (!TextUtils.isEmpty(org_logo_url)) {
			SpaceApplication.imagedownloader.download(org_logo_url,
					iv_org_logo);
		}
        //首先判断SD卡是否存在
		if (!StorageUtils.isSDCardPresent()) {
			// Both early returns leave downloadList, downloadListAdapter and mReceiver null and
			// start no services; onDestroy relies on the mReceiver null check for this case.
			Toast.makeText(this, "未发现SD卡", Toast.LENGTH_LONG).show();
			return;
		} 
		//如果SD卡存在，判断能否写
		else if (!StorageUtils.isSdCardWrittenable()) {
			Toast.makeText(this, "SD卡不能读写", Toast.LENGTH_LONG).show();
			return;
		}
		else {
			try {
				// A failure to create the storage directory is only logged, and setup carries on.
				StorageUtils.mkdir();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			downloadList = (ListView)findViewById(R.id.download_list);
			downloadListAdapter = new DownloadListAdapter(this);
			downloadList.setAdapter(downloadListAdapter);
			//需要先从数据库读取到需要下载的内容
			download_book_handler.sendEmptyMessage(0);
			//启动监听流量的任务
			Intent trafficIntent = new Intent(this,TrafficCounterService.class);
			// The download service is reached by an implicit action with "type" 2, the same intent
			// that handler message 1 sends again after a download completes.
			startService(trafficIntent);
			//启动监听文件下载的任务
			Intent intent = new Intent("com.common.download.services.IDownloadService");
			intent.putExtra("type", 2);
			startService(intent);
			mReceiver = new MyReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.common.download.activities.DownloadListActivity");
			// The receiver is registered only on this path, which is why onDestroy unregisters it
			// only when it is non-null.
			this.registerReceiver(mReceiver, filter);
		}  
    }
    
    /**
     * Both are null when onCreate returned early because storage was missing or read-only.
     */
    private ListView downloadList;
    private DownloadListAdapter downloadListAdapter;
	/**
	 * The handler is built in a field initializer while the activity is constructed on the main
	 * thread, so it is bound to the main looper and both cases run on the UI thread after onCreate
	 * has returned. Case 0 is the first load. Case 1 clears the adapter before reloading so rows
	 * are not added twice, then asks the download service to continue.
	 */
	private Handler download_book_handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0://读取数据库
				read_cache_download_book();
				break;
			case 1: //清空后重新读取数据库
				downloadListAdapter.clearAllData();
				read_cache_download_book();
				startService(new Intent("com.common.download.services.IDownloadService").putExtra("type", 2));
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Reads every stored download record and appends one adapter row per record, passing true as
	 * the last addItem argument (broadcast-added rows pass false). A null result leaves the
	 * adapter untouched. For a non-null result, notifyDataSetChanged runs once after the loop
	 * rather than once per row.
	 */
	private void read_cache_download_book() {
		//从数据库读取
		DownloadBookInfoDAO download_book_dao = new DownloadBookInfoDAO();
		ArrayList<DownloadBookInfoDTO> book_list = download_book_dao.getAllBookList(this);
		if(book_list != null) {
			for (DownloadBookInfoDTO dto : book_list) {
				String list_id = dto.getListid();
				String fm_url = dto.getCoverPath();
				String bk_path = dto.getBkpath();
				// The row title is the name and issue number joined with no separator; for
				// example, "Name" and "12" give "Name12".
				String file_name = dto.getBkmc() + dto.getQishu();
				String book_bkdz = dto.getBkdz();
				bookbklistInfo book_local = new bookbklistInfo();
				book_local.setBkdz(dto.getBkdz());
				book_local.setCoverPath(dto.getCoverPath());
				book_local.setListid(dto.getListid());
				book_local.setFreeType(dto.getFreeType());
				String qishu_str = dto.getQishu();
				// The issue number is set only when it is all digits: "12" becomes 12, while "12a"
				// or "" is skipped and the bookbklistInfo keeps its default. A null qishu would
				// throw here.
				if(qishu_str.matches("^[0-9]+$")) {
					book_local.setQishu(Integer.valueOf(qishu_str));
				}
				book_local.setBkpath(dto.getBkpath());
				book_local.setUpdatedate(dto.getUpdatetime());
				String ifFree_str = dto.getIfFree();
				boolean ifFree = false;
				// Only the exact string "true" counts as free. null, "True" and "1" all give
				// false, and the same rule applies to canDL below.
				if(ifFree_str != null && ifFree_str.equals("true")) {
					ifFree = true;
				} 
				book_local.setIfFree(ifFree);
				String can_download_str = dto.getCanDL();
				boolean can_download = false;
				if(can_download_str != null && can_download_str.equals("true")) {
					can_download = true;
				}
				book_local.setCanDL(can_download);
				bookbkpzInfo pzInfo = new bookbkpzInfo();
				pzInfo.setBkmc(dto.getBkmc());
				pzInfo.setBkdh(dto.getBkdh());
				pzInfo.setBkpzid(dto.getBkpzid());
				pzInfo.setSortid(dto.getSortid());
				pzInfo.setSortmc(dto.getSortmc());
				pzInfo.setDj(dto.getDj());
				String rank_str = dto.getRank();
				// Integer.parseInt throws NumberFormatException for a null or non-numeric rank,
				// which would stop the whole loop.
				pzInfo.setRank(Integer.parseInt(rank_str));
				pzInfo.setLogoUrl(dto.getLogoUrl());
				book_local.pzInfo = pzInfo;
				downloadListAdapter.addItem(list_id, bk_path, false, file_name, fm_url, book_bkdz, book_local, true);
			}
			downloadListAdapter.notifyDataSetChanged();
		}
	}

	
	@Override
	protected void onDestroy() {
		// unregisterReceiver must only be called for a receiver that was registered, so the null
		// check covers the early-return path in onCreate.
		if (mReceiver != null) {
			this.unregisterReceiver(mReceiver);
		}
		super.onDestroy();
	}



	/**
	 * The class is non-static, so it can reach this activity's adapter, list and handler. Because
	 * it is registered at runtime, it only receives broadcasts while the activity is alive.
	 */
	public class MyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleIntent(intent);
		}

		private void handleIntent(Intent intent) {
			if(intent != null && intent.getAction().equals("com.common.download.activities.DownloadListActivity")) {
				// A missing "type" extra gives -1, which falls to default and is ignored.
				int type = intent.getIntExtra("type", -1);
				String url = "";
				switch (type) {
				case 0: // 更新下载进度
					url = intent.getStringExtra("url");
					// Progress goes to the adapter keyed by url. The visible row is found by its
					// view tag, which must equal the url, and is refreshed directly instead of
					// redrawing the whole list.
					downloadListAdapter.setProgress(url, intent.getStringExtra("process_progress"));
					View taskListItem = downloadList.findViewWithTag(url);
					ViewHolder viewHolder = new ViewHolder(taskListItem);
					bookbklistInfo book_info1 = (bookbklistInfo)intent.getSerializableExtra("book_bklist_info");
					viewHolder.setData(intent.getStringExtra("book_list_id"), url,
							intent.getStringExtra("process_speed"),
									intent.getStringExtra("process_progress"), 
									intent.getStringExtra("book_title"), 
									intent.getStringExtra("book_fm_url"), 
									intent.getStringExtra("book_bkdz"), 
									book_info1);
					break;
				case 1: // 下载完成
					url = intent.getStringExtra("url");
					// An empty url is ignored. The reload is posted to the handler as message 1
					// instead of being done inline here.
					if(!TextUtils.isEmpty(url)) {
						download_book_handler.sendEmptyMessage(1);
					}
					break;
				case 6: // add
					url = intent.getStringExtra("url");
					boolean isPaused = intent.getBooleanExtra("is_paused", false);
					String file_name = intent.getStringExtra("book_title");
					String fm_url = intent.getStringExtra("book_fm_url");
					String book_list_id = intent.getStringExtra("book_list_id");
					String book_bkdz = intent.getStringExtra("book_bkdz");
					bookbklistInfo book_info = (bookbklistInfo)intent.getSerializableExtra("book_bklist_info");
					if(!TextUtils.isEmpty(url)) {
						// A broadcast without a url adds nothing. Rows added here pass false as
						// the last argument, unlike rows read from the database.
						downloadListAdapter.addItem(book_list_id, url, isPaused, file_name, fm_url, book_bkdz, book_info, false);
					}
					break;
				case 9:
					break;
				default:
					break;
				}
			}
		}

		// 展示alert窗口
		private void showAlert(String title, String msg) {
			// Builds a plain dialog whose single OK button only dismisses it, attached to the
			// outer activity.
			new AlertDialog.Builder(DownloadListActivity.this)
					.setTitle(title).setMessage(msg)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					}).create().show();
		}
	}

}
