/*
 * Checks ActivityGlobal's alert, select and prompt when the first request of each pair names a
 * finished Activity. The dialog asked next for an active Activity must still appear, and answering
 * it must clear the static showing flag.
 */
package me.mivador.video.polymerization.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import me.mivador.video.polymerization.AppTest;
import me.mivador.video.polymerization.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ActivityGlobalTest extends AppTest {

    @Test
    public void aDialogAskedOfAFinishingScreenLeavesTheNextOneFree() throws Exception {
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        Activity active = Robolectric.buildActivity(Activity.class).setup().get();

        ActivityGlobal.alert(finishing, "a", true, null);
        ActivityGlobal.alert(active, "b", true, null);
        // The latest dialog carries b, so the request for the finished activity did not take its
        // place.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("b", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering resets showing, which frees the next pair below.
        await(() -> !ActivityGlobal.showing);

        ActivityGlobal.select(finishing, R.string.app_name, new CharSequence[] { "x" }, null);
        ActivityGlobal.select(active, R.string.search_title, new CharSequence[] { "y" }, null);
        AlertDialog select = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.search_title), shadowOf(select).getTitle());
        shadowOf(select).clickOnItem(0);
        await(() -> !ActivityGlobal.showing);

        ActivityGlobal.prompt(finishing, R.string.search_title, R.string.search_hint, null, false, true, null);
        ActivityGlobal.prompt(active, R.string.search_title, R.string.search_hint, null, false, true, null);
        // The prompt for the active activity is shown even though one was first asked of the
        // finished activity.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
