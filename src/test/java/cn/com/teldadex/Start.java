/*
 * Starts the app as a user would and prints what its home screen shows instead of asserting
 * anything. It prints the visible toolbar and button texts, the notice, and each gallery magazine
 * with its name, issue, listid and whether its cover has a drawable. print walks the view tree
 * below each parent and prints every non-empty visible text.
 */
package cn.com.teldadex;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.teldadex.pojo.bookbklistInfo;

import com.raldavan.kind52_295.R;


import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's start (mvn -q test -Dtest=Start): the content server runs, Splash_Activity is launched
 * on the Robolectric phone, the home screen it opens is followed and what it shows is printed.
 */
@RunWith(AppTestRunner.class)
public class Start {

    @Test
    public void start() {
        XKTJ_Activity home = IssuePage.start();
        Gallery gallery = (Gallery) home.findViewById(R.id.gallery_flow);
        System.out.println("== " + home.getClass().getSimpleName() + " ==");
        print((View) home.findViewById(R.id.toolbar_tv_kind).getParent(), "toolbar: ");
        print((View) home.findViewById(R.id.enter_home).getParent(), "button: ");
        System.out.println("notice: " + ((TextView) home.findViewById(R.id.tv_notice)).getText());
        System.out.println("gallery: " + gallery.getCount() + " magazines");
        for (int i = 0; i < gallery.getCount(); i++) {
            // Gallery position i is read alongside entry i of the static list
            // SpaceApplication.tjbklistinfos, which holds the magazines the home screen was filled
            // with.
            bookbklistInfo book = SpaceApplication.tjbklistinfos.get(i);
            ImageView cover = (ImageView) gallery.getAdapter().getView(i, null, gallery);
            System.out.println("  " + book.pzInfo.bkmc + " " + book.qishu + " (listid " + book.listid + ")"
                    + (cover.getDrawable() != null ? ", cover shown" : ""));
        }
    }

    private static void print(View view, String label) {
        // A hidden view is skipped together with all of its children.
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView is not a ViewGroup, so a TextView with empty text prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(label + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }
}
