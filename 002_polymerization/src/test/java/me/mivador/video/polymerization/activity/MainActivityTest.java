/*
 * Robolectric tests of MainActivity, the launcher. Each test starts it and waits until its video
 * adapter holds items and its progress dialog is hidden. It then drives panels, tabs, grid taps,
 * search or recreation and checks the list, dialogs, preferences and files that result. The
 * helpers act directly on the activity's fields (videoAdapter, panelAdapter, filters, panel,
 * search, loadUrl, selection) and then wait through loaded. The tests share static state: the
 * parser file on disk, SiteServer.requests, SiteServer.parserVersion, Config.SHOW_AD and
 * ShadowAlertDialog's latest dialog, so some tests clear the requests or answer the wifi tip
 * before acting.
 */
package me.mivador.video.polymerization.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.domain.Panel;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.parse.VideoController;
import me.mivador.video.polymerization.sys.Config;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.SiteServer;

public class MainActivityTest extends AppTest {

    /** Starts the launcher and waits for its first list. */
    static MainActivity launch() throws InterruptedException {
        return loaded(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    static MainActivity loaded(MainActivity activity) throws InterruptedException {
        // Waits for a non-empty list and a hidden progress dialog together. A load that ends with
        // no items never meets this, so the no-result search below waits on its toast instead.
        await(() -> activity.videoAdapter.getCount() > 0 && !activity.progressDialog.isShowing());
        return activity;
    }

    static List<String> names(MainActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.videoAdapter.getCount(); i++) {
            // The list includes the next-page entry, which is a Video too; the assertions expect
            // its name to be the next_page string.
            names.add(((Video) activity.videoAdapter.getItem(i)).getName());
        }
        return names;
    }

    static List<String> tabs(MainActivity activity) {
        List<String> tabs = new ArrayList<String>();
        // Tabs sit at even child indexes of filters, so the loop steps by two; choose and the tab
        // clicks below use the same index times two.
        for (int i = 0; i < activity.filters.getChildCount(); i += 2) {
            tabs.add(((TextView) activity.filters.getChildAt(i)).getText().toString());
        }
        return tabs;
    }

    /** Taps the picture of the video at the position, as a user does in the grid. */
    static void tap(MainActivity activity, int position) {
        GridView grid = activity.findViewById(R.id.items);
        // Builds a fresh item view from the grid's adapter and clicks its image, so the click
        // handling must be attached by the adapter's getView itself.
        grid.getAdapter().getView(position, null, grid).findViewById(R.id.image).performClick();
    }

    /** The panel's own first list ends before the tab is tapped: its end would hide the tab's dialog. */
    static void choose(MainActivity activity, int panel, int tab) throws InterruptedException {
        activity.panel.performItemClick(null, panel, panel);
        loaded(activity);
        activity.filters.getChildAt(tab * 2).performClick();
        loaded(activity);
    }

    /** Also the app's start (README): prints what the home screen shows. */
    @Test
    public void homeScreenShowsPanelsTabsAndTheFirstList() throws Exception {
        // Deleting the parser tool first makes the launch write it again, which the next assertion
        // checks by its size.
        new File(VideoController.PARSER_TOOL).delete();
        MainActivity activity = launch();
        assertTrue(new File(VideoController.PARSER_TOOL).length() > 0);
        assertFalse("the parser is kept out of shared storage", VideoController.PARSER_TOOL.startsWith("/mnt/sdcard"));

        List<String> panels = new ArrayList<String>();
        for (int i = 0; i < activity.panelAdapter.getCount(); i++) {
            panels.add(((Panel) activity.panelAdapter.getItem(i)).getName());
        }
        // Six panels: the first and the fifth carry drawables, and the sixth has none, shown as
        // image id 0.
        assertEquals(6, panels.size());
        assertEquals(R.drawable.qiyi, ((Panel) activity.panelAdapter.getItem(0)).getImage());
        assertEquals(R.drawable.letv, ((Panel) activity.panelAdapter.getItem(4)).getImage());
        assertEquals(0, ((Panel) activity.panelAdapter.getItem(5)).getImage());
        ListView list = activity.findViewById(R.id.panel);
        // Row 0 is drawn with the selected-panel colour, so the first panel starts selected.
        assertEquals(activity.getResources().getColor(R.color.panel_selected_background),
                ((ColorDrawable) list.getAdapter().getView(0, null, list).findViewById(R.id.panel_item).getBackground()).getColor());
        assertEquals(7, tabs(activity).size());
        List<String> videos = names(activity);
        // Three videos and then the next-page entry, which the print below drops with subList.
        assertEquals("[霸王别姬, 活着, 阳光灿烂的日子, " + string(R.string.next_page) + "]", videos.toString());
        System.out.println("panels: " + panels + "\ntabs: " + tabs(activity) + "\nvideos: " + videos.subList(0, videos.size() - 1)
                + "\nnext page: " + videos.contains(string(R.string.next_page)));

        // The first launch shows a wifi tip. Accepting it writes false under key x of the data
        // preferences, and the default of true below makes the check fail if nothing was written.
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.wifi_tips), shadowOf(wifi).getMessage());
        wifi.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        assertFalse(activity.getSharedPreferences("data", 0).getBoolean("x", true));
        // Cleared so that the dialog seen after the second launch is known to come from it: a
        // ProgressDialog, not the wifi tip again.
        ShadowAlertDialog.reset();
        launch();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
    }

    @Test
    public void choosingAPanelAndATabListsIt() throws Exception {
        MainActivity activity = launch();
        activity.panel.performItemClick(null, 4, 4);
        loaded(activity);
        assertEquals("[电影, 电视剧, 动漫, 娱乐, 综艺]", tabs(activity).toString());
        assertEquals("星际远航", names(activity).get(0));

        // Child 2 is the second tab of panel 4; the wait ends once that tab's list is shown.
        activity.filters.getChildAt(2).performClick();
        await(() -> names(activity).contains("家有儿女"));
        // The tapped tab takes the selected colour, and the first tab goes back to colour 0, a
        // transparent ColorDrawable.
        assertEquals(activity.getResources().getColor(R.color.cat_selected_background),
                ((ColorDrawable) activity.filters.getChildAt(2).getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) activity.filters.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void nextPageReplacesTheNextItem() throws Exception {
        MainActivity activity = launch();
        // Position 3 is the next-page entry after three videos; the next page's video takes its
        // place and a new entry follows.
        tap(activity, 3);
        await(() -> names(activity).contains("甲方乙方"));
        assertEquals("[霸王别姬, 活着, 阳光灿烂的日子, 甲方乙方, " + string(R.string.next_page) + "]", names(activity).toString());

        choose(activity, 4, 0);
        // In panel 4's first tab the next page is the last one, so after it the list ends with no
        // next-page entry.
        tap(activity, 3);
        await(() -> names(activity).contains("山间小路"));
        assertEquals("[星际远航, 城市之光, 海上钢琴, 山间小路]", names(activity).toString());
    }

    @Test
    public void searchAsksForAKeywordAndListsWhatItFinds() throws Exception {
        MainActivity activity = launch();
        // Answers the wifi tip shown at launch before the search prompt is opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> true);
        activity.search.performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        View sure = prompt.findViewById(R.id.dialog_sure);
        // An empty keyword only shows the search_tips toast and keeps the prompt open.
        sure.performClick();
        assertEquals(string(R.string.search_tips), toast());
        assertTrue(prompt.isShowing());

        ((EditText) prompt.findViewById(R.id.value)).setText("星");
        sure.performClick();
        assertFalse(prompt.isShowing());
        await(() -> names(activity).contains("星空下的家"));
        assertEquals("[星辰大海, 星光灿烂, 星空下的家, " + string(R.string.next_page) + "]", names(activity).toString());

        activity.search.performClick();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.value)).setText("无此片");
        prompt.findViewById(R.id.dialog_sure).performClick();
        await(() -> string(R.string.search_no_result).equals(toast()));
        assertEquals(0, activity.videoAdapter.getCount());
    }

    @Test
    public void selectionAndListAddressSurviveRecreation() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = loaded(controller.get());
        choose(activity, 4, 1);
        // Tab 1 of panel 4 gives an address with cid=5, and the restored activity must carry the
        // same address and selection.
        String url = activity.loadUrl;
        assertTrue(url, url.contains("cid=5"));

        Bundle state = new Bundle();
        // Saves state from the running activity, then builds a new one from that Bundle, as
        // Android does after recreation.
        controller.saveInstanceState(state);
        MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
        assertEquals(4, restored.selection);
        assertEquals(url, restored.loadUrl);
    }

    @Test
    public void aSecondListRequestIsAnsweredFromTheCache() throws Exception {
        MainActivity activity = launch();
        // Requests made by the first load are dropped, so only those made by loading the same tab
        // again remain.
        SiteServer.requests.clear();
        activity.filters.getChildAt(0).performClick();
        loaded(activity);
        assertEquals(4, activity.videoAdapter.getCount());
        for (String request : SiteServer.requests.toArray(new String[0])) {
            // No request to iface.qiyi.com means the repeated list was answered without reaching
            // that site.
            assertFalse(request, request.startsWith("iface.qiyi.com"));
        }
    }

    @Test
    public void aNewerParserIsDownloadedAndTheCacheCleared() throws Exception {
        // A PARSER_DEX file is put in place beforehand; it must be deleted when a newer parser is
        // fetched and kept when none is.
        File dex = new File(VideoController.PARSER_DEX);
        dex.createNewFile();
        SiteServer.requests.clear();
        MainActivity activity = launch();
        SharedPreferences cache = activity.getSharedPreferences("dexExecute", Context.MODE_PRIVATE);
        // The first list has already filled the dexExecute cache when loaded returns; the update
        // empties it later, once the dex file is gone.
        assertFalse(cache.getAll().isEmpty());
        await(() -> !dex.exists());
        assertTrue(cache.getAll().isEmpty());
        assertFalse(Config.SHOW_AD);
        // With the default parserVersion, the check at c=26 leads to downloading v27, whose bytes
        // must equal the file named by the stubs.parser property, and SHOW_AD stays false.
        assertTrue(SiteServer.requests.contains("check.example/video/parser.htm?c=26"));
        assertTrue(SiteServer.requests.contains("check.example/video/parser.apk?v27"));
        assertEquals(new File(System.getProperty("stubs.parser")).length(), new File(VideoController.PARSER_TOOL).length());

        int version = SiteServer.parserVersion;
        // With version 26 there is no download: the dex file and the cache stay, and SHOW_AD turns
        // true.
        SiteServer.parserVersion = 26;
        try {
            dex.createNewFile();
            SiteServer.requests.clear();
            activity = launch();
            await(() -> Config.SHOW_AD);
            assertTrue(SiteServer.requests.contains("check.example/video/parser.htm?c=26"));
            assertTrue(dex.exists());
            assertFalse(SiteServer.requests.contains("check.example/video/parser.apk?v27"));
            assertFalse(activity.getSharedPreferences("dexExecute", Context.MODE_PRIVATE).getAll().isEmpty());
        } finally {
            // parserVersion is static and shared by every test, so it is restored even when an
            // assertion fails.
            SiteServer.parserVersion = version;
        }
    }
}
