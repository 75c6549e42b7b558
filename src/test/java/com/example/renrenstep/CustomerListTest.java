/*
 * Robolectric tests of MainActivity's customer list. launch builds the activity from an
 * ACTION_MAIN intent, which carries the customers under EXTRA_CUSTOMERS when given, and runs it
 * through setup. putAvatar copies a PNG from the test resources into the FileUtils("stepic")
 * folder, so a row can find it by file name. The tests check an empty list on a resumed activity,
 * names in order, and avatars shown only for files that exist, including on a recycled row.
 */
package com.example.renrenstep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import bean.Customer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import utils.FileUtils;
import utserver.AnalyticsServer;

@RunWith(RobolectricTestRunner.class)
public class CustomerListTest {

    /**
     * Runs once for the class, before any activity is launched.
     */
    @BeforeClass
    public static void startAnalyticsServer() {
        // The start's usage tracking goes to the analytics server stand-in on this machine.
        AnalyticsServer.start();
    }

    /** Copies the test avatar into the stepic folder under the given name. */
    static void putAvatar(String name) throws Exception {
        // The name is appended to getFilePath() with no separator added, and every avatar is a
        // copy of the same image.
        try (InputStream in = CustomerListTest.class.getResourceAsStream("/avatars/avatar.png");
             FileOutputStream out = new FileOutputStream(new File(new FileUtils("stepic").getFilePath() + name))) {
            in.transferTo(out);
        }
    }

    /**
     * Passing null leaves the extra out of the intent, so the activity's start without customers
     * is tested too.
     */
    static ActivityController<MainActivity> launch(ArrayList<Customer> customers) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (customers != null) {
            intent.putExtra(MainActivity.EXTRA_CUSTOMERS, customers);
        }
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void startReachesResumedWithAnEmptyList() {
        ActivityController<MainActivity> c = launch(null);
        ListView list = c.get().findViewById(R.id.list);
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(c.get().isResumed());
    }

    @Test
    public void listShowsNamesInOrderAndOnlyPresentAvatars() throws Exception {
        // Only ann.png is written; missing.png never exists, which is what makes Bob's row show no
        // drawable.
        putAvatar("ann.png");
        ArrayList<Customer> customers = new ArrayList<>();
        customers.add(new Customer("Ann", "ann.png"));
        customers.add(new Customer("Bob", "missing.png"));
        MainActivity activity = launch(customers).get();
        ListView list = activity.findViewById(R.id.list);
        ListAdapter adapter = list.getAdapter();

        // A null convertView makes the adapter build a new row, so rows are checked without
        // depending on the list's layout.
        View row0 = adapter.getView(0, null, list);
        assertEquals("Ann", ((TextView) row0.findViewById(R.id.nm)).getText().toString());
        assertNotNull(((ImageView) row0.findViewById(R.id.iv_icon)).getDrawable());

        View row1 = adapter.getView(1, null, list);
        assertEquals("Bob", ((TextView) row1.findViewById(R.id.nm)).getText().toString());
        assertNull(((ImageView) row1.findViewById(R.id.iv_icon)).getDrawable());

        // Ann's row recycled for Bob: no earlier face stays on it.
        View recycled = adapter.getView(1, row0, list);
        // Ann's row is passed as convertView, so the adapter has to clear the drawable it set
        // before, not just leave it.
        assertEquals("Bob", ((TextView) recycled.findViewById(R.id.nm)).getText().toString());
        assertNull(((ImageView) recycled.findViewById(R.id.iv_icon)).getDrawable());
    }
}
