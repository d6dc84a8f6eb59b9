/*
 * Static helpers for opening product links in an external app or the in-app WebActivity, managing
 * a working directory under external storage, rendering a share poster into a Bitmap, cropping and
 * Base64-encoding images, formatting prices stored in hundredths, and mutating org.json arrays.
 * The working directory is shared state: newFilePath stores a fresh path under key "path" in the
 * "common" preferences and filePath reads it back. Until newFilePath has run once, filePath falls
 * back to a fixed folder. Poster rendering is asynchronous and reports only through ImageListener.
 */
package com.tk.daka0401.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.alibcprotocol.callback.AlibcTradeCallback;
import com.alibaba.alibcprotocol.param.AlibcShowParams;
import com.alibaba.alibcprotocol.param.OpenType;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.baichuan.nb_trade.AlibcTrade;
import com.kepler.jd.Listener.OpenAppAction;
import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.bean.KeplerAttachParameter;
import com.tbk.taoquan.R;
import com.tk.daka0401.MyApp;
import com.tk.daka0401.activity.WebActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Utils {

    public static final String HTML_URL_PRE = "https://tk.example/sqrj/";

    /**
     * Matches digits only: "123" is true, while "12.5" and "-1" are false. An empty string is true
     * because the pattern allows zero digits, and null becomes "null" and is false.
     */
    public static boolean isNumber(Object value) {
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(String.valueOf(value)).matches();
    }

    public static void openJd(Activity activity, String url) {
        if (activity == null || activity.isDestroyed() || activity.isFinishing()) return;
        // The activity guard covers only the moment of this call, not the later callback.
        KeplerApiManager.getWebViewService().openAppWebViewPage(activity, url, new KeplerAttachParameter(), new OpenAppAction() {
            @Override
            public void onStatus(int status, String schemeUrl) {
                //open URl
                if (status == 3) {
                    // Only status 3 falls back to WebActivity, using the scheme URL supplied by
                    // the callback; every other status is ignored here.
                    Intent intent = new Intent(activity, WebActivity.class);
                    intent.putExtra("title", "京东商城");
                    intent.putExtra("url", schemeUrl);
                    activity.startActivity(intent);
                }
            }
        });
    }

    /**
     * Opens url through a rewritten scheme when the package com.taobao.taobao is installed,
     * otherwise inside WebActivity with the original URL. url must be non-null whenever that
     * package is installed.
     */
    public static void openTaobaoAuth(final Activity activity, String url) {
        if (activity == null) return;
        // The primary clip is replaced with an empty text clip before anything is launched.
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            cmb.setPrimaryClip(ClipData.newPlainText("text", ""));
        }

        boolean install = isAppInstalled(activity, "com.taobao.taobao");
        if (install) {
            if (url.startsWith("http://")) {
                url = "taobao://" + url.substring(7);
            } else if (url.startsWith("https://")) {
                url = "taobao://" + url.substring(8);
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // If no activity handles the rewritten URI, nothing is launched and there is no
            // fallback to WebActivity.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            }
        } else {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("title", "淘宝网");
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }
    }


    /**
     * Works like openTaobaoAuth, but when MyApp.AlibcTradeSDK_OK is true the installed app is
     * opened through AlibcTrade instead of a rewritten URI.
     */
    public static void openTaobao(Activity activity, String url) {
        if (activity == null) return;
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb != null) {
            cmb.setPrimaryClip(ClipData.newPlainText("text", ""));
        }

        boolean install = isAppInstalled(activity, "com.taobao.taobao");
        if (install) {

            // When the SDK flag is false, this uses the same scheme rewrite and resolveActivity
            // check as openTaobaoAuth.
            if (!MyApp.AlibcTradeSDK_OK) {
                if (url.startsWith("http://")) {
                    url = "taobao://" + url.substring(7);
                } else if (url.startsWith("https://")) {
                    url = "taobao://" + url.substring(8);
                }

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                }
            } else {
                // The open type, client type and back URL set here are passed to openByUrl as
                // given.
                AlibcShowParams alibcShowParams = new AlibcShowParams();
                alibcShowParams.setOpenType(OpenType.Native);
                alibcShowParams.setClientType("taobao");
                alibcShowParams.setBackUrl("alisdk://");

                // Success is ignored and failures are only logged, so callers get no result.
                AlibcTrade.openByUrl(activity, url, alibcShowParams, null, null, new AlibcTradeCallback() {
                    @Override
                    public void onSuccess(int i) {
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        Log.e("AlibcTrade", "AlibcTrade:" + msg);
                    }
                });
            }
        } else {
            Intent intent = new Intent(activity, WebActivity.class);
            intent.putExtra("title", "淘宝网");
            intent.putExtra("url", url);
            activity.startActivity(intent);
        }


    }

    /**
     * Only NameNotFoundException maps to false; the returned PackageInfo is discarded, so all that
     * matters is whether the lookup succeeds.
     */
    public static boolean isAppInstalled(Context context, String packagename) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed;
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }


    /**
     * Returns the saved working directory, or the fixed "tbk" folder under
     * getExternalStorageDirectory() when none is saved, and creates it when missing.
     */
    public static String filePath() {
        SharedPreferences shared =
                MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        String path = shared.getString("path", "");
        if (TextUtils.isEmpty(path)) {
            path = getExternalStorageDirectory() + "/tbk";
        }
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    /**
     * Each call makes a new directory named "tbk" plus the current millisecond count and saves it,
     * so later filePath calls return it. apply writes to disk asynchronously, but the in-memory
     * value is visible at once.
     */
    public static String newFilePath() {
        SharedPreferences shared =
                MyApp.context().getSharedPreferences("common", Context.MODE_PRIVATE);
        String path = getExternalStorageDirectory() + "/tbk" + System.currentTimeMillis();
        shared.edit().putString("path", path).apply();
        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }
        return path;
    }

    /**
     * From Android Q the base is the app-specific Documents folder; on earlier versions it is the
     * shared external storage root.
     */
    public static String getExternalStorageDirectory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return MyApp.context().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath();
        }

        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void deleteDir(String path) {
        File file = new File(path);
        deleteDirAndFile(file);
    }

    /**
     * Despite the name, this deletes only files last modified more than 24 hours (86,400,000 ms)
     * ago and recurses into subdirectories. No directory is ever removed, and a missing or
     * non-directory argument does nothing.
     */
    public static void deleteDirAndFile(File file) {
        if (file != null && file.exists() && file.isDirectory()) {
            // listFiles returns null on an I/O error or missing permission, and then the folder is
            // skipped.
            if (file.listFiles() == null) {
                return;
            }
            for (File f : file.listFiles()) {
                if (f.isFile()) {
                    if (System.currentTimeMillis() - f.lastModified() > 24*3600*1000) { //删除24小时前
                        f.delete();
                    }
                } else if (f.isDirectory()) {
                    deleteDirAndFile(f);
                }
            }
        }
    }


    /**
     * Receives the finished share poster from sharePicView.
     */
    public interface ImageListener {
        void onBitmapReceive(Bitmap bitmap);
    }

    /**
     * Builds the share poster off-screen by inflating picture_share and filling in the title,
     * prices and a QR code for qr_code_url. It then loads the product picture with Volley and
     * renders the view to a Bitmap once the picture arrives. Nothing is returned: the result comes
     * only through imageListener, and never arrives if the load fails.
     */
    public static void sharePicView(final JSONObject data, String baseImage, final String qr_code_url, final ImageListener imageListener) {
        String picture = "";
        // A non-empty baseImage takes precedence over the picture field from data.
        if (!TextUtils.isEmpty(baseImage)) {
            picture = baseImage;
        } else {
            picture = data.optString("picture");
        }

        final View shareView = LayoutInflater.from(MyApp.context()).inflate(R.layout.picture_share, null);
        // The width is fixed at 1080 px, and the final height comes from measuring the content.
        layoutView(shareView, 1080, 1400);
        final ImageView pictureView = shareView.findViewById(R.id.pictureView);
        final ImageView qr_code = shareView.findViewById(R.id.qr_code);
        final TextView titleTv = shareView.findViewById(R.id.titleTv);
        TextView priceTv = shareView.findViewById(R.id.priceTv);
        TextView coupon = shareView.findViewById(R.id.coupon);
        TextView endpriceTv = shareView.findViewById(R.id.endpriceTv);
        // The leading space is a placeholder that the badge ImageSpan covers (range 0 to 1).
        SpannableString titleSpanString = new SpannableString(" " + data.optString("title")); //标题
        // Later checks override earlier ones, so is_tmall == 1 wins over any is_pdd value, and
        // is_pdd values outside 1 to 4 keep the taobao2 badge. Example: is_pdd 2 with is_tmall 1
        // shows the tmail2 badge, but the price label below still follows is_pdd.
        int image;
        if (data.optInt("is_pdd", 0) == 4) { //苏宁
            image = R.mipmap.sn2;
        } else { //淘宝
            image = R.mipmap.taobao2;
        }
        if (data.optInt("is_pdd", 0) == 3) { //唯品会
            image = R.mipmap.wph2;
        }
        if (data.optInt("is_pdd", 0) == 2) { //京东
            image = R.mipmap.jd2;
        }
        if (data.optInt("is_pdd", 0) == 1) { //拼多多
            image = R.mipmap.pdd2;
        }
        if (data.optInt("is_tmall", 0) == 1) { //天猫
            image = R.mipmap.tmail2;
        }
        Drawable d = MyApp.context().getResources().getDrawable(image);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        titleSpanString.setSpan(span, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleTv.setText(titleSpanString);

        // Prices are in hundredths, so "1990" shows as 19.9, and an unparseable value shows an
        // empty amount.
        String price = convertMax2Point(data.optString("price"));
        if (data.optInt("is_pdd", 0) == 4) { //苏宁
            priceTv.setText("苏宁售价 ¥ " + price);
        } else if (data.optInt("is_pdd", 0) == 3) { //唯品会
            priceTv.setText("唯品会售价 ¥ " + price);
        } else if (data.optInt("is_pdd", 0) == 2) { //京东
            priceTv.setText("京东售价 ¥ " + price);
        } else if (data.optInt("is_pdd", 0) == 1) { //拼多多
            priceTv.setText("拼多多售价 ¥ " + price);
        } else {
            priceTv.setText("淘宝售价 ¥ " + price);
        }

        endpriceTv.setText("¥ " + convertMax2Point(data.optString("endprice")));
        coupon.setText(convertMax2Point(data.optString("coupon_value")) + "元");

        // The QR bitmap is 280 by 280 px.
        Bitmap qrBitmap = NetUtils.generateQRBitmap(qr_code_url, 280, 280);
        qr_code.setImageBitmap(qrBitmap);


        MyApp._mImageLoader().get(picture, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                // Volley may answer first with a null bitmap when the picture is not cached, so
                // rendering waits for a non-null bitmap. Without a listener the picture is loaded
                // but nothing is drawn.
                if (imageListener != null) {
                    Bitmap picBitmap = imageContainer.getBitmap();
                    if (picBitmap != null) {
                        pictureView.setImageBitmap(picBitmap);
                        Bitmap bitmap = NetUtils.loadBitmapFromView(shareView);
                        imageListener.onBitmapReceive(bitmap);
                    }
                }
            }

            @Override
            public void onErrorResponse(VolleyError volleyError) {

            }
        });
    }


    /**
     * Gives a detached view an exact width and a height wrapped to its content, up to 10000 px.
     * Because the final layout uses the measured size, the height passed in is not the final
     * height.
     */
    private static void layoutView(View v, int width, int height) {
        v.layout(0, 0, width, height);
        //   整个View的大小 参数是左上角 和右下角的坐标
        v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10000, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
    }


    /**
     * Crops the centered square of side min(width, height) into a circle, and the output keeps the
     * input size with transparent pixels outside. Example: a 200 by 100 image gives a square from
     * left 50 to 150 with radius 50.
     */
    public static Bitmap makeRoundCorner(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int left = 0, top = 0, right = width, bottom = height;
        // Integer division means an odd height such as 101 gives radius 50.
        float roundPx = height / 2;  //圆角半径
        if (width > height) {  //宽高不等时取居中的正方形区域
            left = (width - height) / 2;
            top = 0;
            right = left + height;
            bottom = height;
        } else if (height > width) {
            left = 0;
            top = (height - width) / 2;
            right = width;
            bottom = top + width;
            roundPx = width / 2;  //圆角半径
        }
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int color = 0xff424242;
        Paint paint = new Paint();
        Rect rect = new Rect(left, top, right, bottom);
        RectF rectF = new RectF(rect);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the grey circle was drawn, so the fill colour acts
        // only as a mask.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, rect, rect, paint);
        return output;
    }


    /**
     * Rounds to the nearest pixel for positive values: at density 3.0, 16.5 dp gives 49.5 + 0.5 =
     * 50.
     */
    public static int dp2px(float dpValue) {
        final float scale = MyApp.context().getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Divides by 100 and always shows two decimals without grouping, so "1234" gives 12.34 and "5"
     * gives 0.05. Null or unparseable input gives an empty string, and the decimal separator
     * follows the default locale.
     */
    public static String convert2Point(String value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        String p = "";
        try {
            p = decimalFormat.format(Double.parseDouble(value) / 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Dividing by 100.0 avoids integer division, so 5 gives 0.05 rather than 0.00.
     */
    public static String convert2Point(int value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value / 100.0);
    }


    /**
     * Example: 150 gives 1.50.
     */
    public static String convert2Point(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value / 100);
    }

    /**
     * Uses three fixed decimals, so 12345 gives 123.450.
     */
    public static String convert3Point(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(3);
        decimalFormat.setMinimumFractionDigits(3);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value / 100);
    }


    /**
     * Shows up to two decimals and drops trailing zeros, so "1990" gives 19.9 and "2000" gives 20;
     * failures give an empty string.
     */
    public static String convertMax2Point(String value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);

        String p = "";
        try {
            p = decimalFormat.format(Double.parseDouble(value) / 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return p;
    }

    /**
     * Example: 150 gives 1.5.
     */
    public static String convertMax2Point(int value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value / 100.0);
    }


    public static String convertMax2Point(double value) {
        DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        decimalFormat.setMaximumFractionDigits(2);
        decimalFormat.setGroupingUsed(false);
        return decimalFormat.format(value / 100);
    }

    /**
     * Empties the array in place by removing index 0 once for each original element.
     */
    public static void clearJSONArray(JSONArray jsonArray) {
        int len = jsonArray.length();
        for (int i = 0; i < len; i++) {
            // JSONArray.remove exists from API 19. Older versions remove from the private values
            // list by reflection, and a reflection failure leaves the array unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                jsonArray.remove(0);  //KITKAT以上有效
            } else {
                try {
                    Field valuesField = JSONArray.class.getDeclaredField("values");
                    valuesField.setAccessible(true);
                    List list = (List) valuesField.get(jsonArray);
                    list.remove(0);
                } catch (NoSuchFieldException ex) {
                    ex.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Appends every element of source to dest in order, with no duplicate check.
     */
    public static void appendJSONArray(JSONArray source, JSONArray dest) {
        for (int i = 0; i < source.length(); i++) {
            dest.put(source.opt(i));
        }
    }

    /**
     * Appends each source object whose compareKey value differs from every object already in dest.
     * Because dest grows during the loop, a repeat within source is also skipped after its first
     * copy. Objects that lack the key all compare equal.
     */
    public static void appendJSONArray(JSONArray source, JSONArray dest, String compareKey) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject obj = source.optJSONObject(i);
            boolean same = false;
            for (int j = 0; j < dest.length(); j++) {
                JSONObject objDest = dest.optJSONObject(j);
                String objValue = obj.optString(compareKey);
                String destValue = objDest.optString(compareKey);
                if (objValue != null && destValue != null) {
                    if (objValue.equals(destValue)) {
                        same = true;
                    }
                }
            }
            if (!same) {
                dest.put(obj);
            }
        }
    }

    /**
     * Encodes the bitmap as JPEG at quality 100, so transparency is lost, and Base64.DEFAULT
     * inserts line breaks. A null bitmap gives null.
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        ByteArrayOutputStream baos = null;
        try {
            if (bitmap != null) {
                baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                baos.flush();
                // Closing a ByteArrayOutputStream has no effect, so toByteArray still works
                // afterwards.
                baos.close();

                byte[] bitmapBytes = baos.toByteArray();
                result = Base64.encodeToString(bitmapBytes, Base64.DEFAULT);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (baos != null) {
                    baos.flush();
                    baos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


}
