/*
 * Robolectric tests of the access-point list: browsing from prefecture to city to AP to its
 * summary, searching within the current scope, updating the list from files placed for net, and
 * the APData queries behind the screens. Each list screen is built from the Intent that tapping a
 * row of the previous screen started, so the extras travel as they do in the app. The bundled list
 * that init(ZERO) reads holds six APs, and the index assertions refer to them.
 */
package jp.co.galsalia.WifiConnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class APListTest extends AppTestBase {
    /**
     * Version string that the bundled list reports through version(), and the one that init is
     * called with here.
     */
    static final String ZERO = "00000000000000";

    /** Taps a row of a list screen and returns the screen it opens. */
    static Intent tapRow(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        // A fresh row view is made for the click, so no layout pass is needed; the started Intent
        // comes from the shadow, or null if the tap started nothing.
        lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
        return shadowOf(a).getNextStartedActivity();
    }

    static String row(Activity a, int position) {
        ListView lv = (ListView) a.findViewById(android.R.id.list);
        return ((TextView) lv.getAdapter().getView(position, null, lv)).getText().toString();
    }

    static int rows(Activity a) {
        return ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount();
    }

    /** J12: prefectures, a prefecture's cities, a city's APs, one AP's summary. */
    @Test
    public void browse_prefectureCityApSummary() throws Exception {
        // turned while its list loads, the screen stays and finishes loading
        org.robolectric.android.controller.ActivityController<WifiConnectAP> c = Robolectric.buildActivity(WifiConnectAP.class).setup();
        WifiConnectAP ap = c.get();
        Configuration turned = new Configuration(ap.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(turned);
        // assertSame holds only if the rotation did not recreate the activity; settle then shows
        // that the load begun before the turn still completes.
        assertSame(ap, c.get());
        settle(() -> WifiConnectAP.getAPData() != null && WifiConnectAP.getAPData().isValid());
        // The AP screen's "ap_list" entry starts the prefecture list, and its Intent is replayed
        // below.
        SettingsTest.click(ap, "ap_list");
        Intent toList = shadowOf(ap).getNextStartedActivity();

        WifiConnectAPList prefsList = Robolectric.buildActivity(WifiConnectAPList.class, toList).setup().get();
        // The prefecture list has 48 rows; row 7 is the one tapped to reach that prefecture's
        // cities.
        assertEquals(48, rows(prefsList));
        assertEquals("東京都", row(prefsList, 7));

        WifiConnectAPList cities = Robolectric.buildActivity(WifiConnectAPList.class, tapRow(prefsList, 7)).setup().get();
        assertEquals("東京都", cities.getTitle());
        assertEquals(3, rows(cities));
        // APs with no city gather under APData.other_value, which is listed after the named
        // cities.
        assertEquals(Arrays.asList("新宿区", "渋谷区", APData.other_value),
                Arrays.asList(row(cities, 0), row(cities, 1), row(cities, 2)));

        WifiConnectAPList aps = Robolectric.buildActivity(WifiConnectAPList.class, tapRow(cities, 0)).setup().get();
        assertEquals("東京都 - 新宿区", aps.getTitle());
        assertEquals(2, rows(aps));
        assertEquals("新宿駅前ラウンジ", row(aps, 1));

        // The name view holds three newline-separated lines; the summary view holds prefecture,
        // city and address separated by spaces.
        Activity summary = Robolectric.buildActivity(WifiConnectAPList.WifiConnectAPSummary.class, tapRow(aps, 1)).setup().get();
        assertEquals("新宿駅前ラウンジ\n改札外\n東口", ((TextView) summary.findViewById(R.id.ap_name)).getText().toString());
        assertEquals("東京都 新宿区 新宿3-38-1", ((TextView) summary.findViewById(R.id.ap_summary)).getText().toString());

        WifiConnectAPList others = Robolectric.buildActivity(WifiConnectAPList.class, tapRow(cities, 2)).setup().get();
        assertEquals(1, rows(others));
        assertEquals("ターミナル待合室", row(others, 0));
    }

    /** J13: a search covers the current prefecture and city only, with the count in the title. */
    @Test
    public void search_withinCurrentScope() throws Exception {
        apScreen();
        // Level 0 opens the prefecture list, which is the widest search scope.
        Intent level0 = new Intent().putExtra("level", 0);
        WifiConnectAPList prefsList = Robolectric.buildActivity(WifiConnectAPList.class, level0).setup().get();

        Activity all = search("カフェ");
        assertEquals("カフェ (2)", all.getTitle());

        // Opening Tokyo's city list narrows the scope. The search Intent carries only the query,
        // so the scope comes from state that the last list screen built leaves behind.
        Robolectric.buildActivity(WifiConnectAPList.class, tapRow(prefsList, 7)).setup();
        Activity tokyo = search("カフェ");
        assertEquals("カフェ (1)", tokyo.getTitle());
        assertEquals("カフェ新宿店", row(tokyo, 0));
        assertEquals("新宿 (2)", search("新宿").getTitle());
    }

    private Activity search(String query) {
        Intent i = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
        return Robolectric.buildActivity(WifiConnectAPList.WifiConnectAPSearch.class, i).setup().get();
    }

    /**
     * Writes a "version" file and an "aplist.dat" file into a new temporary directory and points
     * net.listDir at it. As the assertions after update show, the next update click reads these
     * files.
     */
    private void serveList(String version, String list) throws Exception {
        File dir = Files.createTempDirectory("aplist").toFile();
        Files.write(new File(dir, "version").toPath(), (version + "\n").getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, "aplist.dat").toPath(), list.getBytes(StandardCharsets.UTF_8));
        net.listDir = dir;
    }

    private void update(WifiConnectAP ap, String toast) throws Exception {
        // Clearing the last toast first makes settle wait for a new one. Without it, a repeated
        // expected message, as in the bad-list loop, would match at once.
        ShadowToast.reset();
        SettingsTest.click(ap, "ap_update");
        settle(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** J15: a newer list (𠮷 read and found as written) is swapped in, a bad or empty one rolled back, an equal version left alone. */
    @Test
    public void update_swapsRollsBackAndSkips() throws Exception {
        startNet("u", "p");
        WifiConnectAP ap = apScreen();
        // Before any update the bundled list is loaded: six APs at version ZERO.
        assertEquals(6, WifiConnectAP.getAPData().size());
        assertEquals(ZERO, WifiConnectAP.getAPData().version());

        // Good rows have nine tab-separated fields. 𠮷 lies outside the Basic Multilingual Plane,
        // so it takes two Java chars, and the test checks that reading and searching keep that
        // surrogate pair together.
        serveList("20261201000000", "10\t1\t𠮷野家カフェ\t\t35000000\t139000000\t東京都\t港区\t芝1-1\n"
                + "11\t1\t新規駅\t\t35001000\t139001000\t東京都\t港区\t芝2-2\n");
        update(ap, app.getString(R.string.aplist_update_complete));
        assertEquals(2, WifiConnectAP.getAPData().size());
        assertEquals("20261201000000", WifiConnectAP.getAPData().version());
        assertEquals("𠮷野家カフェ", WifiConnectAP.getAPData().getAP(0).aname);
        // Searching 𠮷 in prefecture 7 finds only the first new AP, at index 0.
        assertEquals(Arrays.asList(0), WifiConnectAP.getAPData().getSelectedAPs(7, null, "𠮷"));

        // A three-field row and a blank line are both rejected. Size and version stay at the
        // earlier swap, so the old data survives a failed update.
        for (String bad : new String[] {"10\t1\t壊れた行\n", " \n"}) {
            serveList("20261202000000", bad);
            update(ap, app.getString(R.string.aplist_update_error));
            assertEquals(2, WifiConnectAP.getAPData().size());
            assertEquals("20261201000000", WifiConnectAP.getAPData().version());
        }

        // An equal version is reported as already updated, even though the body served with it is
        // empty.
        serveList("20261201000000", "");
        update(ap, app.getString(R.string.aplist_already_updated));

        serveList("20261203000000", "");
        // The delay keeps the download running long enough for the dialog it shows to be
        // cancelled.
        net.delay = 2000;
        SettingsTest.click(ap, "ap_update");
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertEquals(app.getString(R.string.aplist_download_cancel), ShadowToast.getTextOfLatestToast());
        assertFalse(ap.getFileStreamPath("temp.dat").exists());
        // the cancelled request reports back once its reply is in; let it land within this test
        settle(() -> !app.getString(R.string.aplist_download_cancel).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The near window keeps the APs within range, nearest first. */
    @Test
    public void nearAps_windowAndOrder() throws Exception {
        APData data = new APData(app);
        assertTrue(data.init(ZERO));
        // The same two APs come back in swapped order once the point moves nearer AP 1. At the
        // third point the wider range reaches four APs, nearest first.
        assertEquals(Arrays.asList(0, 1), data.getNearAPs(new GeoPoint(35690100, 139700100), 1000));
        assertEquals(Arrays.asList(1, 0), data.getNearAPs(new GeoPoint(35690500, 139700700), 1000));
        assertEquals(Arrays.asList(2, 3, 0, 1), data.getNearAPs(new GeoPoint(35658000, 139701000), 5000));
        // Locations are GeoPoints in microdegrees, as the com.google.android.maps API uses them.
        assertEquals(new GeoPoint(34702000, 135495000), data.getAP_Location(4));
        data.finish();
    }

    /** Cities group once each in list order; other_value picks the APs with no city. */
    @Test
    public void selectedAps_cityGroupingAndOtherValue() throws Exception {
        APData data = new APData(app);
        data.init(ZERO);
        // Prefecture 7 with no city gives all three of its APs in list order; other_value narrows
        // the result to AP 3, the one with no city.
        assertEquals(Arrays.asList(0, 2, 3), data.getSelectedAPs(7, null, null));
        assertEquals(Arrays.asList(3), data.getSelectedAPs(7, APData.other_value, null));
        assertEquals(Arrays.asList(5), data.getSelectedAPs(24, null, "難波"));
        // The last prefecture entry has no APs and gives an empty list rather than null.
        assertEquals(Arrays.asList(), data.getSelectedAPs(data.getPrefs().length - 1, null, null));
        data.finish();
    }

    /** A damaged database is dropped and the bundled list read again. */
    @Test
    public void damagedDatabase_fallsBackToBundledList() throws Exception {
        // Two short text lines are written where the database file is kept. init must still return
        // true and fill itself from the bundled list.
        Files.write(new File(app.getFilesDir(), "aplist.db").toPath(), "v\n1\tx\n".getBytes(StandardCharsets.UTF_8));
        APData data = new APData(app);
        assertTrue(data.init(ZERO));
        assertEquals(6, data.size());
        assertEquals(ZERO, data.version());
        data.finish();
    }
}
