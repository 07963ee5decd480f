/*
 * Builds the home screen from classes inside a parser tool loaded through a DexClassLoader. A
 * version class's panels() fills the side list. Choosing a panel reads that parser class's
 * filters() into a row of tappable labels and loads the first one; each load calls the parser's
 * "list" through Util.dexExecute in a background task and fills the video grid. The fields parser,
 * loadUrl, selection and nextPageUrl carry the current source between these steps, and selection
 * and loadUrl survive recreation through the instance state. Favourites come from dao, search
 * switches parser to the search tool, and a background check may download a newer tool, then clear
 * the "dexExecute" preferences and the PARSER_DEX file.
 */
package me.mivador.video.polymerization.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;

import dalvik.system.DexClassLoader;

import io.vov.vitamio.LibsChecker;

import java.io.File;
import java.lang.reflect.Method;

import me.mivador.video.polymerization.R;
import me.mivador.video.polymerization.adatper.PanelAdapter;
import me.mivador.video.polymerization.adatper.VideoAdapter;
import me.mivador.video.polymerization.domain.ColumnNames;
import me.mivador.video.polymerization.domain.Panel;
import me.mivador.video.polymerization.domain.Video;
import me.mivador.video.polymerization.net.ToolsCheckTask;
import me.mivador.video.polymerization.net.ToolsUpdateTask;
import me.mivador.video.polymerization.parse.VideoController;
import me.mivador.video.polymerization.sys.ActivityGlobal;
import me.mivador.video.polymerization.sys.Config;
import me.mivador.video.polymerization.sys.Util;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends CustomActivity {
    SharedPreferences sp;
    ListView panel;
    PanelAdapter panelAdapter;
    LinearLayout filters;
    GridView videos;
    VideoAdapter videoAdapter;

    ImageView favorite;
    ImageView search;
    ProgressDialog progressDialog;

    /**
     * Link to the following page from the last list load; it is read when the next-page entry is
     * tapped.
     */
    String nextPageUrl;
    /**
     * Class name passed to dexExecute for list loads. select sets it to the panel's parser, and
     * search sets it to the search tool.
     */
    String parser;

    /**
     * 扩展工具
     */
    DexClassLoader dexClassLoader;

    /**
     * Index of the chosen panel, saved and restored with the instance state.
     */
    int selection = 0;
    /**
     * URL of the most recent list load. It is set as soon as a load starts, so it is saved even if
     * that load fails.
     */
    String loadUrl = null;

    @SuppressLint("InlinedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 判断解码器是否可以正常运行,如果返回false, 解码器将不可以使用
        if (!LibsChecker.checkVitamioLibs(this, R.string.init_decoders, R.raw.libarm))
            return;

        MobclickAgent.onError(this);
        MobclickAgent.updateOnlineConfig(this);
        MobclickAgent.update(this);

        this.setContentView(R.layout.main);

        panel = (ListView)findViewById(R.id.panel);
        panelAdapter = new PanelAdapter(MainActivity.this);
        panel.setAdapter(panelAdapter);
        panel.setOnItemClickListener(panelItemClickListener);

        filters = (LinearLayout) findViewById(R.id.filters);

        videos = (GridView)findViewById(R.id.items);
        videoAdapter = new VideoAdapter(MainActivity.this);
        videoAdapter.setItemClickListener(videosItemClickListener);
        videos.setAdapter(videoAdapter);

        pages = (LinearLayout) findViewById(R.id.pages);


        favorite = (ImageView) findViewById(R.id.favorite);
        favorite.setOnClickListener(favoriteClickListener);

        search = (ImageView) findViewById(R.id.search);
        search.setOnClickListener(searchClickListener);

        Intent intent = getIntent();
        // A saved instance state, as after a rotation, wins over the intent.
        selection = savedInstanceState != null ? savedInstanceState.getInt(ColumnNames.SELECTION) : intent.getIntExtra(ColumnNames.SELECTION, 0);
        loadUrl = savedInstanceState != null ? savedInstanceState.getString(ColumnNames.LOAD_URL) : intent.getStringExtra(ColumnNames.LOAD_URL);


        // 将解析工具拷贝到本地,便于加载
        Util.copyParser(this);
        // 初始化数据
        this.showDefaultVideoList();

        // 检查解析工具是否有更新
        this.checkParser();

        sp = getSharedPreferences(Config.SP, MODE_PRIVATE);
        // The wifi notice shows on every launch until the user confirms it.
        if (sp.getBoolean(Config.FIRST_USE, true)) {
            this.warningWifi();
        }
    }

    private void warningWifi() {
        ActivityGlobal.alert(this, getString(R.string.wifi_tips), false, new ActivityGlobal.AlertCallback() {
            @Override
            public void onCancel() {
                // do nothing
            }

            @Override
            public void do_something() {
                // Only confirming clears the first-use flag. Cancel leaves it true, so the notice
                // comes back next time.
                sp.edit().putBoolean(Config.FIRST_USE, false).commit();
            }
        });
    }

    private void checkParser() {
        new ToolsCheckTask(){
            @Override
            protected void onPostExecute(String result) {
                // Only a result starting with "http" is taken as a download address; null or any
                // other text means no update.
                if (result != null && result.startsWith("http")) {
                    downloadParser(result);
                }
            }
        }.execute();
    }

    private void downloadParser(String url) {
        new ToolsUpdateTask(url){
            @Override
            protected void onPostExecute(String result) {
                if (result != null) {
                    // After a successful download the "dexExecute" preferences are cleared and the
                    // PARSER_DEX file is deleted; the loader in use is not rebuilt here.
                    getSharedPreferences("dexExecute", MODE_PRIVATE).edit().clear().commit();
                    new File(VideoController.PARSER_DEX).delete();
                }
            }
        }.execute();
    }

    private void showDefaultVideoList() {
        // Same loader setup as the detail screen: optimised output in VideoController.ROOT, no
        // native library path, and the system class loader as parent.
        dexClassLoader = new DexClassLoader(VideoController.PARSER_TOOL,
                VideoController.ROOT, null, ClassLoader.getSystemClassLoader());

        // If the panels cannot be read, no panel is selected and no list is loaded.
        if (initializeData()) {
            selectPanel(selection);
            if (loadUrl != null) {
                loadMovieList(loadUrl, true);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // This runs after onCreate has already read the same bundle, so the values set here only
        // serve later saves and loads.
        selection = savedInstanceState.getInt(ColumnNames.SELECTION);
        loadUrl = savedInstanceState.getString(ColumnNames.LOAD_URL);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(ColumnNames.SELECTION, selection);
        outState.putString(ColumnNames.LOAD_URL, loadUrl);
    }

    private boolean initializeData() {
        boolean result = true;
        try {
            // Creates the version class with its no-argument constructor and calls panels() by
            // reflection. The toString of each returned object must be JSON with "image", "name"
            // and "parser".
            Class<?> clazz = dexClassLoader.loadClass(Config.VERSION_TOOL);
            Object version = clazz.newInstance();
            Method method = clazz.getMethod("panels");
            Object[] results = (Object[]) method.invoke(version);
            for (Object obj : results) {
                JSONObject json = new JSONObject(obj.toString());
                int image = 0;
                try {
                    // Looks up the drawable resource whose field name equals "image". The argument
                    // to getInt is ignored because R fields are static. An unknown name leaves
                    // image at 0 instead of failing the panel.
                    image = R.drawable.class.getDeclaredField(json.getString("image")).getInt("");
                } catch (Exception e) {
                }
                panelAdapter.addItem(new Panel(image, json.getString("name"), json.getString("parser")));
            }
            panelAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
            ActivityGlobal.showToast(getString(R.string.tools_panel_failed));
            result = false;
        }

        return result;
    }




    /**
     * 选中面板
     */
    private AdapterView.OnItemClickListener panelItemClickListener = new AdapterView.OnItemClickListener(){

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            selectPanel(position);
        }};

    private void selectPanel(int position) {
        // Remembered so that the choice is written to the instance state.
        selection = position;
        select(position, true);
    }


    /**
     * 我的收藏
     */
    private View.OnClickListener favoriteClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v) {
            // Favourites replace the grid without changing parser or loadUrl.
            filters.removeAllViews();
                // reset panel
            panelAdapter.select(999);
            panelAdapter.notifyDataSetChanged();

            loadFavorites();
        }};

    private void loadFavorites() {
        videoAdapter.clear();
        // Loaded straight from dao inside the click handler, with no progress dialog and no
        // next-page entry.
        videoAdapter.setItems(dao.getFavorites());
        videoAdapter.notifyDataSetChanged();
    }

    LinearLayout pages;

    /**
     * 视频列表
     */
    View.OnClickListener videosItemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Video video = (Video) v.getTag();
            // The next-page entry is a Video whose name equals the next_page string. Tapping it
            // loads nextPageUrl with clear set to false, so the entry is dropped and the new page
            // is appended: with 20 videos plus the entry, the 20 remain, page two's videos follow,
            // and a fresh entry is added if there is yet another page.
            if (MainActivity.this.getString(R.string.next_page).equals(video.getName())) {
                loadMovieList(nextPageUrl, false);
            } else {
                Intent i = new Intent();
                i.setClass(MainActivity.this, DetailActivity.class);
                i.putExtra("video", video);
                MainActivity.this.startActivity(i);
            }
        }
	};

    /**
     * 搜索
     */
    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityGlobal.prompt(MainActivity.this, R.string.search_title, R.string.search_hint, null, false, true,
                    new ActivityGlobal.PromptCallback() {
                        @Override
                        public void do_something(String value) {
                            // Search reuses the list flow, with the search tool as parser and the
                            // typed text in place of a URL.
                            parser = Config.SEARCH_TOOL;
                            loadMovieList(value, true);
                        }
                    }, new ActivityGlobal.PromptValidation(){
                        @Override
                        public boolean validate(String input) {
                            boolean result = true;
                            // Empty or whitespace-only input is rejected with a toast, and the
                            // prompt does not go ahead.
                            if ("".equals(input.trim())) {
                                ActivityGlobal.showToast(MainActivity.this.getString(R.string.search_tips));
                                result = false;
                            }
                            return result;
                        }});
        }
    };

    /**
     * 分类
     */
    private View.OnClickListener filterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // The tag is the filter URL stored by select.
            String url = (String) v.getTag();
            loadMovieList(url, true);
		}};


    /**
     * 根据选择视频分类加载相应的视频列表
     */
    private void loadMovieList(final String url, final boolean clear) {
        this.loadUrl = url; // save load url
        // 加载视频列表
        this.showProgressDialog(true, this.getString(R.string.loading_newest_video_list));
        new AsyncTask<Void, Void, String>(){
            protected String doInBackground(Void... params) {
                // A null result makes the JSONObject constructor throw, and the catch below
                // handles it.
                return Util.dexExecute(dexClassLoader, parser, "list", url);
            }

            protected void onPostExecute(String result) {
                try {
                    // Read first, so that a failed load keeps the list as it was.
                    JSONObject json = new JSONObject(result);
                    if (clear) {
                        videoAdapter.clear();
                    } else {
                        // Removes the previous next-page entry before the new page is appended.
                        videoAdapter.deleteLastItem();
                    }
                    if (json.has("videos")) {
                        JSONArray videos = json.getJSONArray("videos");
                        int length = videos.length();
                        for (int i = 0; i < length; i++) {
                            JSONObject jsonVideo = videos.getJSONObject(i);
                            videoAdapter.addItem(new Video(jsonVideo, parser));
                        }
                    }

                    // A "next" value holding the text "null" counts as no further page;
                    // nextPageUrl then keeps its old value.
                    if (json.has("next") && !"null".equals(json.getString("next"))) {
                        nextPageUrl = json.getString("next");
                        videoAdapter.addItem(new Video(getString(R.string.next_page), null));
                    }

                    // The next-page entry counts here, so the toast appears only when there are no
                    // videos and no further page.
                    if (videoAdapter.getCount() == 0) {
                        ActivityGlobal.showToast(MainActivity.this.getString(R.string.search_no_result));
                    }

                    videoAdapter.notifyDataSetChanged();
                    int filterCount = filters.getChildCount();
                    // Highlights the filter whose tag equals the loaded URL and clears the others;
                    // the 1-pixel separators have no tag and are skipped.
                    for (int i = 0; i < filterCount; i++) {
                        View filter = filters.getChildAt(i);
                        if (filter.getTag() != null) {
                            filter.setBackgroundColor(Color.TRANSPARENT);
                            if (filter.getTag().equals(url)) {
                                filter.setBackgroundColor(getResources().getColor(R.color.cat_selected_background));
                            }
                        }
                    }
                } catch (Exception e) {
					e.printStackTrace();
                }
                // Runs after the catch as well, so the dialog is hidden even when the result could
                // not be used.
                MainActivity.this.showProgressDialog(false, null);
            }
        }.execute();
    }


    /**
     * 选中面板
     * @param position    面板位置
     * @param loadMovieList    是否加载默认视频
     */
    private void select(int position, boolean loadMovieList) {
        // Rebuilds the filter row from scratch for the chosen panel.
        filters.removeAllViews();
        // set parser
        Panel panel = (Panel) panelAdapter.getItem(position);
        parser = panel.getParser();

        panelAdapter.select(position);
        panelAdapter.notifyDataSetChanged();

        // 初始化视频分类
        try {
            // Creates the panel's parser class and calls its filters() by reflection. The toString
            // of each entry must be JSON with "name" and "url".
            Class<?> clazz = dexClassLoader.loadClass(panel.getParser());
            Object obj = clazz.newInstance();
            Method method = clazz.getMethod("filters");
            Object[] results = (Object[]) method.invoke(obj);
            // One params object is shared by all filter labels: width that wraps the content, full
            // height, and a 1-pixel right margin.
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.rightMargin = 1;
            for (int i = 0, n = results.length; i < n; i++) {
                JSONObject json = new JSONObject(results[i].toString());
                TextView tv = new TextView(MainActivity.this);
                tv.setTextColor(Color.WHITE);
                tv.setLayoutParams(params);
                tv.setText(json.getString("name"));
                String filter = json.getString("url");
                tv.setTag(filter);
                tv.setOnClickListener(filterClickListener);

                tv.setGravity(Gravity.CENTER);
                tv.setTextSize(16f);
                tv.setPadding(10, 0, 10, 0);
                filters.addView(tv);

                // add interval
                TextView interval = new TextView(MainActivity.this);
                // A 1-pixel black separator with no tag follows every label, the last one
                // included.
                interval.setLayoutParams(new ViewGroup.MarginLayoutParams(1, ViewGroup.LayoutParams.MATCH_PARENT));
                interval.setBackgroundColor(getResources().getColor(R.color.black));
                filters.addView(interval);

                // Only the first filter is loaded, and only when the caller asks for it.
                if (i == 0 && loadMovieList) {
                    loadMovieList(filter, true);
                }
            }
        } catch (Exception e) {
            // An error keeps the labels already added and may leave no list load started.
            e.printStackTrace();
        }
    }


    private void showProgressDialog(boolean visible, String message) {
        // The dialog is created only while ActivityGlobal.isActive reports this activity. After
        // that it is reused, with a new message, and shown or hidden.
        if (progressDialog == null && ActivityGlobal.isActive(this)) {
            progressDialog = ProgressDialog.show(this, null, "", true, false);
        }
        progressDialog.setMessage(message);
        if (visible) {
            progressDialog.show();
        } else {
            progressDialog.hide();
        }
    }
}
