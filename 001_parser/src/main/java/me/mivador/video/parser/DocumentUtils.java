package me.mivador.video.parser;

import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;

public class DocumentUtils {

    private static final String VAR = "var ";
    private static final String SEMICOLON = ";";

    /**
     * Set once when the class loads. Static initializers run in textual order, so both paths exist
     * before the static block below uses them. Both end in '/', which downLoad needs because it
     * appends a file name directly to the folder.
     */
    public static final String ROOT = getWritableFolder() + "/.supper/";
    public static final String M3U8_CACHE_DIR = ROOT + ".m3u8/";

    static {
        File dir = new File(M3U8_CACHE_DIR);
        // The mkdirs result is not checked, so a failure shows only when a later write into the
        // folder fails.
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    /**
     * Reads each named variable from script text. Its value runs from the name to the next
     * semicolon, with '=' removed and, when clear is set, quotes stripped. Only the first
     * occurrence of a name is used; a name that does not occur is left out. E.g. varName "a",
     * hasVar true and html "var a = 'x';" give a -> "x".
     */
    public static HashMap<String, String> getVariables(String html, boolean clear, boolean hasVar, String... varNames) {
        HashMap<String, String> result = new HashMap<String, String>();

        for (String varName : varNames) {
            // With hasVar the search text is "var " plus the name, e.g. "var a"; without it, the
            // first match of the bare name counts, even inside a longer word.
            String find = (hasVar ? VAR : "") + varName;
            int start = html.indexOf(find);
            if (start == -1) {
                continue;
            }
            // The value ends at the first semicolon after the match; with none, end is -1 and
            // substring throws StringIndexOutOfBoundsException.
            int end = html.indexOf(SEMICOLON, start);
            // Every '=' in the value is removed, not just the first: "var a = 'x=y';" gives "
            // 'xy'", which clear and trim turn into xy.
            String value = html.substring(find.length() + start, end).replace("=", "");
            if (clear) {
                value = value.replaceAll("(\"|')", "");
            }
            result.put(varName, value.trim());
        }
        return result;
    }

    public static String chinaToUnicode(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            int chr1 = str.charAt(i);
            // A double quote (code 34) is replaced by '-' before the range test.
            if (34 == chr1) {
                chr1 = '-';
            }

            if ((chr1 >= 19968) && (chr1 <= 171941)) {
                result += "\\u" + Integer.toHexString(chr1);
            } else {
                result += (char) chr1;
            }
        }
        return result;
    }

    public static String md5(String src) {
        String hash = null;
        try {
            // 获得MD5摘要算法的 MessageDigest对象
            MessageDigest mdInst = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            mdInst.update(src.getBytes());
            // 获得密文
            byte[] md = mdInst.digest();
            // 把密文转换成十六进制的字符串形式
            StringBuffer buf = new StringBuffer();
            // Each digest byte becomes two hex digits: -1 is shifted to 255 and gives ff, and 5 is
            // padded to 05, so the result is 32 characters.
            for (byte byt : md) {
                int i = byt;
                if (i < 0) {
                    i += 256;
                }
                if (i < 16) {
                    buf.append("0");
                }
                buf.append(Integer.toHexString(i));
            }
            hash = buf.toString();
        } catch (NoSuchAlgorithmException e) {
        }
        return hash;
    }

    private static String getWritableFolder() {
        String defaultFolder = "/mnt/sdcard";

        File dir = new File(defaultFolder);
        // Falls back to the platform external storage directory when /mnt/sdcard is missing or not
        // writable; the fallback is not checked for writability.
        if (!dir.isDirectory() || !dir.canWrite()) {
            defaultFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        return defaultFolder;
    }

    /**
     * Downloads url into folder and returns the local file path, or the url itself if the download fails.
     */
    public static String downLoad(String folder, String url, String suffix, String name, boolean deleteIfExist) {
        HttpClient httpClient = null;
        InputStream inputStream = null;
        BufferedInputStream bis = null;
        OutputStream outputStream = null;
        BufferedOutputStream bos = null;

        String result = url;
        File file = null;
        try {
            File dir = new File(folder);
            if (!dir.isDirectory()) {
                dir.mkdirs();
            }

            // With name null the file is named after md5(url), giving folder, then 32 hex digits,
            // then suffix.
            String fileName = new StringBuffer().append(folder).append(name == null ? md5(url) : name).append(suffix).toString();
            file = new File(fileName);
            // An existing file is returned without any request unless deleteIfExist is set, in
            // which case it is removed and downloaded again.
            if (file.exists()) {
                if (deleteIfExist) {
                    file.delete();
                } else {
                    return file.getAbsolutePath();
                }
            }

            httpClient = NetAccess.getHttpClient();

            HttpResponse response = request(httpClient, url, null);
            // An error status such as 404 is a failed download, not a file.
            if (response.getStatusLine().getStatusCode() >= 400) {
                throw new IOException(response.getStatusLine().toString());
            }
            HttpEntity entity = response.getEntity();
            inputStream = entity.getContent();
            bis = new BufferedInputStream(inputStream);

            outputStream = new FileOutputStream(file);
            bos = new BufferedOutputStream(outputStream);
            int d;
            while (true) {
                d = bis.read();
                if (-1 == d) {
                    break;
                }
                bos.write(d);
            }
            bos.flush();
            // result switches from url to the path only after the full copy and flush. Any
            // exception leaves url as the return value and deletes a partial file.
            result = fileName;
        } catch (Exception e) {
            e.printStackTrace();
            if (file != null) {
                file.delete();
            }
        } finally {
            // All closes share one try, so an IOException from one close skips the remaining
            // closes and the connection manager shutdown.
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }

                if (httpClient != null) {
                    httpClient.getConnectionManager().shutdown();
                }
            } catch (IOException e) {
            }
        }
        return result;
    }

    public static HttpResponse request(HttpClient httpClient, String url, List<BasicNameValuePair> params) throws IOException {
        HttpUriRequest request = null;
        // A null or empty params list sends a GET; otherwise a POST with the pairs form-encoded in
        // UTF-8.
        if (params == null || (params.size() <= 0)) {
            request = new HttpGet(url);
        } else {
            request = new HttpPost(url);
            ((HttpPost) request).setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        }
        return httpClient.execute(request);
    }

}
