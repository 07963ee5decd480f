/*
 * Launches MyActivity under Robolectric, captures what it prints to System.out, and checks that
 * the first line is a 13-digit number and the second the start of a page's JSON, printed on a
 * thread other than the test's.
 */
package me.mivador.video.parser;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.SiteServer;

@RunWith(RobolectricTestRunner.class)
public class MyActivityTest {

    /** Also the parser's start (README): prints what MyActivity printed. */
    @Test
    public void printsTheTimeAndTheLetvFilmPage() throws Exception {
        SiteServer.start();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        final Thread[] pagePrinter = new Thread[1];
        // Each println(Object) records the thread it ran on; the original stream is put back in
        // finally so later output is not captured.
        System.setOut(new PrintStream(printed, true, "UTF-8") {
            @Override
            public void println(Object page) {
                super.println(page);
                pagePrinter[0] = Thread.currentThread();
            }
        });
        try {
            MyActivity activity = Robolectric.buildActivity(MyActivity.class).setup().get();
            assertTrue(activity.findViewById(android.R.id.content) != null);
            // Polls for up to 30 s, since the page is printed from another thread after setup
            // returns.
            for (long end = System.currentTimeMillis() + 30000; pagePrinter[0] == null && System.currentTimeMillis() < end; ) {
                Thread.sleep(50);
            }
        } finally {
            System.setOut(out);
        }
        String text = printed.toString("UTF-8");
        // Echoes the captured text to the real output, which is restored by now.
        System.out.println(text);
        String[] lines = text.split("\n");
        assertTrue(lines[0].matches("\\d{13}"));
        assertTrue(text, lines[1].startsWith("{\"videos\":[{\"name\":\"星际远航\""));
        assertTrue("the page is not loaded on the main thread", pagePrinter[0] != Thread.currentThread());
    }
}
