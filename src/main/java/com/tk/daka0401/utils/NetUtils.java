/*
 * Talks to one backend and keeps its results on the device. doPost adds app key, nonce, timestamp,
 * version, device fields, the stored access token and a device id to each form. It signs the
 * sorted fields with HMAC-SHA1, posts them, and returns the parsed JSON reply or throws
 * ToastException with a message. The access token is cached in a static field backed by the "user"
 * preferences file: storeUserInfo rewrites that file from a reply, accesstoken2null wipes it, and
 * storeConfig does the same for the "config" file. The rest are image helpers: QR encoding,
 * drawing a view into a bitmap and saving a bitmap as a JPEG in the media store.
 */
package com.tk.daka0401.utils;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.app.ActivityCompat;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tk.daka0401.MyApp;
import com.ut.device.UTDevice;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetUtils {

    /**
     * APP_KEY goes out as app_key in every request. APP_SECRET is never sent; it is only the HMAC
     * key in generateSignature, so both sides must hold the same value.
     */
    private static final String APP_KEY = "YOUR_APP_KEY";
    private static final String APP_SECRET = "YOUR_APP_SECRET";

    /**
     * Base for every API_ constant below; each endpoint is this string plus a controller/action
     * path.
     */
    private static final String basicUrl = "https://shop-api.example/api/";
    /**
     * Used for both the connect and the read timeout, 8000 ms each; hitting either surfaces as the
     * timeout ToastException in doPost.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 8 * 1000;

    /**
     * Each endpoint is a complete URL string, ready to open with new URL as doPost does.
     */
    public static final String API_INFO = basicUrl + "user/info";
    public static final String API_BIND_MOBILE = basicUrl + "user/bindmobile";
    public static final String API_BIND_ALIPAY = basicUrl + "user/bindalipay";
    public static final String API_BIND_PUSH = basicUrl + "user/binddevicetoken";
    public static final String API_WITHDRAW = basicUrl + "user/withdraw";
    public static final String API_TIXIAN_LIST = basicUrl + "user/tixianlist";
    public static final String API_ORDERLIST = basicUrl + "user/orderlist";
    public static final String API_FANS_LIST = basicUrl + "user/fanslist";
    public static final String API_INCOME_LIST = basicUrl + "user/incomelist";
    public static final String API_SETTLEMENT_LIST = basicUrl + "user/settlementlist";
    public static final String API_CONFIG = basicUrl + "index/config";
    public static final String API_HOME = basicUrl + "index/home";
    public static final String API_HOME_LIST = basicUrl + "index/homelist";
    public static final String API_HOT = basicUrl + "index/hot";
    public static final String API_SHARE = basicUrl + "index/share";

    public static final String API_WXLOGIN = basicUrl + "user/wxlogin2";
    public static final String API_REG = basicUrl + "user/register";
    public static final String API_LOGIN = basicUrl + "user/login";
    public static final String API_ALI_URL = basicUrl + "user/alipayurl";
    public static final String API_SEND_CODE = basicUrl + "user/sendauthcode";
    public static final String API_RESET_PWD = basicUrl + "user/resetpwd";
    public static final String API_JOIN = basicUrl + "user/join";
    public static final String API_MODIFY_NICK = basicUrl + "user/modifynick";
    public static final String API_UPDATE_AVATAR = basicUrl + "user/updateavatar";
    public static final String API_LIST = basicUrl + "index/list";
    public static final String API_LIST2 = basicUrl + "index/list2";
    public static final String API_TLJSHARE = basicUrl + "index/tljshare";
    public static final String API_DUIHUAN = basicUrl + "user/duihuan";
    public static final String API_PROFIT = basicUrl + "user/profit";
    public static final String API_GOODS_INFO = basicUrl + "index/goodsinfo";
    public static final String API_SN_SHARE = basicUrl + "sn/share";
    public static final String API_SN_LIST = basicUrl + "sn/list";
    public static final String API_SN_INFO = basicUrl + "sn/detail";
    public static final String API_PDD_SHARE = basicUrl + "pdd/share";
    public static final String API_PDD_INFO = basicUrl + "pdd/detail";
    public static final String API_PDD_LIST = basicUrl + "pdd/list";
    public static final String API_JD_SHARE = basicUrl + "jd/share";
    public static final String API_JD_INFO = basicUrl + "jd/detail";
    public static final String API_JD_LIST = basicUrl + "jd/list";
    public static final String API_WPH_SHARE = basicUrl + "wph/share";
    public static final String API_WPH_INFO = basicUrl + "wph/detail";
    public static final String API_WPH_LIST = basicUrl + "wph/list";
    public static final String API_SEARCH = basicUrl + "index/search";
    public static final String API_RECOMMEND_LIST = basicUrl + "index/recommendslist";
    public static final String API_LOCAL_SEARCH_LIST = basicUrl + "index/localsearch";
    public static final String API_ORDER_FIND = basicUrl + "user/orderfind";
    public static final String API_CHECKWORD = basicUrl + "index/checkword";
    public static final String API_FAVORITE_LIST = basicUrl + "index/favoritelist";
    public static final String API_FAVORITE = basicUrl + "index/favorite";
    public static final String API_VISIT_LIST = basicUrl + "index/visitlist";
    public static final String API_VISIT_LIST_CLEAR = basicUrl + "index/visitlistclear";
    public static final String API_SUBJECT = basicUrl + "index/subjectlink";
    public static final String API_SHOP_LINK = basicUrl + "index/shoplink";
    public static final String API_SHARE_LINK = basicUrl + "index/sharelink";
    public static final String API_SUPER_CLASSIFY = basicUrl + "index/superclassify";
    public static final String API_DELACCOUNT = basicUrl + "user/delaccount";


    /**
     * Cache of the login token. Null means it has not been loaded from preferences yet, not
     * necessarily that the user is logged out.
     */
    private static String accesstoken;

    /**
     * Lazily loads the token from the user preferences on first use. An empty stored value leaves
     * the field null, so each later call reads preferences again until a token is stored; callers
     * get null while logged out.
     */
    public static String accesstoken(){
        if (accesstoken == null){
            SharedPreferences preferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
            // This local shadows the field, which is why the assignment below needs the NetUtils
            // qualifier.
            String accesstoken = preferences.getString("accesstoken", "");
            if (!TextUtils.isEmpty(accesstoken)){
                NetUtils.accesstoken = accesstoken;
            }
        }
        return accesstoken;
    }

    /**
     * Logs out by clearing the whole user file, including every key storeUserInfo wrote, not just
     * the token. It also drops the cached token so the next accesstoken() call rereads the
     * now-empty preferences.
     */
    public static void accesstoken2null(){
        //清除配置，这样可以清除所有数据
        SharedPreferences preferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
        preferences.edit().clear().apply();
        accesstoken = null;
    }

    /**
     * Sends a signed form POST and returns the body as a JSONObject. Throws ToastException with a
     * user-facing message when no network is connected, the status is not 200, the request times
     * out, the body is not JSON or anything else fails. The caller's ContentValues is modified in
     * place: it gains the system fields and the signature.
     */
    public static JSONObject doPost(String url, ContentValues params) throws ToastException{

        if (isNetworkAvailable()){
            // A null params still yields a request carrying only the system fields.
            if (params == null) params = new ContentValues();

            //系统参数处理
            params.put("app_key", APP_KEY);
            // A fresh random nonce plus a timestamp in whole seconds make each signed form differ.
            // For example, 12345678 ms becomes 12345.
            params.put("auth_nonce", UUID.randomUUID().toString());

            params.put("auth_timestamp", "" + (System.currentTimeMillis()) / 1000);

            String app_version = "0.0.1";
            // Falls back to 0.0.1 if the package info cannot be read.
            try {
                app_version = MyApp.context().getPackageManager().getPackageInfo(MyApp.context().getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            params.put("app_version", app_version);
            params.put("bundle_id", MyApp.CHANNEL);

            params.put("os_version", Build.VERSION.RELEASE);
            params.put("BRAND", Build.BRAND);
            params.put("MANUFACTURER", Build.MANUFACTURER);
            params.put("platform", "2");

            //已登录的用户
            if (!TextUtils.isEmpty(accesstoken())) params.put("accesstoken", accesstoken());

            // UTDID is sent only when non-empty, whereas device_id is always sent.
            String UTDID = UTDevice.getUtdid(MyApp.context());
            if (!TextUtils.isEmpty(UTDID)) params.put("UTDID", UTDID);

            String device_id = deviceId();
            params.put("device_id", device_id);

            //生成签名
            params.put("auth_signature", generateSignature(params));


            // The signature covers only the fields present when it was computed, so any field put
            // into params after it is sent but not covered by auth_signature.
            HttpURLConnection conn = null;
            InputStream is = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            DataOutputStream os = null;

            try {

                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(DEFAULT_SOCKET_TIMEOUT);
                conn.setReadTimeout(DEFAULT_SOCKET_TIMEOUT);

                conn.setDoOutput(true);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setUseCaches(false);
                conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                conn.connect();
                os = new DataOutputStream(conn.getOutputStream());

                StringBuilder data = new StringBuilder();
                // Builds key=value& pairs with both sides URL-encoded as UTF-8, skipping entries
                // whose value is null.
                for (Map.Entry<String, Object> entry : params.valueSet()) {
                    Object value = entry.getValue();
                    if (value != null) {
                        data.append(URLEncoder.encode(entry.getKey(), "UTF-8"))
                                .append("=")
                                .append(URLEncoder.encode(value + "", "UTF-8"))
                                .append("&");
                    }
                }
                // Drops the trailing &. params always holds the system fields by now, so data is
                // never empty here.
                data.deleteCharAt(data.length() - 1);
                Log.d("api", "url=>" + url);

                // writeBytes keeps only the low byte of each char; URL-encoded text is pure ASCII,
                // so nothing is lost.
                os.writeBytes(data.toString());
                os.flush();
                os.close();
                // Nulling os after closing it keeps the finally block from closing it a second
                // time.
                os = null;
                // getResponseCode waits for the reply. Any status other than 200, including other
                // 2xx codes, becomes an error.
                int status = conn.getResponseCode();
                if (status == HttpURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                } else {
                    throw new ToastException("HTTP错误码：" + status);
                }

                isr = new InputStreamReader(is);
                br = new BufferedReader(isr);

                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line breaks, so a multi-line body is joined into one string
                // before parsing, which JSON tolerates.
                while ((line = br.readLine()) != null){
                    stringBuilder.append(line);
                }

                try {
                    // A body that is not a JSON object, such as a top-level array or an HTML error
                    // page, lands in the catch below.
                    return new JSONObject(stringBuilder.toString());
                }catch (JSONException e){
                    throw new ToastException("返回值格式错误");
                }

            } catch (ToastException e){
                // Rethrows ToastException unchanged so the generic Exception handler below does
                // not replace its specific message.
                throw e;
            } catch (SocketTimeoutException e1){
                // Raised by either the connect or the read timeout.
                throw new ToastException("HTTP请求超时");
            } catch (Exception e) {
                e.printStackTrace();
                throw new ToastException("HTTP请求错误");
            } finally {
                // Each resource is closed in its own try, so one failing close does not skip the
                // others or the disconnect.
                if (os != null) try {
                    os.close();
                } catch (Exception ignored) {
                }
                if (br != null) try {
                    br.close();
                } catch (Exception ignored) {
                }
                if (isr != null) try {
                    isr.close();
                } catch (Exception ignored) {
                }
                if (is != null) try {
                    is.close();
                } catch (Exception ignored) {
                }
                if (conn != null) conn.disconnect();
            }
        } else {
            throw new ToastException("网络不可用");
        }
    }

    /**
     * Returns true as soon as any network the system lists is CONNECTED. A missing
     * ConnectivityManager or a null list counts as offline.
     */
    private static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) MyApp.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
            if (networkInfo != null) {
                for (int i = 0; i < networkInfo.length; i++) {
                    if (networkInfo[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the first non-empty id in the order IMEI, SIM serial, Android ID, prefixed with its
     * kind so values from different sources cannot coincide. The phone ids are tried only below
     * Android 10 with READ_PHONE_STATE granted; any exception from them falls through to the
     * Android ID. If every source is empty, a fixed marker string is returned.
     */
    private static String deviceId(){

        Context context = MyApp.context();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED){
            try {
                //设备的IMEI
                String IMEI = (tm != null)?tm.getDeviceId():null;
                if (!TextUtils.isEmpty(IMEI)) return "IMEI-" + IMEI;

                //手机卡的唯一序列号
                String SIM_ID = (tm != null)?tm.getSimSerialNumber():null;
                if (!TextUtils.isEmpty(SIM_ID)) return "SIM_ID-" + SIM_ID;

            } catch (Exception ignored) { }
        }

        // Reads the android_id setting by its string key through the settings content resolver.
        String ANDROID_ID = Settings.System.getString(MyApp.context().getContentResolver(), "android_id");
        if (!TextUtils.isEmpty(ANDROID_ID)) return "ANDROID_ID-" + ANDROID_ID;

        return "IMEI-SIM_ID-ANDROID_ID-NONE";
    }

    /**
     * Builds the auth_signature value. Every field is stringified, keys are sorted, and keys
     * starting with unsign are left out. The text starts with & and each pair ends with &, so
     * {b=2, a=1} gives &a=1&b=2&. Its HMAC-SHA1 under APP_SECRET is returned as 40 lowercase hex
     * digits.
     */
    private static String generateSignature(ContentValues params) {
        HashMap<String, String> paramMap = new HashMap<>();
        for (Map.Entry<String, Object> entry : params.valueSet()) {
            // A null value becomes the text null here.
            paramMap.put(entry.getKey(), entry.getValue() + "");
        }
        Object[] keys = paramMap.keySet().toArray();
        // Keys are Strings, so this is case-sensitive natural order: uppercase keys such as BRAND
        // and MANUFACTURER sort before lowercase ones such as app_key.
        Arrays.sort(keys);

        StringBuilder waitSignStr = new StringBuilder("&");
        for (int i = 0; i < keys.length; i++) {
            Object key = keys[i];
            String value = paramMap.get(key);
            if (!key.toString().startsWith("unsign")) {
                waitSignStr.append(key).append("=").append(value).append("&");

            }
        }

        // Both getBytes calls use the platform default charset for the key and the message.
        SecretKeySpec signingKey = new SecretKeySpec(APP_SECRET.getBytes(), "HmacSHA1");
        StringBuilder result = new StringBuilder();
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);
            byte[] rawHmac = mac.doFinal(waitSignStr.toString().getBytes());
            for (int i = 0; i < rawHmac.length; i++) {
                // Masking with 0xFF maps the signed byte to 0..255, and a one-digit result gets a
                // leading zero. For example, byte 0x0A gives a and then 0a, so each byte always
                // takes two characters.
                String hex = Integer.toHexString(0xFF & rawHmac[i]);
                if (hex.length() == 1) {
                    result.append('0');
                }
                result.append(hex);
            }
        } catch (GeneralSecurityException e) {
            // If the algorithm cannot be created or initialised, the method returns an empty
            // string.
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * Replaces the whole user file with fields from a user-info reply; absent keys are stored as
     * empty strings or 0 by optString and optInt. The token is also cached in the static field, so
     * accesstoken() sees it at once. Any exception skips apply, leaving the previous data intact.
     */
    public static void storeUserInfo(JSONObject json){
        try {
            SharedPreferences preferences = MyApp.context().getSharedPreferences("user", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // Clearing inside the same edit drops keys left from an earlier user that this reply
            // lacks, for example invite_pics when that array is absent.
            editor.clear();
            editor.putString("uid", json.optString("uid"));
            editor.putString("nickname", json.optString("nickname"));
            editor.putString("mobile", json.optString("mobile"));
            editor.putString("wx_bind", json.optString("wx_bind"));
            editor.putInt("balance", json.optInt("balance"));
            editor.putInt("total", json.optInt("total"));
            editor.putInt("sons_num", json.optInt("sons_num"));
            editor.putInt("level", json.optInt("level"));
            editor.putInt("is_paid_vip", json.optInt("is_paid_vip"));
            editor.putInt("paid_vip_expire_at", json.optInt("paid_vip_expire_at"));
            editor.putString("alipay", json.optString("alipay"));
            editor.putString("realname", json.optString("realname"));
            editor.putString("avatar", json.optString("avatar"));
            accesstoken = json.optString("accesstoken");
            editor.putString("accesstoken", accesstoken);

            editor.putInt("current_month_estimate", json.optInt("current_month_estimate"));
            editor.putInt("last_month_estimate", json.optInt("last_month_estimate"));
            editor.putInt("today_estimate", json.optInt("today_estimate"));

            editor.putString("invitecode", json.optString("invitecode"));
            editor.putString("invite_url", json.optString("invite_url"));
            editor.putString("invite_title", json.optString("invite_title"));
            editor.putString("invite_desc", json.optString("invite_desc"));
            // Arrays are stored as their JSON text, and only when present.
            JSONArray invite_pics = json.optJSONArray("invite_pics");
            if (invite_pics != null) editor.putString("invite_pics", invite_pics.toString());

            editor.putString("code_invite_url", json.optString("code_invite_url"));
            editor.putString("code_invite_title", json.optString("code_invite_title"));
            editor.putString("code_invite_desc", json.optString("code_invite_desc"));
            JSONArray code_invite_pics = json.optJSONArray("code_invite_pics");
            if (code_invite_pics != null) editor.putString("code_invite_pics", code_invite_pics.toString());

            editor.apply();

        } catch (Exception ex){
        }
    }

    /**
     * Rewrites the config file from a config reply, the same way storeUserInfo handles user data.
     * Unlike that method it has no try, so a null json throws to the caller.
     */
    public static void storeConfig(JSONObject json){
        SharedPreferences preferences = MyApp.context().getSharedPreferences("config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.putInt("review_status", json.optInt("review_status"));
        editor.putInt("shy_status", json.optInt("shy_status"));
        editor.putInt("withdraw_min", json.optInt("withdraw_min"));

        editor.putString("share_title", json.optString("share_title"));
        editor.putString("share_desc", json.optString("share_desc"));

        editor.putString("service_wx_num", json.optString("service_wx_num"));
        editor.putString("service_wx_mp", json.optString("service_wx_mp"));
        editor.putString("supervip_url", json.optString("supervip_url"));
        editor.putInt("show_invitecode", json.optInt("show_invitecode"));
        editor.putInt("must_invitecode", json.optInt("must_invitecode"));
        editor.putInt("show_invitecode_none", json.optInt("show_invitecode_none"));
        editor.putString("explain_url", json.optString("explain_url"));

        editor.putString("faq_url", json.optString("faq_url"));

        editor.putString("order_faq", json.optString("order_faq"));
        editor.putString("order_faq_url", json.optString("order_faq_url"));

        editor.putString("vip_one_year", json.optString("vip_one_year"));
        editor.putString("vip_two_year", json.optString("vip_two_year"));
        editor.putString("vip_three_year", json.optString("vip_three_year"));

        JSONArray classifies = json.optJSONArray("classifies");
        if (classifies != null) editor.putString("classifies", classifies.toString());

        JSONArray pdd_classifies = json.optJSONArray("pdd_classifies");
        if (pdd_classifies != null) editor.putString("pdd_classifies", pdd_classifies.toString());

        JSONArray jd_classifies = json.optJSONArray("jd_classifies");
        if (jd_classifies != null) editor.putString("jd_classifies", jd_classifies.toString());

        editor.putString("notice", json.optString("notice"));
        editor.putString("notice2", json.optString("notice2"));
        editor.putString("notice3", json.optString("notice3"));

        // The update block's fields are stored flat under version, level, link and desc. When the
        // block is absent, those keys end up missing rather than empty.
        JSONObject update = json.optJSONObject("update");
        if (update != null){
            editor.putString("version", update.optString("version"));
            editor.putInt("level", update.optInt("level"));
            editor.putString("link", update.optString("link"));
            editor.putString("desc", update.optString("desc"));
        } else {
            editor.remove("version");
            editor.remove("level");
            editor.remove("link");
            editor.remove("desc");
        }

        editor.apply();
    }


    /**
     * Writes the bitmap as a quality-60 JPEG, named by the current milliseconds, in
     * Utils.filePath(). It then inserts the file into the media store and broadcasts a scan so
     * galleries can list it. Returns the compress result, or false on any IOException.
     */
    public static boolean saveImageToDCIM(Bitmap bt) {

        //首先保存图片
        String fileName = System.currentTimeMillis()+".jpg";
        File file = new File(Utils.filePath(), fileName);
        // A same-named file exists only when two saves share a millisecond; it is replaced.
        if (file.exists())file.delete();

        Log.e("saveImageToDCIM", "saveImageToDCIM:"+file.getName());
        boolean result;
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                result = bt.compress(Bitmap.CompressFormat.JPEG, 60, fos);
                fos.flush();
            } finally {
                // Closes the stream even when compress or flush throws.
                fos.close();
            }

            // Registers the saved file with the media store, using the file name as the title.
            MediaStore.Images.Media.insertImage(MyApp.context().getContentResolver(), file.getAbsolutePath(), file.getName(), null);

            Uri uri = Uri.fromFile(file);
            MyApp.context().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        } catch (IOException ex) {
            result = false;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Encodes content as a UTF-8 QR code sized width by height and returns it as an RGB_565
     * bitmap, or null when encoding fails. Set modules become 0, which is black since RGB_565 has
     * no alpha, and unset ones become white.
     */
    public static Bitmap generateQRBitmap(String content, int width, int height){

        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, String> hints = new HashMap<EncodeHintType, String>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        try {
            // Only the character set is hinted, so the writer's default quiet zone and
            // error-correction level apply.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);

            // Pixels are row-major, so (x, y) sits at y*width+x. For example, width 200, x 5 and y
            // 2 give index 405.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0;
                    } else {
                        pixels[y * width + x] = 0xFFFFFFFF;
                    }
                }
            }

            return Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap on a white background. The
     * view must already have non-zero width and height, because createBitmap rejects zero sizes.
     * layout places the view at the origin before it draws.
     */
    public static Bitmap loadBitmapFromView(View v) {
        int height = v.getHeight();
        int width = v.getWidth();

        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bmp);
        // The white fill comes first so transparent parts of the view show as white in the bitmap.
        canvas.drawColor(Color.WHITE);
        v.layout(0, 0, width, height);
        v.draw(canvas);
        return bmp;
    }
}
