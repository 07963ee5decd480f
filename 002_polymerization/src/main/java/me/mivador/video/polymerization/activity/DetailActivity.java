/*
 * Shows one video, passed in the intent as a serializable "video" extra, with its poster, title
 * and description, a grid of its parts and a favourites toggle. A DexClassLoader over the parser
 * tool file is built first. Both background tasks use it through Util.dexExecute with the video's
 * parser class name: "getSet" fills the grid when the screen opens, and "parse" turns a tapped
 * part's URL into an address that is handed to PlayerActivity. Tapping the poster adds the video
 * to or removes it from the favourites store held by dao, and keeps the favorites flag and favText
 * in step. One ProgressDialog is created on first use, hidden between uses and dismissed in
 * onDestroy.
 */
package me.mivador.video.polymerization.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import dalvik.system.DexClassLoader;

import java.util.ArrayList;
import java.util.Random;

import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.adatper.AsyncImageLoader;
import me.mivador.video.polymerization.domain.Set;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.parse.Constants;
import me.mivador.video.polymerization.parse.VideoController;
import me.mivador.video.polymerization.sys.ActivityGlobal;
import me.mivador.video.polymerization.sys.Config;
import me.mivador.video.polymerization.sys.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends CustomActivity {

    AsyncImageLoader asyncImageLoader = new AsyncImageLoader();

    ImageView imageView;
    TextView desc;

    // 视频列表
    GridView gridView;
    /**
     * Backs the grid of parts. Only the getSet task fills it, so it stays empty until that task
     * succeeds.
     */
    ItemAdapter itemAdapter;

    // 加载扩展包
    DexClassLoader dexClassLoader;

    // 收藏状态文字
    TextView favText;

    ProgressDialog progressDialog;

    /**
     * The video from the launching intent; the tasks and the favourite actions all read it.
     */
    Video video;
    /**
     * Whether the video is in the favourites store; it decides which confirm dialog the poster
     * opens and which label favText shows.
     */
    boolean favorites = false;

    @Override
    @SuppressWarnings("deprecation")
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.detail);

        // Opens the parser tool file with VideoController.ROOT as the folder for optimised output,
        // no native library path and the system class loader as parent. It must exist before
        // either background task runs, since both pass it to dexExecute.
        dexClassLoader = new DexClassLoader(VideoController.PARSER_TOOL, VideoController.ROOT, null,
                ClassLoader.getSystemClassLoader());

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Stretches the window to the full width of the display.
        params.width = display.getWidth();
        getWindow().setAttributes(params);


        imageView = (ImageView) findViewById(R.id.image);
        imageView.setOnClickListener(imageViewClickListener);
        desc = (TextView) findViewById(R.id.desc);

        gridView = (GridView)findViewById(R.id.items);
        gridView.setOnItemClickListener(gridViewItemClickListener);
        itemAdapter = new ItemAdapter();
        gridView.setAdapter(itemAdapter);

        favText = (TextView) findViewById(R.id.favorites);


        initialAd();

        video = (Video) getIntent().getSerializableExtra("video");
        // Read before the label is set up, because initialFavText at the end of onCreate renders
        // this value.
        favorites = dao.hasFavorites(video);
        // The callback sets the drawable only when one arrived, so a failed load keeps the
        // layout's image.
        asyncImageLoader.loadDrawable(video.getImage(), imageView,
                new AsyncImageLoader.ImageCallback() {
            @Override
            public void imageLoaded(Drawable imageDrawable, Object o) {
                if (imageDrawable != null) {
                    imageView.setImageDrawable(imageDrawable);
                }
            }
        });
        ((TextView)findViewById(R.id.title)).setText(video.getName());
        setTitle(video.getName());
        findViewById(R.id.exit).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                DetailActivity.this.finish();
            }});

        // A description holding the text "null" is treated as missing and the layout's text is
        // kept; the getSet result may still replace it later.
        if (video.getDesc() != null && !"null".equals(video.getDesc())) {
            desc.setText(video.getDesc() + getString(R.string.click_play));
        }


        // 加载视频列表
        new AsyncTask<Void, Void, String>(){
            protected String doInBackground(Void... params) {
                // Asks the parser class for this video's parts. A null string means the call
                // failed, and the grid stays empty.
                return Util.dexExecute(dexClassLoader, video.getParser(), "getSet", video.getSetRes());
            }

            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    try {
                        JSONObject json = new JSONObject(result);
                        if (json.has("sets")) {
                            JSONArray sets = json.getJSONArray("sets");
                            int count = sets.length();
                            for (int i = 0; i < count; i++) {
                                JSONObject jsonSet = sets.getJSONObject(i);
                                Set item = new Set();
                                if (jsonSet.has("name")) {
                                    // With exactly one part, its name is replaced by the play
                                    // label, so a single entry named "Part 1" reads as the play
                                    // text; with two or more parts the given names are kept. A
                                    // part without a "name" key gets no name.
                                    item.setName(1 == count ? getString(R.string.play) : jsonSet.getString("name"));
                                }
                                if (jsonSet.has("url")) {
                                    item.setUrl(jsonSet.getString("url"));
                                }
                                // Parts without a "url" key are still added, with no URL.
                                itemAdapter.addSet(item);
                            }
                        }

                        if (json.has("desc")) {
                            desc.setText(json.getString("desc") + getString(R.string.click_play));
                        }

                        // 初始化完成
                        itemAdapter.notifyDataSetChanged();
                        // The favourites label appears only after the set list was read without a
                        // JSON error.
                        favText.setVisibility(View.VISIBLE);
                    } catch (JSONException e) {
                        // A JSON error stops the loop part-way: parts added so far stay in the
                        // adapter, but notifyDataSetChanged is not called.
                        e.printStackTrace();
                    }
                }
            }
        }.execute();


        this.initialFavText();
    }

    private void initialAd() {
        if (Config.SHOW_AD) {
            new Random().nextInt(10);
        }
    }

    /**
     * Each grid cell looks up its part and starts the parse-and-play flow.
     */
    private AdapterView.OnItemClickListener gridViewItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            Set obj = (Set) itemAdapter.getItem(position);
            loadM3u8AndPlay(obj);
        }
    };

    private View.OnClickListener imageViewClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both branches ask for confirmation first. Only do_something changes the store, the
            // flag and the label, so cancelling leaves all three as they were.
            if (!favorites) {
                ActivityGlobal.alert(DetailActivity.this, getString(R.string.alert_favorites), true, new ActivityGlobal.AlertCallback(){
                    @Override
                    public void do_something() {
                        dao.save(video);
                        ActivityGlobal.showToast(getString(R.string.success_favorites));

                        favorites = true;
                        DetailActivity.this.initialFavText();
                    }

                    @Override
                    public void onCancel() {
                    }});
            } else {
                ActivityGlobal.alert(DetailActivity.this, getString(R.string.remove_alert_favorites), true, new ActivityGlobal.AlertCallback(){
                    @Override
                    public void do_something() {
                        dao.removeFavorites(video);
                        ActivityGlobal.showToast(getString(R.string.remove_success_favorites));

                        favorites = false;
                        DetailActivity.this.initialFavText();
                    }

                    @Override
                    public void onCancel() {
                    }});
            }
        }
    };

    private void initialFavText() {
        favText.setText(favorites ? R.string.already_favorites : R.string.favorites);
    }

    // 视频列表数据
    class ItemAdapter extends BaseAdapter {
        /**
         * Parts in the order getSet returned them; grid positions are indexes into this list.
         */
        private ArrayList<Set> sets = new ArrayList<Set>();

        public int getCount() {
            return sets.size();
        }

        public Object getItem(int position) {
            return sets.get(position);
        }

        public long getItemId(int position) {
            // Uses the part's hashCode as its id.
            return getItem(position).hashCode();
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Cells are plain centred green TextViews, built once and then reused; only the text
            // is set again for each position.
            if (convertView == null) {
                convertView = new TextView(DetailActivity.this);
                ((TextView)convertView).setGravity(Gravity.CENTER);
                ((TextView)convertView).setTextColor(Color.GREEN);
            }

            Set obj = (Set)this.getItem(position);
            ((TextView)convertView).setText(obj.getName());
            return convertView;
        }

        public void addSet(Set item) {
            if (this.sets == null) {
                this.sets = new ArrayList<Set>();
            }
            this.sets.add(item);
        }
    }

    private void loadM3u8AndPlay(final Set set) {
        // The dialog is shown before the task starts; onPostExecute hides it whether or not
        // parsing succeeded.
        this.showProgressDialog(true, getString(R.string.loading_video_file_list));
        // 获取真实视频文件地址
        new AsyncTask<Void, Void, String>(){
            protected String doInBackground(Void... params) {
                // Calls the parser's "parse" with the part URL and 0, and the returned string is
                // used directly as the play address.
                return Util.dexExecute(dexClassLoader, video.getParser(), "parse", set.getUrl(), 0);
            }

            @Override
            protected void onPostExecute(String result) {

                DetailActivity.this.showProgressDialog(false, null);
                // A null address means the part could not be resolved, so a toast is shown instead
                // of opening the player.
                if (result != null) {
                    Intent i = new Intent(DetailActivity.this, PlayerActivity.class);
                    i.putExtra(Constants.URL, result);
                    DetailActivity.this.startActivity(i);
                } else {
                    ActivityGlobal.showToast(getString(R.string.cannot_parser_video));
                }
            }
        }.execute();
    }

    private void showProgressDialog(boolean visible, String message) {
        if (progressDialog == null) {
            // ProgressDialog.show creates an indeterminate, non-cancelable dialog and displays it
            // at once. The same instance is then reused, and only its message and visibility
            // change.
            progressDialog = ProgressDialog.show(this, null, "", true, false);
        }
        progressDialog.setMessage(message);
        if (visible) {
            progressDialog.show();
        } else {
            progressDialog.hide();
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is only hidden between uses, so it is dismissed when the screen goes.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

}
