/*
 * Custom LinearLayout that inflates a four-item navigation bar and opens an activity when an item
 * is tapped. Each constructor stores the context, inflates R.layout.toolbar_daohang into this
 * view, and then registers this view as the click listener for the four item ids. onClick maps the
 * tapped id to the activity to start.
 */
package cn.com.teldadex.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.com.teldadex.FenleiPad_Activity;
import cn.com.teldadex.XKTJ_Activity;

import com.raldavan.kind52_295.R;

public class NavigationToolBar extends LinearLayout implements View.OnClickListener {

    private RelativeLayout shouye;
    private RelativeLayout fenlei;
    private RelativeLayout tuijian;
    private RelativeLayout home;
    /**
     * Kept from the constructor so onClick can build intents and start activities with it.
     */
    private Context context;

    /**
     * Only delegates to LinearLayout, so layout behaviour is unchanged.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        super.onLayout(changed, l, t, r, b);

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        // daohang_home, daohang_shouye and daohang_tuijian all open XKTJ_Activity, and only
        // daohang_fenlei opens FenleiPad_Activity. Any other id reaches default and does nothing.
        switch (id) {

            case R.id.daohang_home:

                Intent intent_home = new Intent(context, XKTJ_Activity.class);
                context.startActivity(intent_home);

                break;
            case R.id.daohang_shouye:

                Intent intent_xktj = new Intent(context, XKTJ_Activity.class);
                context.startActivity(intent_xktj);

                break;
            case R.id.daohang_fenlei:
                Intent intent_fenlei = new Intent(context, FenleiPad_Activity.class);
                context.startActivity(intent_fenlei);
                break;

            case R.id.daohang_tuijian:
                Intent intent_tuijian = new Intent(context, XKTJ_Activity.class);
                context.startActivity(intent_tuijian);
                break;

            default:
                break;
        }

    }

    public NavigationToolBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        // Inflation must come before registerItems, because findViewById only finds the item views
        // once the layout has been added as children of this view.
        inflate(context, R.layout.toolbar_daohang, this);
        registerItems();

    }

    public NavigationToolBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        inflate(context, R.layout.toolbar_daohang, this);
        registerItems();

    }

    public NavigationToolBar(Context context) {
        super(context);
        this.context = context;
        inflate(context, R.layout.toolbar_daohang, this);
        registerItems();
    }

    // 把 onClick 处理的各项设为本类监听
    private void registerItems() {
        // Each id must exist in the inflated layout, or findViewById returns null and
        // setOnClickListener throws.
        for (int id : new int[] { R.id.daohang_home, R.id.daohang_shouye, R.id.daohang_fenlei, R.id.daohang_tuijian }) {
            findViewById(id).setOnClickListener(this);
        }
    }

}
