/*
 * Runs the app's start under JUnit and reports what it shows, instead of asserting. The customers
 * property is parsed into Customer objects, and the test image is copied for each avatar name.
 * AnalyticsServer is started, MainActivity is launched with the list, and the test waits for
 * ImServer to report a connection, then prints the SDK state. The window is laid out at 480x800,
 * each laid-out row is printed, and the screen is drawn into a bitmap saved as target/screen.png.
 * Native graphics mode lets the drawing produce real pixels.
 */
package com.example.renrenstep;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bean.Customer;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.wukong.TestSdk;
import com.alibaba.wukong.auth.AuthService;

import imserver.ImServer;
import utserver.AnalyticsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric: launches MainActivity with the customers given as
 * -Dcustomers=Nick:avatar.png,... , prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ArrayList<Customer> customers = new ArrayList<>();
        // With the property unset, the spec is "", which splits to a single empty entry that is
        // skipped, so the list stays empty.
        String spec = System.getProperty("customers", "");
        for (String pair : spec.split(",")) {
            if (pair.trim().isEmpty()) {
                continue;
            }
            // The limit of 2 keeps later colons in the avatar part: "Nick:a:b.png" gives name
            // "Nick" and avatar "a:b.png"; an entry without a colon gives avatar "" and no file is
            // copied.
            String[] p = pair.trim().split(":", 2);
            String avatar = p.length > 1 ? p[1] : "";
            if (!avatar.isEmpty()) {
                CustomerListTest.putAvatar(avatar);
            }
            customers.add(new Customer(p[0], avatar));
        }
        // The SDK's statistics go to the analytics server stand-in on this machine.
        AnalyticsServer.start();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.putExtra(MainActivity.EXTRA_CUSTOMERS, customers);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs tasks already posted to the main looper before the wait for a connection begins.
        ShadowLooper.idleMainLooper();
        // Waits until connectionsOf(0) on the ImServer instance is non-empty.
        TestSdk.await(() -> !ImServer.getInstance().connectionsOf(0).isEmpty());
        System.out.println("SDK started: device id " + AuthService.getInstance().getDeviceId()
                + ", connected to the IM server stand-in; statistics "
                + (Doraemon.getArtifact("STATISTICS") != null ? "started" : "not started"));

        // Exact measure specs force a 480x800 layout, which both the row listing and the drawing
        // below rely on.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        ListView list = activity.findViewById(R.id.list);
        // getChildCount counts only the rows laid out in the list, not every customer in the
        // adapter.
        System.out.println("MainActivity resumed, " + list.getChildCount() + " row(s) shown:");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            Drawable icon = ((ImageView) row.findViewById(R.id.iv_icon)).getDrawable();
            // An avatar counts as shown only when the drawable is a BitmapDrawable holding a
            // bitmap; no drawable or any other kind prints "no avatar".
            boolean shown = icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null;
            System.out.println("  " + ((TextView) row.findViewById(R.id.nm)).getText()
                    + (shown ? " [avatar shown]" : " [no avatar]"));
        }

        // The bitmap matches the layout size, so the whole window is drawn into it.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screen.png");
        // Creates the target folder if it is absent; the path is relative to the working
        // directory.
        out.getParentFile().mkdirs();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            png.writeTo(fos);
        }
        System.out.println("screen written to " + out.getAbsolutePath());
    }
}
