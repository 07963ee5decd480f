package me.mivador.video.polymerization;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import me.mivador.video.polymerization.dao.impl.DaoImpl;
import me.mivador.video.polymerization.sys.ActivityGlobal;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.SiteServer;

/**
 * Screens under Robolectric against the stand-in sites.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void sites() throws Exception {
        SiteServer.start();
    }

    /**
     * DaoImpl keeps its helper in a static field, and Robolectric gives each test new files: a
     * helper left by an earlier test would write there until a finalize() reopens it here.
     */
    @Before
    public void noDialogOrDatabaseLeft() throws Exception {
        ActivityGlobal.showing = false;
        Field helper = DaoImpl.class.getDeclaredField("DBHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after 30 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
