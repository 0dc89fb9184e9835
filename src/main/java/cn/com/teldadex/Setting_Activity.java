/*
 * Drives the settings screen. onCreate wires a bottom toolbar that opens the other main screens
 * and loads a logo chosen by the distribution channel. It shows the cached user's code and the app
 * version, and binds four image views as a single-choice network selector stored through
 * SpaceApplication. The user can also clear local caches, check for a newer version and open an
 * About dialog. The version check runs on a worker thread and posts one of three codes to
 * update_handler, which hides the shared progress bar and reacts on the main thread.
 */
package cn.com.teldadex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.UpdateInfo;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.utils.FileUtil;
import cn.com.teldadex.utils.Tools;
import cn.com.teldadex.utils.UpdateManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;

import org.json.JSONObject;

/**
 * @Description 设置界面
 */
public class Setting_Activity extends BaseActivity {

	/**
	 * These are the message codes passed between the update-check thread and update_handler.
	 */
	private final static int CHECK_UPDATE = 1008;// 检测新版本
	private final static int CHECK_UPDATE_NOUPDATE = 1009;// 检测无新版本
	private final static int CHECK_UPDATE_ERROR = 1010;// 检测错误

	private View toolBar_bottom_shouye;// 工具栏 - 主页
	private View toolBar_bottom_fenlei;// 工具栏 - 分类
	private View toolBar_bottom_tuijian;// 工具栏 - 推荐
	private View toolBar_bottom_home;// 工具栏 - 我的空间
	private View toolBar_bottom_setting;// 工具栏 - 设置

	private ImageView toolBar_top_back;// 工具栏，返回
	private ImageView iv_org_logo;// 机构logo
	private TextView tv_setting_version_value;//版本
	
	private TextView tv_setting_id_value;//ID
	
	// 网络选择
	private ImageView setting_network_iv_auto;
	private ImageView setting_network_iv_yidong;
	private ImageView setting_network_iv_liantong;
	private ImageView setting_network_iv_dianxin;

	private TextView tv_setting_check_update_tag;// 检测版本更新
	private TextView tv_setting_clear_cache_tag;// 清空缓存
	private TextView tv_setting_set_share_account_tag;// 设置分享帐号
	private TextView tv_setting_about_us_tag;// 关于我们
	/**
	 * Set by the About click handler right after construction; the dialog's page-load callback
	 * shows whatever dialog this field then holds.
	 */
	Dialog aboutDialog;    
    
	
    /**
     * Builds the About dialog without showing it. The page loads into a WebView, and the chrome
     * client below shows aboutDialog and hides progressBar once progress reaches 100. WebView
     * progress callbacks arrive on the main thread after the click handler has returned, and by
     * then aboutDialog refers to this instance.
     */
    public class AboutUSDialog extends AlertDialog
    {
        public AboutUSDialog(Context context)
        {
            super(context);
            View view = getLayoutInflater().inflate(R.layout.about_us, null);
            
            WebView aboutPage = (WebView)view.findViewById(R.id.dialog_about_us);
            
            aboutPage.setWebChromeClient(new WebChromeClient());
            String url = getString(R.string.about_us_url);
			// The app version is appended as a query parameter, so a base URL ending in /about
			// with version 1.2 becomes /about?v=1.2.
			url = url + "?v=" + HttpApi.versionName;
            aboutPage.loadUrl(url);
            
            setView(view);
        }

        // 页面加载完成后才显示对话框
        public class WebChromeClient extends android.webkit.WebChromeClient 
        {  
            public void onProgressChanged(WebView view, int newProgress) {  
               if (newProgress == 100) {
       			progressBar.setVisibility(View.GONE);
       			aboutDialog.show();
       			}
               super.onProgressChanged(view, newProgress);  
           }  
        } 
        
    }
    
	private ProgressBar progressBar;

