/*
 * Volley image view that loads URLs through the loader from MyApp._mImageLoader() and can reshape
 * the bitmap it receives. setImageUrlCircle or setImageUrlCorner sets a flag before starting the
 * load. When the bitmap arrives, the overridden setImageBitmap swaps in a circular or
 * rounded-corner copy masked with SRC_IN, and the circle flag wins when both are set.
 */
package com.tk.daka0401.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;
import com.tk.daka0401.MyApp;

public class CustomNetworkImageView extends NetworkImageView{

    /**
     * Neither flag is cleared in this class, so once set it applies to every later bitmap this
     * view receives.
     */
    private boolean toCircle = false;
    private boolean toCorner = false;

	public CustomNetworkImageView(Context context) {
		super(context);
	}
	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public void setImageUrl(String url) {
		setImageUrl(url, MyApp._mImageLoader());
	}


    public void setImageUrlCircle(String url) {
        toCircle = true;
        setImageUrl(url);
    }


    public void setImageUrlCorner(String url) {
        toCorner = true;
        setImageUrl(url);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Null bitmaps skip reshaping and pass straight through to the superclass.
        if (toCircle && bm != null) {
            bm = getCircleBitmap(bm);
        } else if (toCorner && bm != null) {
            bm = getCornerBitmap(bm);
        }
        super.setImageBitmap(bm);
    }

    public Bitmap getCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int r = 0;

        //取最短边做边长
        r = (width > height) ? height : width;
        // Crops the top-left r-by-r square rather than the centre: a 200x120 bitmap gives r = 120
        // and keeps columns 0 to 119.
        if (width != height) {
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, r, r);
        }
        //构建一个bitmap
        Bitmap backgroundBmp = Bitmap.createBitmap(r, r,
                Bitmap.Config.ARGB_8888);
        //new一个Canvas，在backgroundBmp上画图
        Canvas canvas = new Canvas(backgroundBmp);
        Paint paint = new Paint();
        canvas.drawARGB(0, 0, 0, 0);
        //宽高相等，即正方形
        Rect rect = new Rect(0, 0, r, r);
        //设置边缘光滑，去掉锯齿
        paint.setAntiAlias(true);
        //以边长的一半为半径画圆
        float radius = r / 2;
        // Draws an opaque disc on the transparent canvas; r / 2 is integer division, so r = 120
        // gives a centre and radius of 60.
        canvas.drawCircle(radius, radius, radius, paint);
        //设置当两个图形相交时的模式，SRC_IN为取SRC图形相交的部分，多余的将被去掉
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        //canvas将bitmap画在backgroundBmp上
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return backgroundBmp;
    }


    protected static Bitmap getCornerBitmap(Bitmap bitmap){

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Corner radius is width / 20 in integer arithmetic before widening, so a 300-pixel-wide
        // bitmap gets 15.0 and anything under 20 pixels wide gets square corners.
        final float roundPx = width / 20;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // SRC_IN keeps the source bitmap's pixels only where the rounded rectangle was painted,
        // leaving the corners transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }
}
