package me.mivador.video.polymerization.activity;

import android.app.Activity;
import android.os.Bundle;

import me.mivador.video.polymerization.sys.VideoDaoImpl;

/**
 * Base of the app's screens: each holds the favourites store.
 */
public class CustomActivity extends Activity {
    protected VideoDaoImpl dao;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dao = new VideoDaoImpl(this);
    }
}