	private ImageView toolbar_bg;// 机构背景

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this); 
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this); 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		progressBar = (ProgressBar) findViewById(R.id.progress_setting);
		toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
		toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
		toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
		toolBar_bottom_home = findViewById(R.id.daohang_home);
		toolBar_bottom_setting = findViewById(R.id.daohang_setting);
		
		// The extra more-apps button is wired only on one of the channels checkChannel can return;
		// on the others its view gets no listener.
		if(Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE)
		{
			View toolBar_bottom_moreApp = findViewById(R.id.daohang_moreapp);
			toolBar_bottom_moreApp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Setting_Activity.this,MoreApp_Activity.class);
					Setting_Activity.this.startActivity(intent);
				}
			});
		}
		
		// This screen is the current tab, so its button is highlighted and its click does nothing.
		toolBar_bottom_setting.setBackgroundResource(R.color.background_grey);
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {// 免费版
			toolBar_bottom_tuijian.setVisibility(View.VISIBLE);
		}
		toolBar_bottom_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 设置工具栏点击事件-------------------------------------------------------------------------------
		// 主页
		toolBar_bottom_shouye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 推荐精品界面
				Intent intent = new Intent(Setting_Activity.this,
						XKTJ_Activity.class);
				Setting_Activity.this.startActivity(intent);
			}
		});
		// 分类
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
			toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Setting_Activity.this,
							FenleiPad_Activity.class);
					Setting_Activity.this.startActivity(intent);
				}
			});
		} else {
			toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bookbklistInfo book_info = SpaceApplication.tjbklistinfos
							.get(0);
					Intent intent = new Intent(Setting_Activity.this,
							QKJS_Activity.class);
					intent.putExtra("listid", book_info.listid);
					Setting_Activity.this.startActivity(intent);
				}
			});
		}
		// 推荐
		toolBar_bottom_tuijian.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting_Activity.this,
						TJPM_Activity.class);
				Setting_Activity.this.startActivity(intent);
			}
		});
		// 我的空间
		toolBar_bottom_home.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting_Activity.this,
				         Home_Activity.class);
				Setting_Activity.this.startActivity(intent);
			}
		});

		// 返回
		toolBar_top_back = (ImageView) findViewById(R.id.toolbar_iv_back);
		toolBar_top_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// 机构logo 并且分别设置主题背景
		iv_org_logo = (ImageView) findViewById(R.id.iv_org_logo);
		// Each channel reads a different logo preference. Only one channel also downloads a
		// background into toolbar_bg, and only when that preference is non-null. If no branch
		// matches, org_logo_url stays null and the emptiness check below skips the logo download.
		String org_logo_url = null;
		if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN) {// 免费
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_top_logo);
			toolbar_bg = null;
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {// 定制
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo);
			toolbar_bg = (ImageView) findViewById(R.id.toolbar_bg);
			String org_logo_bg_url = SpaceApplication
					.getPrefValue(StringConstants.logo_org_logo_bg);
			if (org_logo_bg_url != null)
				SpaceApplication.imagedownloader.download(org_logo_bg_url,
						toolbar_bg);
		} else if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_RALDAVAN_SINGLE) {
			org_logo_url = SpaceApplication
					.getPrefValue(StringConstants.logo_mag_logo);
			toolbar_bg = null;
		}

		if (!TextUtils.isEmpty(org_logo_url))
			SpaceApplication.imagedownloader.download(org_logo_url, iv_org_logo);

        tv_setting_version_value = (TextView)findViewById(R.id.setting_version_value);
        tv_setting_id_value = (TextView) findViewById(R.id.setting_id_value);
        User user = SpaceApplication.cache_user;
        // Without a cached user, both the ID and the version fields keep their layout defaults,
        // even when versionName is known.
        if (user != null) {
        	String mcode = user.Mcode;
        	tv_setting_id_value.setText(mcode + "");
        	if(HttpApi.versionName != null)
        		tv_setting_version_value.setText(HttpApi.versionName + "");
        }

		// 检测网络--------------------------------------------------------------------------------------------
		setting_network_iv_auto = (ImageView) findViewById(R.id.setting_network_iv_auto);
		// The four views act as one radio group: each click checks itself, unchecks the other
		// three and stores its number from 1 to 4 as the net type. These listeners reference views
		// assigned further down, which works because clicks only arrive after onCreate has
		// finished.
		setting_network_iv_auto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setting_network_iv_auto.setBackgroundResource(R.drawable.checkbox);
				setting_network_iv_yidong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_liantong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_dianxin.setBackgroundResource(R.drawable.checkbox_no);
				((SpaceApplication) getApplication()).setNetType(1);
			}
		});

		setting_network_iv_yidong = (ImageView) findViewById(R.id.setting_network_iv_yidong);
		setting_network_iv_yidong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setting_network_iv_auto.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_yidong.setBackgroundResource(R.drawable.checkbox);
				setting_network_iv_liantong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_dianxin.setBackgroundResource(R.drawable.checkbox_no);
				((SpaceApplication) getApplication()).setNetType(2);
			}
		});

		setting_network_iv_liantong = (ImageView) findViewById(R.id.setting_network_iv_liantong);
		setting_network_iv_liantong.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setting_network_iv_auto.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_yidong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_liantong.setBackgroundResource(R.drawable.checkbox);
				setting_network_iv_dianxin.setBackgroundResource(R.drawable.checkbox_no);
				((SpaceApplication) getApplication()).setNetType(3);
			}
		});

		setting_network_iv_dianxin = (ImageView) findViewById(R.id.setting_network_iv_dianxin);
		setting_network_iv_dianxin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setting_network_iv_auto.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_yidong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_liantong.setBackgroundResource(R.drawable.checkbox_no);
				setting_network_iv_dianxin.setBackgroundResource(R.drawable.checkbox);
				((SpaceApplication) getApplication()).setNetType(4);
			}
		});

		// 显示已选的网络（1 自动，2 移动，3 联通，4 电信）
		ImageView[] network = { setting_network_iv_auto, setting_network_iv_yidong, setting_network_iv_liantong, setting_network_iv_dianxin };
		// Restores the stored choice by checking index i when it equals nettype minus one. For
		// example, nettype 3 checks index 2, the third view; a value outside 1 to 4 leaves all
		// four unchecked.
		for (int i = 0; i < network.length; i++)
			network[i].setBackgroundResource(i == SpaceApplication.nettype - 1 ? R.drawable.checkbox : R.drawable.checkbox_no);

		// 检测版本更新------------------------------------------------------------------------------------------------
		tv_setting_check_update_tag = (TextView) findViewById(R.id.setting_check_update_tag);
		tv_setting_check_update_tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkUpdate();
			}
		});

		// 清空缓存--------------------------------------------------------------------------------------------------
		tv_setting_clear_cache_tag = (TextView) findViewById(R.id.setting_clear_cache_tag);
		tv_setting_clear_cache_tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the app's databases directory, then the FileUtil.BASEPATH tree, then both
				// image loader caches. Each missing directory shows its own done toast, so when
				// neither exists the toast appears twice. When BASEPATH exists, the long done
				// toast appears only if its delete returned true; the databases delete result
				// affects no message.
				progressBar.setVisibility(View.VISIBLE);
				String path = "/data/data/" + getPackageName() + "/databases";
				File file = new File(path);
				if (file.exists()) {
					FileUtil.delete(file);

				} else {
					Toast.makeText(Setting_Activity.this,
							getString(R.string.setting_clear_cache_done),
							Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
				}
				boolean isDelete_pic = false;
				String basePath = FileUtil.BASEPATH;
				File baseFile  = new File(basePath);
				if (baseFile.exists()) {
					isDelete_pic = FileUtil.delete(baseFile);
				} else {
					Toast.makeText(Setting_Activity.this,
							getString(R.string.setting_clear_cache_done),
							Toast.LENGTH_SHORT).show();
					progressBar.setVisibility(View.GONE);
				}
				ImageLoader.getInstance().clearDiscCache();
				ImageLoader.getInstance().clearMemoryCache();
				// The bar is hidden here on every path, whatever the delete results were.
				progressBar.setVisibility(View.GONE);
				
				if (isDelete_pic) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(Setting_Activity.this,
							getString(R.string.setting_clear_cache_done),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		// 设置分享帐号--------------------------------------------------------------------------------------------
		tv_setting_set_share_account_tag = (TextView) findViewById(R.id.setting_set_share_account_tag);
		tv_setting_set_share_account_tag.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// 关于我们--------------------------------------------------------------------------------------------
		//定制版没有该选项
		if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
			tv_setting_about_us_tag = (TextView) findViewById(R.id.setting_about_us_tag);
			tv_setting_about_us_tag.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					progressBar.setVisibility(View.VISIBLE);
								
					// Each click builds a new dialog, which appears only later, once its page has
					// finished loading.
					aboutDialog = new AboutUSDialog(Setting_Activity.this);
					
				}
			});
		}
	}
	
    /**
     * Shows the progress bar and runs the request off the main thread. Each path through the
     * thread posts one code to update_handler, which hides the bar again.
     */
    private void checkUpdate() 
    {
        
        progressBar.setVisibility(View.VISIBLE);
        new Thread(new Runnable() {

            @Override
            public void run() {
            	try 
                {
            	
            		String updateJson = HttpApi.checkForUpdate();
                              
                    // An empty response string means no update is available; any other text is
                    // parsed as JSON.
                    if(!"".equals(updateJson))
                    {
                    	JSONObject jsonObj = new JSONObject(updateJson);
                    	Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        UpdateInfo uinfo = gson.fromJson(updateJson, UpdateInfo.class);
                        // With the underscore naming policy, Gson maps a field such as newVersion
                        // to the key new_version, so camelCase keys in the response would not
                        // bind. These three fields are therefore copied directly from the
                        // JSONObject. A missing key throws, which ends in CHECK_UPDATE_ERROR.
                        uinfo.newVersion =  jsonObj.get("newVersion").toString();
                        uinfo.url = jsonObj.get("url").toString();
                        uinfo.info = jsonObj.get("info").toString();
                        Message msg = new Message();
                        msg.what = CHECK_UPDATE;
                        msg.obj = uinfo;
                        update_handler.sendMessage(msg);
                    }
                    else
                    {
                        Message msg = new Message();
                        msg.what = CHECK_UPDATE_NOUPDATE;
                        update_handler.sendMessage(msg);               	
                    }

                } 
                catch (Exception e) 
                {
    				// Any failure, including malformed JSON or a missing key, is reported as
    				// CHECK_UPDATE_ERROR.
    				e.printStackTrace();
                    Message msg = new Message();
                    msg.what = CHECK_UPDATE_ERROR;
                    update_handler.sendMessage(msg);                }
            }
        }).start();
    }	
	
	// Handler(检测新版本)---------------------------------
	private Handler update_handler = new Handler() {
		// Created as a field initializer on the main thread, so this runs there and may touch
		// progressBar. It hides the bar first for every code, including codes it does not
		// otherwise handle.
		public void handleMessage(Message pmsg) {
			progressBar.setVisibility(View.GONE);
			if (pmsg.what == CHECK_UPDATE) {// 版本更新

				UpdateInfo updateinfo = (UpdateInfo) pmsg.obj;
				UpdateManager update = new UpdateManager(Setting_Activity.this);
				// The parsed version, URL and info are handed to UpdateManager, which is built on
				// this activity as its context.
				update.checkUpdateInfo(updateinfo);
				
			} else if (pmsg.what == CHECK_UPDATE_NOUPDATE) {// 无更新
				Toast.makeText(Setting_Activity.this,
						"已经是最新版本",
						Toast.LENGTH_SHORT).show();
				
			} else if (pmsg.what == CHECK_UPDATE_ERROR) {// 检测错误
				Toast.makeText(Setting_Activity.this,
						"没有检测最新版本",
						Toast.LENGTH_SHORT).show();
				
			}
		}

	};
}
