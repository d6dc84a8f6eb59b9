/*
 * Fetches a mobile goods page for one goods id and pulls the detail gallery out of the page's
 * embedded data. requestGet does a blocking GET, and streamToString reads the body. A regex then
 * extracts the object assigned to window.rawData, which is parsed and walked through store,
 * initDataObj and goods to the detailGallery array. Every exception is caught, so failures yield
 * null rather than propagate.
 */
package com.tk.daka0401.utils;

import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

//用于抓取拼多多
public class PddNetUtils {

    /**
     * Runs the request on the calling thread, which Android rejects on the main thread, and
     * returns null for a non-200 response, an unmatched page or a missing object along the path.
     */
    public static JSONArray requestGet(String goods_id) {
        JSONArray result = null;
        String url = "https://mobile.yangkeduo.com/goods.html?goods_id=";
        try {
            //1.生成URL对象
            URL goodsUrl = new URL(url + goods_id);
            //2.发送Get请求
            HttpURLConnection connection = (HttpURLConnection) goodsUrl.openConnection();
            // 设置连接超时时间（单位：毫秒）
            connection.setConnectTimeout(5000);
            // 设置读取数据超时时间（单位：毫秒）
            connection.setReadTimeout(5000);
            // 是否开启缓存
            connection.setUseCaches(true);
            // 设置请求方式（请求方式、GET、POST）
            connection.setRequestMethod("GET");
            // 开始连接
            connection.connect();
            // 判断请求是否成功
            if (connection.getResponseCode() == 200) {
                // 获取返回的数据
                InputStream is = connection.getInputStream();
                String html = streamToString(is);
                // The capture runs from "{" to the first "}" followed directly by ";", and since .
                // does not match line breaks the object must sit on one line: "window.rawData =
                // {"a":{"b":1}};" captures {"a":{"b":1}}.
                Pattern rawPattern = Pattern.compile("window\\.rawData[\\s]*\\=[\\s]*(\\{.*?\\});");
                // html is null if reading failed. Appending "" turns it into "null", so the matcher
                // never gets null.
                Matcher rawMatcher = rawPattern.matcher(html + "");
                // Only the first assignment in the page is used.
                if (rawMatcher.find()) {
                    String rawData = rawMatcher.group(1);
                    if (!TextUtils.isEmpty(rawData)) {
                        JSONObject rawDataObj = new JSONObject(rawData);
                        // optJSONObject returns null for a missing or non-object key, so each
                        // level is null-checked instead of throwing.
                        JSONObject storeObj = rawDataObj.optJSONObject("store");
                        if (null != storeObj) {
                            JSONObject initDataObj = storeObj.optJSONObject("initDataObj");
                            if (null != initDataObj) {
                                JSONObject goodsObj = initDataObj.optJSONObject("goods");
                                if (null != goodsObj) {
                                    result = goodsObj.optJSONArray("detailGallery");
                                    Log.e("PddNetUtils", "Get方式请求成功，result--->" + result.toString() );
                                }
                            }
                        }
                    }
                }
            } else {
                Log.e("PddNetUtils", "Get方式请求失败");
            }
            // 关闭连接
            connection.disconnect();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 将输入流读取为字符串
     */
    private static String streamToString(InputStream is){
        try {
            ByteArrayOutputStream  baos = new  ByteArrayOutputStream();
            /* 将流中的数据全部缓存到一个ByteArrayOutputStream 中 */
            byte[]  buffer = new  byte[1024];
            int  len = 0;
            // Reads 1024-byte chunks until read returns -1 at end of stream.
            while ((len = is.read(buffer)) !=  -1) {
                baos.write(buffer,  0 , len);
            }
            baos.close();
            is.close();
            byte[]  byteArray = baos.toByteArray();
            // Decodes with the platform default charset.
            return  new  String(byteArray);
        } catch (Exception e) {
            e.printStackTrace();
            return  null;
        }
    }
}
