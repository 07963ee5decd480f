package me.mivador.video.polymerization.net;

import android.os.AsyncTask;

import me.mivador.video.polymerization.parse.VideoController;
import me.mivador.video.polymerization.sys.Util;

/**
 * Downloads a new parser over VideoController.PARSER_TOOL; gives its path, or null when the
 * download failed.
 */
public class ToolsUpdateTask extends AsyncTask<Void, Void, String> {
    private final String url;

    public ToolsUpdateTask(String url) {
        this.url = url;
    }

    @Override
    protected String doInBackground(Void... params) {
        return Util.downLoad(VideoController.ROOT, url, ".apk", "parser", true);
    }
}
