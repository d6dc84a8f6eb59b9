/*
 * Shows short toasts through one shared Toast instance, cancelling the previous toast before each
 * new one so messages replace rather than queue.
 */
package com.tk.daka0401.utils;

import android.view.Gravity;
import android.widget.Toast;

import com.tk.daka0401.MyApp;

public class MyToast {

    private static Toast toast;

    public static void Toast(String info) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(MyApp.context(), info, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }


    public static void dismiss() {
        if (null != toast) {
            toast.cancel();
        }
    }


    public static void ToastTop(String info) {
        if (null != toast) {
            toast.cancel();
        }
        toast = Toast.makeText(MyApp.context(), info, Toast.LENGTH_SHORT);
        // Taller screens, with MyApp.height at least 1200, push the toast further down: 400 pixels
        // from the top instead of 300.
        if (MyApp.height >= 1200) {
            toast.setGravity(Gravity.TOP, 0, 400);
        } else {
            toast.setGravity(Gravity.TOP, 0, 300);
        }
        toast.show();
    }
}
