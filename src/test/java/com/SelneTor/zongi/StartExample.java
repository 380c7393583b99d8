/*
 * Prints instead of asserting, so its output is read by a person. GraphicsMode NATIVE gives real
 * rendering, so the drawn PNG shows actual pixels. show() waits on host.settle(), lists the
 * adapter's items, forces the window to 480 by 800 and writes a PNG into target/, a folder that
 * must already exist or the FileOutputStream throws. The two UI examples build each part on a
 * plain Activity and print one measured property.
 */
package com.SelneTor.zongi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric (README): opens each player screen, plays the host's part for
 * the services it starts, then prints the rows the screen shows and draws it to a PNG in target/.
 * Then one short example of each UI part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        // setupActivity creates, starts and resumes the screen before show() waits for its
        // services.
        show(host, Robolectric.setupActivity(Audioplayer_1608494089_861b67f91d.class));
        show(host, Robolectric.setupActivity(Audioplayer_1608497393_ca2ae73387.class));
    }

    @Test
    @Config(qualifiers = "xlarge-port")
    public void columnGridLayoutManager() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        RecyclerView grid = new RecyclerView(screen);
        ColumnGridLayoutManager layout = new ColumnGridLayoutManager(screen, 2);
        grid.setLayoutManager(layout);
        // The grid is three screen widths wide, so the printed span count can be compared with the
        // half-screen column width printed beside it.
        screen.setContentView(grid, new ViewGroup.LayoutParams(3 * ScreenUtils.getScreenWidth(screen), 400));
        // Idling the main looper runs the pending layout pass, so the span count and width are
        // printed after layout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("ColumnGridLayoutManager: " + layout.getSpanCount() + " columns across "
                + grid.getWidth() + " px, for columns near " + ScreenUtils.getScreenWidth(screen) / 2 + " px");
    }

    @Test
    public void customCheckboxPreference() {
        Activity screen = Robolectric.setupActivity(Activity.class);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(screen);
        preference.setTitle("Download each track when it is tapped, over any network connection");
        // getView with no old view inflates and binds a fresh row inside the FrameLayout parent.
        TextView title = preference.getView(null, new FrameLayout(screen)).findViewById(android.R.id.title);
        System.out.println("CustomCheckboxPreference: the title wraps over up to " + title.getMaxLines() + " lines");
    }

    private static void show(Host host, Activity screen) throws Exception {
        host.settle();
        // Draws the decor view, so the window's whole frame is drawn and not only the list.
        View root = screen.getWindow().getDecorView();
        System.out.println(screen.getClass().getSimpleName() + ":");
        ListView rows = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            System.out.println("  " + rows.getAdapter().getItem(i));
        }
        // EXACTLY specs force the 480 by 800 size whatever the configured screen is; layout must
        // follow before draw.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, one PNG per screen class.
        File png = new File("target", screen.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  drawn to " + png);
    }
}
