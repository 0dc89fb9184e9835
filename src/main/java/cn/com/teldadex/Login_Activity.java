/*
 * Runs the login screen: on creation it builds the version tag and machine code that HttpApi
 * sends, restores the saved user name and password, wires the buttons and starts a background
 * update check. Network work runs on new threads, which report back only through loginHandler
 * messages, so views are touched on the main thread: 0 and 100 mean success, 2 carries update
 * info, 99 means failure, and other codes such as 98 show the bad-credentials toast. After a login
 * reply the user is cached in SpaceApplication.cache_user, and syncUserHandler then pushes the
 * push-service user id to the server on yet another thread. Channel checks on Tools.PACKAGE_NAME
 * decide back-button behaviour, screen-size capture and whether registering is offered.
 */
package cn.com.teldadex;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.PictureAddress;
import cn.com.teldadex.pojo.UpdateInfo;
import cn.com.teldadex.pojo.User;
import cn.com.teldadex.push.Utils;
import cn.com.teldadex.utils.Tools;
import cn.com.teldadex.utils.UpdateManager;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.raldavan.kind52_295.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.UUID;

import org.json.JSONObject;

public class Login_Activity extends BaseActivity {
    private EditText et_username;
    private EditText et_password;
    private Button btn_login;
    private Button btn_exit;
    private ProgressBar login_progressbar;
    private Handler loginHandler;

    private Button btn_register;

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
    public void onBackPressed() {
        // For every channel except CHANNEL_BOOKAN, back behaves normally; for that channel it
        // exits the whole app through AppManager and stops image loading, so this screen acts as
        // the app's root.
        if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_BOOKAN) {
            super.onBackPressed();
        } else {
            AppManager.getAppManager().AppExit(this);
            ImageLoader loader = ImageLoader.getInstance();
            if (loader != null)
                ImageLoader.getInstance().stop();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_new);

