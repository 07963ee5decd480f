/*
 * Static helpers shared across the app: broadcasts, launching another installed app, a spinner
 * progress dialog, MD5 hex hashing, HTTP download to a file, a connectivity check, escaping of CJK
 * characters, and reflective calls into a class from a parser APK. md5 feeds both downLoad, which
 * names a file after the URL's hash when no name is given, and dexExecute, which uses the hash of
 * class, method and arguments as a SharedPreferences cache key with a lifetime of
 * Config.LIST_EXPIRED. Any helper that needs a Context takes it from ActivityGlobal.getContext(),
 * so these work only after the Application's onCreate.
 */
package me.mivador.video.polymerization.sys;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

import me.mivador.video.polymerization.R;
import me.mivador.video.parser.NetAccess;
import me.mivador.video.polymerization.parse.VideoController;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class Util {

    /**
     * 发送广播
     * 
     * @param action
     * @param bundle
     */
    public static void sendBroadcast(String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        ActivityGlobal.getContext().sendBroadcast(intent);
    }

    /**
     * 启动app
     * 
     * @param packageName
     */
    public static void startApp(String packageName) {
        Context context = ActivityGlobal.getContext();
        // Any exception while resolving or starting the launch intent ends in a toast instead of
        // reaching the caller.
        try {
            PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            context.startActivity(intent);
        } catch (Exception e) {
            ActivityGlobal.showToast(context.getString(R.string.cannot_run_app_tips));
        }
    }

    /**
     * Returned without being shown; the caller decides when to show and dismiss it.
     */
    public static ProgressDialog getProgressDialog(Activity activity, String pMessage) {
        ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(pMessage);
        return progressDialog;
    }

    /**
     * 字符串MD5化
     * 
     * @param src
     * @return
     */
    public static String md5(String src) {
        String result = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so the hash of non-ASCII input depends
            // on that charset.
            md.update(src.getBytes());
            byte[] digest = md.digest();
            StringBuffer sb = new StringBuffer();
            for (byte b : digest) {
                int i = b;
                // Java bytes are signed, so 256 is added to map -128..-1 onto 128..255; for
                // example, -1 becomes 255, which is "ff".
                if (i < 0) {
                    i += 256;
                }

                // A leading zero keeps each byte at two hex digits (10 becomes "0a"), so the
                // result is always 32 characters long.
                if (i < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(i));
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        // Null only if the MD5 algorithm is unavailable.
        return result;
    }

    public static String downLoad(String folder, String url, String suffix, String pName, boolean overwrite) {
        String fileName = null;
        InputStream is = null;
        BufferedInputStream bis = null;
        OutputStream os = null;
        BufferedOutputStream bos = null;
        HttpClient client = null;
        File f = null;
        try {
            // The parts are joined with no separator, so folder must end with "/"; for example,
            // ".../.IMAGE/" plus the hash plus ".jpg".
            fileName = new StringBuffer().append(folder).append(pName == null ? md5(url) : pName).append(suffix)
                .toString();
            f = new File(fileName);
            // An existing file counts as a finished download, and its absolute path is returned
            // without any network access unless overwrite is set.
            if (f.exists()) {
                if (!overwrite) {
                    return f.getAbsolutePath();
                } else {
                    f.delete();
                }
            }

            client = NetAccess.getHttpClient();
            HttpResponse response = request(client, url, null);
            // An error status such as 404 is a failed download, not a file.
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new IOException(response.getStatusLine().toString());
            }
            is = response.getEntity().getContent();
            bis = new BufferedInputStream(is);
            os = new FileOutputStream(f);
            bos = new BufferedOutputStream(os);
            // Copies one byte at a time; the buffered streams on both sides keep this from
            // becoming one system call per byte.
            while (true) {
                int b = bis.read();
                if (-1 != b) {
                    bos.write(b);
                } else {
                    break;
                }
            }
            bos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Null tells the caller that the download failed.
            fileName = null;
            // A partial file would pass for a finished download later.
            if (f != null) {
                f.delete();
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (os != null) {
                    os.close();
                }
                if (client != null) {
                    // Each call shuts down the connection manager of the client it got, so that
                    // client is not reused afterwards.
                    client.getConnectionManager().shutdown();
                }
            } catch (IOException e2) {

            }
        }
        return fileName;
    }

    public static HttpResponse request(HttpClient client, String url, List<BasicNameValuePair> nvps)
                                                                                                   throws IOException {
        HttpUriRequest httpRequest;
        // With no form pairs this is a GET; otherwise it is a POST with the pairs form-encoded as
        // UTF-8.
        if (nvps == null || nvps.size() <= 0) {
            httpRequest = new HttpGet(url);
        } else {
            httpRequest = new HttpPost(url);
            ((HttpPost) httpRequest).setEntity(new UrlEncodedFormEntity(nvps, HTTP.UTF_8));
        }
        return client.execute(httpRequest);
    }

    /**
     * 是否可以访问网络？
     * 
     * @return
     */
    public static boolean hasInternet() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ActivityGlobal.getContext().getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network and it reports itself available.
        return activeNetInfo != null && activeNetInfo.isAvailable();
    }

    /**
     * 中文到unicode码
     * 
     * @param chinese
     * @return
     */
    public static String chinaToUnicode(String chinese) {
        String result = "";
        for (int i = 0; i < chinese.length(); i++) {
            int chr = chinese.charAt(i);
            if (chr >= 19968 && chr <= 171941) {
                result += "\\u" + Integer.toHexString(chr);
            } else {
                result += chinese.charAt(i);
            }
        }
        return result;
    }

    /**
     * 反射baseparse工具
     * 
     * @param loader
     * @param clazz
     * @param method
     * @param params
     */
    public static String dexExecute(DexClassLoader loader, String clazz, String method, Object... params) {
        Context context = ActivityGlobal.getContext();
        
        // The cache key depends on Arrays.toString(params), so arguments with the same string form
        // share one cached result.
        String methodFingerPrint = md5(clazz + method + Arrays.toString(params));
        
        SharedPreferences config = context.getSharedPreferences("dexExecute", Context.MODE_PRIVATE);
        String key = methodFingerPrint + "time";
        String result = null;
        // A cached value is used only when one exists and its timestamp is under two hours old;
        // for example, a result stored three hours ago is computed again.
        if (config.contains(methodFingerPrint) && (System.currentTimeMillis() - config.getLong(key, 0)) < Config.LIST_EXPIRED) {
            result = config.getString(methodFingerPrint, "");
        } else {
            try {
                Class<?> cls = loader.loadClass(clazz);
                Object o = cls.newInstance();

                int size = params.length;
                Class<?>[] cs = new Class<?>[size];
                for (int i = 0; i < size; i++) {
                    // The method is looked up by the exact runtime classes of the arguments, so a
                    // target declared with a primitive or a supertype parameter is not found, and
                    // a null argument throws; both end in the catch and return null.
                    cs[i] = params[i].getClass();
                }

                Method m = cls.getMethod(method, cs);
                // A null return from the invoked method throws here and is treated as a failure.
                result = m.invoke(o, params).toString();

                // Only successes are stored, so a failed call is tried again on the next request.
                Editor editor = config.edit();
                editor.putString(methodFingerPrint, result);
                editor.putLong(key, System.currentTimeMillis());
                editor.commit();
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }
        }
        
        return result;
    }

    public static void copyParser(Activity activity) {
        // 当parser不存在时，从asset中复制
        File f = new File(VideoController.PARSER_TOOL);
        // The copy runs only when the file is absent, so an existing parser on disk is never
        // replaced from the assets.
        if (!f.exists()) {
            AssetManager am = activity.getAssets();
            try (InputStream is = am.open("parser.apk"); FileOutputStream fos = new FileOutputStream(f)) {
                // 使用缓冲区拷贝文件
                byte[] buffer = new byte[1024];
                int len;
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } catch (IOException e) {
                // A partial parser would be taken as the whole one on the next start.
                f.delete();
            }
        }
    }

    /**
     * 是否有警告关键字?
     * 
     * @param html
     *            源
     * @return
     */
    public static boolean hasWarningKeyword(String html) {
        // Stops at the first keyword found; an empty keyword list gives false.
        boolean result = false;
        for (String keyword : Config.keywords) {
            if (html.contains(keyword)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
