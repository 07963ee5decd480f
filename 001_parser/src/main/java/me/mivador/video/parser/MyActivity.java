package me.mivador.video.parser;

import android.app.Activity;
import android.os.Bundle;

public class MyActivity extends Activity {
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        System.out.println(System.currentTimeMillis());

        // Loads and prints the film listing on its own thread, since the main thread may not use
        // the network. The timestamp above is printed first.
        new Thread() {
            @Override
            public void run() {
                Page page = Letv.list("http://m.letv.com/video/v_list.php?cid=4&itemid=&date=&areaid=&orderby=date");

                System.out.println(page);
            }
        }.start();
    }

}
