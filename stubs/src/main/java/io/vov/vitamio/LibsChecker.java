/*
 * Stand-in for Vitamio's decoder check. The native decoders are not rebuilt here: the stand-in
 * VideoView needs none, so the check always answers that they are ready.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {

    public static boolean checkVitamioLibs(Activity activity, int initMessage, int rawLib) {
        return true;
    }
}
