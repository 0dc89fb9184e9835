/*
 * Checks that every resource the app's Java sources name resolves to the same name at the id
 * R.java gives it, and that every named layout inflates. namedInCode scans src/main/java as text
 * for R.type.name, id resolves each name by reflection on R's nested classes, and inflate builds
 * each layout against a detached FrameLayout. The other tests check the view types the code casts
 * to, including the landscape page layout with two images.
 */
package cn.com.teldadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.raldavan.kind52_295.R;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every resource the code names is packaged at R.java's id, and the screens inflate. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    /**
     * The runner is configured with a plain android.app.Application, so the app's own Application
     * startup never runs for these checks.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /** R.type.name as the app's sources write it (R.java left out). */
    private static Set<String> namedInCode() throws Exception {
        // The \b requires a word boundary before R, so identifiers such as XR.id.x are not
        // matched.
        Pattern ref = Pattern.compile("\\bR\\.(\\w+)\\.(\\w+)");
        Set<String> names = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
            // Path.endsWith compares whole name elements, so it skips only files named exactly
            // R.java and not, for example, FooR.java.
            for (Path p : files.filter(f -> f.toString().endsWith(".java")
                    && !f.endsWith("R.java")).collect(Collectors.toList())) {
                Matcher m = ref.matcher(new String(Files.readAllBytes(p), "UTF-8"));
                while (m.find()) {
                    // Names are stored as "type/name", the same form as the part of
                    // getResourceName that follows the package and colon.
                    names.add(m.group(1) + "/" + m.group(2));
                }
            }
        }
        return names;
    }

    private static int id(String typeSlashName) throws Exception {
        String[] tn = typeSlashName.split("/");
        // A name with no field in R's nested class throws, which fails the test at that name.
        return Class.forName(R.class.getName() + "$" + tn[0]).getField(tn[1]).getInt(null);
    }

    @Test
    public void everyResourceTheCodeNamesIsAtItsId() throws Exception {
        Resources res = ctx.getResources();
        Set<String> names = namedInCode();
        // Requiring more than 250 names keeps a scan that finds little or nothing from passing.
        assertTrue(names.size() > 250);
        for (String name : names) {
            assertEquals(name, "com.raldavan.kind52_295:" + name, res.getResourceName(id(name)));
        }
        for (String name : names) {
            if (name.startsWith("layout/")) {
                assertNotNull(name, inflate(id(name)));
            }
        }
        for (int formatted : new int[] {R.string.read_control_not_login, R.string.read_control_not_buy}) {
            String msg = res.getString(formatted);
            // Each message must take exactly one argument: formatting it with "3" must show the 3,
            // and its first '%' must also be its last.
            assertTrue(msg, String.format(msg, "3").contains("3") && msg.indexOf('%') == msg.lastIndexOf('%'));
        }
        // The second textsize entry is 20, the default reading size.
        assertEquals(20f, Float.parseFloat(res.getStringArray(R.array.textsize)[1]), 0f);
        // In the default configuration there is one page image; the landscape test expects true.
        assertEquals(false, res.getBoolean(R.bool.has_two_image));
    }

    /** The nesting the code casts to. */
    @Test
    public void viewsSitWhereTheCodeCastsThem() {
        View text = inflate(R.layout.activity_read_book_with_text);
        assertTrue(text.findViewById(R.id.iv_bookimage).getLayoutParams() instanceof LinearLayout.LayoutParams);
        View row = inflate(R.layout.list_qkflml_list);
        assertNotNull(row.findViewById(R.id.pageNum));
        assertNotNull(row.findViewById(R.id.page_num));
        View fenlei = inflate(R.layout.activity_fenlei_pad);
        assertTrue(fenlei.findViewById(R.id.sortgridview) instanceof GridView);
        assertTrue(fenlei.findViewById(R.id.sortlistview) instanceof ListView);
        assertTrue(inflate(R.layout.abook_textread).findViewById(R.id.ll_cancel_textread) instanceof RelativeLayout);
        assertTrue(inflate(R.layout.activity_tjpm).findViewById(R.id.toolbar_top_kind_count_layout) instanceof LinearLayout);
        assertNotNull(inflate(R.layout.page).findViewById(R.id.imageView));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeShowsTwoPages() {
        View page = inflate(R.layout.page);
        // The landscape page layout has no single imageView. It has imageView1 and imageView2,
        // both directly inside a FrameLayout.
        assertEquals(null, page.findViewById(R.id.imageView));
        assertTrue(page.findViewById(R.id.imageView1).getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(page.findViewById(R.id.imageView2).getLayoutParams() instanceof FrameLayout.LayoutParams);
        assertTrue(ctx.getResources().getBoolean(R.bool.has_two_image));
    }

    private View inflate(int layout) {
        // Inflating against an unattached FrameLayout gives the root layout params from that
        // parent without adding it anywhere.
        return LayoutInflater.from(ctx).inflate(layout, new FrameLayout(ctx), false);
    }
}
