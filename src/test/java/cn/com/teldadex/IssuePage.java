package cn.com.teldadex;

import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavan.kind52_295.R;

import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/** The way to an issue's page (QKJS_Activity) that jobs take: from the start, through the home screen. */
final class IssuePage {

    /**
     * Only static helpers; never instantiated.
     */
    private IssuePage() {
    }

    /** Starts the app: the home screen with its carousel filled. */
    static XKTJ_Activity start() {
        AppHost.open(Splash_Activity.class);
        // The splash screen leads to the home screen.
        return home(AppHost.<XKTJ_Activity>follow());
    }

    static XKTJ_Activity home(XKTJ_Activity home) {
        final Gallery gallery = (Gallery) home.findViewById(R.id.gallery_flow);
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // A filled carousel means the day's issues have arrived.
                return gallery.getCount() > 0;
            }
        });
        return home;
    }

    /** Taps the issue in the home screen's carousel and waits for its page. */
    static QKJS_Activity open(XKTJ_Activity home, String listid) {
        return loaded(tap(home, listid));
    }

    /** Taps the issue in the home screen's carousel: its page, as it opens. */
    static QKJS_Activity tap(XKTJ_Activity home, String listid) {
        int position = 0;
        // A listid not in the carousel runs past the end of the list, and get throws
        // IndexOutOfBoundsException.
        while (!SpaceApplication.tjbklistinfos.get(position).listid.equals(listid)) {
            position++;
        }
        ((Gallery) home.findViewById(R.id.gallery_flow)).performItemClick(null, position, position);
        return AppHost.follow();
    }

    /** Waits for the page's issue and what the user may do with it (its reading and download rights). */
    static QKJS_Activity loaded(final QKJS_Activity page) {
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                return ReflectionHelpers.getField(page, "current_reading_book_info") != null
                        && (Integer) ReflectionHelpers.getField(page, "can_download") >= 0;
            }
        });
        return page;
    }

    /** Taps a past issue, by its number, in the page's rows of back issues, and waits for it. */
    static void pickPastIssue(QKJS_Activity page, final String qishu) {
        final ListView years = (ListView) page.findViewById(R.id.lv_qkjs_list);
        AppHost.waitUntil(new BooleanSupplier() {
            public boolean getAsBoolean() {
                // Only rows and cells already laid out are searched, so the wait retries until the
                // wanted number is on screen.
                for (int y = 0; y < years.getChildCount(); y++) {
                    AdapterView<?> row = (AdapterView<?>) years.getChildAt(y).findViewById(R.id.gallery1);
                    for (int i = 0; i < row.getChildCount(); i++) {
                        TextView number = (TextView) row.getChildAt(i).findViewById(R.id.tv_qishu);
                        if (number.getText().toString().equals(qishu)) {
                            // performItemClick's result is returned, so a click that reaches no
                            // listener keeps the wait going.
                            return row.performItemClick(row.getChildAt(i), i, i);
                        }
                    }
                }
                return false;
            }
        });
        loaded(page);
    }
}
