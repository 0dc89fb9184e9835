/*
 * Shows a more-apps page made of a bottom navigation bar, with its own item highlighted, and a
 * WebView that loads the more_app_url string resource with HttpApi.versionName appended as the v
 * query parameter. Each navigation item starts its activity. Setting, shouye, tuijian and home
 * also finish this screen, while fenlei leaves it on the back stack.
 */
package cn.com.teldadex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.teldadex.http.HttpApi;
import cn.com.teldadex.pojo.bookbklistInfo;
import cn.com.teldadex.utils.Tools;

import com.raldavan.kind52_295.R;

public class MoreApp_Activity extends BaseActivity {

    private View toolBar_bottom_shouye;
    private View toolBar_bottom_fenlei;
    private View toolBar_bottom_tuijian;
    private View toolBar_bottom_home;
    private View toolBar_bottom_setting;
    private View toolBar_bottom_moreapp;

    private WebView moreAppWebPage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_moreapp);

        toolBar_bottom_shouye = findViewById(R.id.daohang_shouye);
        toolBar_bottom_fenlei = findViewById(R.id.daohang_fenlei);
        toolBar_bottom_tuijian = findViewById(R.id.daohang_tuijian);
        toolBar_bottom_home = findViewById(R.id.daohang_home);
        toolBar_bottom_setting = findViewById(R.id.daohang_setting);
        toolBar_bottom_moreapp = findViewById(R.id.daohang_moreapp);

        //高亮当前所在的导航项
        toolBar_bottom_moreapp.setBackgroundResource(R.color.background_grey);

        toolBar_bottom_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreApp_Activity.this, Setting_Activity.class);
                startActivity(intent);
                finish();
            }

        });

        toolBar_bottom_shouye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreApp_Activity.this, XKTJ_Activity.class);
                startActivity(intent);
                finish();
            }
        });

        // On CHANNEL_RALDAVAN_SINGLE, fenlei opens QKJS_Activity for the first entry of
        // SpaceApplication.tjbklistinfos, passing its listid as "listid"; other channels open
        // FenleiPad_Activity. The list must hold at least one entry when the button is clicked, or
        // get(0) throws.
        if (Tools.checkChannel(Tools.PACKAGE_NAME) != Tools.CHANNEL_RALDAVAN_SINGLE) {
            toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(MoreApp_Activity.this, FenleiPad_Activity.class);
                    startActivity(intent);
                }
            });

        } else {
            toolBar_bottom_fenlei.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    bookbklistInfo book_info = SpaceApplication.tjbklistinfos.get(0);
                    Intent intent = new Intent(MoreApp_Activity.this,
                            QKJS_Activity.class);
                    intent.putExtra("listid", book_info.listid);
                    startActivity(intent);
                }


            });
        }

        toolBar_bottom_tuijian.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreApp_Activity.this, TJPM_Activity.class);
                startActivity(intent);
                finish();
            }
        });

        toolBar_bottom_home.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MoreApp_Activity.this, Home_Activity.class);
                startActivity(intent);
                finish();
            }

        });

        moreAppWebPage = (WebView) findViewById(R.id.more_app_web_page);
        String url = getString(R.string.more_app_url);
        WebSettings settings = moreAppWebPage.getSettings();
        // JavaScript is enabled, and pages may open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        // versionName is set in Login_Activity.onCreate and is appended without encoding; e.g.
        // "2.1@pkg" yields url + "?v=2.1@pkg".
        String args = "?v=" + HttpApi.versionName;
        moreAppWebPage.loadUrl(url + args);
    }
}