        // 版本标识：versionName@包名，平板设备使用平板包名
        PackageManager pm = getPackageManager();
        try {
            // Builds HttpApi.versionName as versionName@packageName, adding a pad marker on
            // screens of at least PAD_MINIMUM_INCH; e.g. versionName 2.1 on a large screen in
            // CHANNEL_RALDAVAN gives "2.1@<package>.pad". For a channel matching none of the three
            // branches packageName stays null, and the tag ends in "@null".
            PackageInfo pinfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_CONFIGURATIONS);
            String packageName = null;
            if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN) {
                if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
                    packageName = pinfo.packageName;
                } else {
                    packageName = pinfo.packageName + ".pad";
                }
            } else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_BOOKAN) {
                if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
                    packageName = pinfo.packageName;
                } else {
                    packageName = pinfo.packageName + ".pad";
                }
            } else if (Tools.checkChannel(pinfo.packageName) == Tools.CHANNEL_RALDAVAN_SINGLE) {
                if (Tools.getScreenInch(this) < Tools.PAD_MINIMUM_INCH) {
                    packageName = pinfo.packageName;
                } else {
                    // 在 "kind" 段之前插入 "pad."
                    int index = pinfo.packageName.indexOf("kind");
                    // Example: "a.b.kind1" has "kind" at index 4, giving "a.b." + "pad." + "kind1"
                    // = "a.b.pad.kind1".
                    packageName = pinfo.packageName.substring(0, index) + "pad." + pinfo.packageName.substring(index, pinfo.packageName.length());
                }
            }
            HttpApi.versionName = pinfo.versionName + "@" + packageName;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }


        // Mcode 由设备ID（无则用WiFi MAC地址，再无则用空串）生成的UUID
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String tmDevice;

        tmDevice = tm.getDeviceId();
        if (tmDevice == null) {
            WifiManager wifi = (WifiManager) this.getSystemService(WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            tmDevice = info.getMacAddress(); //获取WiFi MAC地址
        }
        if (tmDevice == null) {
            tmDevice = "";
        }
        // The UUID's high bits are the identifier's String hashCode and its low bits are the
        // hashCode of its md5 result, both ints widened to long, so a given identifier always maps
        // to the same Mcode.
        UUID deviceUuid = new UUID(tmDevice.hashCode(), HttpApi.md5(tmDevice).hashCode());

        String uniqueId = deviceUuid.toString();
        HttpApi.Mcode = uniqueId;

        // The handler is created here on the main thread, so handleMessage runs there. It hides
        // the spinner for every message, including the update message, before acting on msg.what.
        loginHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                login_progressbar.setVisibility(View.GONE);
                if (msg.what == 0) {
                    Toast.makeText(Login_Activity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getApplicationContext(), XKTJ_Activity.class);
                    startActivity(intent);
                    // Finishing removes the login screen from the back stack, so pressing back in
                    // XKTJ_Activity does not return here.
                    finish();
                } else if (msg.what == 1) {

                } else if (msg.what == 2) {
                    // msg.obj is the UpdateInfo that checkUpdate parsed on the background thread.
                    UpdateInfo info = (UpdateInfo) msg.obj;
                    UpdateManager manager = new UpdateManager(Login_Activity.this);
                    // 检查软件更新
                    manager.checkUpdateInfo(info);
                } else if (msg.what == 100) {
                    // Code 100 is sent when Tools.IS_READACTIVITY_TO_LOGIN was set, so the
                    // activity only finishes and returns to the one below it instead of opening
                    // XKTJ_Activity.
                    Toast.makeText(Login_Activity.this, "登录成功", Toast.LENGTH_SHORT).show();
                    finish();
                } else if (msg.what == 99) {
                    Toast.makeText(Login_Activity.this, "登录失败,请稍后重试", Toast.LENGTH_SHORT).show();
                } else {
                    // Reached by code 98 (a user was returned but IsValid was false) and by any
                    // other code not matched above.
                    Toast.makeText(Login_Activity.this, "用户名或密码错误,请确认", Toast.LENGTH_SHORT).show();
                }


            }

        };
        login_progressbar = (ProgressBar) findViewById(R.id.progress_main);

        et_username = (EditText) findViewById(R.id.et_username);
        et_password = (EditText) findViewById(R.id.et_pwd);
        btn_login = (Button) findViewById(R.id.btn_login);
        btn_exit = (Button) findViewById(R.id.btn_cancel);
        // Tools.PACKAGE_NAME is filled only while it is empty, and is also saved under
        // "PackageName" in the bkconfig prefs; this must run before the checkChannel calls below
        // and in onBackPressed, which read it.
        if (TextUtils.isEmpty(Tools.PACKAGE_NAME)) {
            Tools.PACKAGE_NAME = Tools.getPackageName(this);
            SharedPreferences pref = this.getSharedPreferences("bkconfig", MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("PackageName", Tools.PACKAGE_NAME);
            editor.commit();
        }
        if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
            DisplayMetrics dm = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getMetrics(dm);
            int width = dm.widthPixels; //获取屏幕分辨率宽度
            int height = dm.heightPixels;
            // Screen size is stored in Tools statics only for CHANNEL_BOOKAN; other channels leave
            // those fields untouched.
            Tools.SCREEN_WIDTH = width;
            Tools.SCREEN_HEIGHT = height;
        }

        if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {//该渠道包没有注册选项入口，隐藏注册按钮
            btn_register = (Button) findViewById(R.id.btn_register);
            btn_register.setVisibility(View.GONE);
        } else {
            btn_register = (Button) findViewById(R.id.btn_register);
        }


        // Restores the values that login() saved on the last attempt, whether or not that attempt
        // succeeded.
        String name = getSharedPreferences("settings", MODE_PRIVATE).getString("userName", "");
        et_username.setText(name);
        String password = getSharedPreferences("settings", MODE_PRIVATE).getString("password", "");
        et_password.setText(password);
        // Only CHANNEL_BOOKAN gets an exit action here; on other channels this code sets no click
        // listener for btn_exit.
        if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
            btn_exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onBackPressed();
                }

            });
        }
        btn_register.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Login_Activity.this, Register_Activity.class);
                startActivity(intent);


            }
        });

        btn_login.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                //上传事件
                Tracker tracker = EasyTracker.getTracker();
                if (tracker != null) {
                    tracker.sendEvent("ui_action", "button_press", "登录", 1L);
                }
                login();
            }

        });
        // checkUpdate catches its own exceptions, so this catch only sees errors that escape it,
        // and reports them as code 99 with the login-failure toast.
        new Thread() {


            @Override
            public void run() {
                try {
                    checkUpdate();
                } catch (Exception e) {
                    loginHandler.sendMessage(loginHandler.obtainMessage(99, "获取更新失败！" + e.toString() + e.getStackTrace()));
                }
            }

        }.start();

    }

    /**
     * An empty response means no update, and nothing is sent. Otherwise Gson fills UpdateInfo
     * using snake-case field names, then newVersion, url and info are overwritten from the raw
     * JSON by string concatenation, so a JSON null becomes the text "null". A missing key throws
     * JSONException, which the catch logs, and no message is sent.
     */
    private void checkUpdate() {
        try {

            String updateJson = HttpApi.checkForUpdate();
            if (!"".equals(updateJson)) {
                JSONObject jsonObj = new JSONObject(updateJson);

                Gson g = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                UpdateInfo uinfo = g.fromJson(updateJson, UpdateInfo.class);
                uinfo.newVersion = "" + jsonObj.get("newVersion");
                uinfo.url = "" + jsonObj.get("url");
                uinfo.info = "" + jsonObj.get("info");
                loginHandler.sendMessage(loginHandler.obtainMessage(2, uinfo));
            }
            Log.e("LoginActivity", "chechUpdate-->ss" + updateJson);
        } catch (Exception e) {
            Log.d("main|checkUPD", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Name and password are saved before the request, so the next launch prefills them even if
     * this attempt fails. The worker thread reads the text fields again, not the values saved
     * here.
     */
    private void login() {
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("userName", et_username.getText().toString()).commit();
        getSharedPreferences("settings", MODE_PRIVATE).edit()
                .putString("password", et_password.getText().toString()).commit();
        login_progressbar.setVisibility(View.VISIBLE);
        new Thread() {
            @Override
            public void run() {

                try {
                    User user = HttpApi.getValidateByAll(HttpApi.Mcode, et_username.getText().toString(), et_password.getText().toString());
                    if (user != null) {
                        // For a valid user on CHANNEL_BOOKAN, the user id is first compared with
                        // the last one. If setSystemNotice or setLogoURL throws, the catch sends
                        // 99 and code 0 is never sent.
                        if (user.IsValid) {


                            if (Tools.checkChannel(Tools.PACKAGE_NAME) == Tools.CHANNEL_BOOKAN) {
                                isOrgIdChanged(user.Uid);
                            }


                            if (Tools.IS_READACTIVITY_TO_LOGIN) {
                                // The flag is cleared before code 100 is sent, so a later login
                                // from this screen takes the normal path.
                                Tools.IS_READACTIVITY_TO_LOGIN = false;
                                loginHandler.sendMessage(loginHandler.obtainMessage(100));
                            } else {
                                setSystemNotice();
                                setLogoURL();
                                loginHandler.sendMessage(loginHandler.obtainMessage(0));
                            }
                        } else {
                            loginHandler.sendMessage(loginHandler.obtainMessage(98, "验证失败-0" + user.IsValid));
                        }

                        // This runs after the validity branch for valid and invalid users alike.
                        // An exception earlier in the try skips it.
                        SpaceApplication.cache_user = user;
                        syncUserHandler.sendEmptyMessage(0);

                    } else {
                        loginHandler.sendMessage(loginHandler.obtainMessage(99, "验证失败-1"));

                    }

                } catch (Exception e) {
                    System.out.println("exception:" + e);
                    loginHandler.sendMessage(loginHandler.obtainMessage(99, "验证失败-2" + e.toString() + e.getStackTrace()));
                }

            }
        }.start();
    }


    /**
     * 当前的登录用户是否和上次的登录用户一致，并记录是否变更的标记
     *
     * @param user_id 本次登录的用户ID
     */
    private boolean isOrgIdChanged(String user_id) {
        // Example: stored "u1" and login "u2" store "u2" and write "TRUE"; a second login as "u2"
        // then writes "FALSE". A missing stored id also counts as changed. The flag is saved as
        // the string "TRUE" or "FALSE", not as a boolean.
        String id = SpaceApplication.getPrefValue(StringConstants.BOOKAN_ORG_UID);
        boolean changed = true;
        if (id != null) {
            if (id.equals(user_id)) {
                changed = false;
            } else {
                changed = true;
                SpaceApplication.setPrefValue(StringConstants.BOOKAN_ORG_UID, user_id);
            }
        } else {
            changed = true;
            SpaceApplication.setPrefValue(StringConstants.BOOKAN_ORG_UID, user_id);
        }


        if (changed == true) {
            SpaceApplication.setPrefValue(StringConstants.BOOKAN_ORG_UID_CHANGED, "TRUE");
        } else {
            SpaceApplication.setPrefValue(StringConstants.BOOKAN_ORG_UID_CHANGED, "FALSE");
        }


        return changed;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_login, menu);
        return true;
    }

    /**
     * Called on the login worker thread; any exception from the request goes to login()'s catch as
     * code 99.
     */
    private void setSystemNotice() throws Exception {
        String notice = HttpApi.getNotice();
        SpaceApplication.setPrefValue(StringConstants.today_system_notice_message, notice);
    }

    /**
     * Copies the five logo fields into prefs. A request error, or a null result dereferenced here,
     * propagates to login()'s catch and becomes code 99.
     */
    private void setLogoURL() throws Exception {
        PictureAddress logo_url = HttpApi.getImg_new();
        SpaceApplication.setPrefValue(StringConstants.logo_top_logo, logo_url.topLogo);
        SpaceApplication.setPrefValue(StringConstants.logo_org_logo, logo_url.orgLogo);
        SpaceApplication.setPrefValue(StringConstants.logo_org_logo_bg, logo_url.orgLogo_bg);
        SpaceApplication.setPrefValue(StringConstants.logo_loading_img, logo_url.LoadingImg);
        SpaceApplication.setPrefValue(StringConstants.logo_mag_logo, logo_url.magLogo);
    }

    /**
     * This is a field initializer, so the handler is bound to the main thread. The login thread
     * posts 0 here so the push user id is read with the activity context on the main thread; the
     * network sync then moves to a new thread.
     */
    private Handler syncUserHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                String baiduUserId = Utils.getBaiduUserId(Login_Activity.this);
                syncBaiduUserId(baiduUserId);
            }
        }
    };


    /**
     * Failures are only logged, and the login result shown to the user is not affected.
     */
    private void syncBaiduUserId(final String baiduUserId) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    HttpApi.syncBaiduUser(baiduUserId, "login");
                    Log.e("magook推送", "同步百度用户-login");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }).start();


    }


}
