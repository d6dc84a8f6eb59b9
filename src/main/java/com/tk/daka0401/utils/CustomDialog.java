/*
 * Builder collects the texts and listeners, then create inflates dialog_custom and passes each
 * part through bind. bind hides a view whose text is null or empty, and gives a view that has a
 * listener a click handler. That handler passes the dialog and the matching
 * DialogInterface.BUTTON_* value to the listener. Buttons never dismiss the dialog on their own,
 * so each listener must call dismiss or cancel itself.
 */
package com.tk.daka0401.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tbk.taoquan.R;

/**
 * The app's notice dialog: title, optional subtitle, message and up to three buttons. Parts that
 * are not set stay hidden; a neutral button with an empty label shows as a close mark. Back
 * cancels it, as does dialog.cancel() from a button listener.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        // Uses the context's default dialog theme.
        super(context);
    }

    public static class Builder {
        private final Context context;
        private String title, subTitle, message;
        private String positiveText, negativeText, neutralText;
        private DialogInterface.OnClickListener positiveListener, negativeListener, neutralListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubTitle(String subTitle) {
            this.subTitle = subTitle;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public Builder setNeutralButton(String text, DialogInterface.OnClickListener listener) {
            // null keeps the neutral button hidden, "" turns it into "×", and any other text is
            // used as given.
            neutralText = text == null ? null : (text.isEmpty() ? "×" : text);
            neutralListener = listener;
            return this;
        }

        public CustomDialog create() {
            CustomDialog dialog = new CustomDialog(context);
            // Must be called before setContentView, or the window throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
            dialog.setContentView(view);
            // Back and a touch outside the dialog can cancel it.
            dialog.setCancelable(true);
            bind(view, R.id.dialog_title, title, null, dialog, 0);
            bind(view, R.id.dialog_subtitle, subTitle, null, dialog, 0);
            bind(view, R.id.dialog_message, message, null, dialog, 0);
            bind(view, R.id.dialog_positive, positiveText, positiveListener, dialog, DialogInterface.BUTTON_POSITIVE);
            bind(view, R.id.dialog_negative, negativeText, negativeListener, dialog, DialogInterface.BUTTON_NEGATIVE);
            bind(view, R.id.dialog_neutral, neutralText, neutralListener, dialog, DialogInterface.BUTTON_NEUTRAL);
            return dialog;
        }

        private void bind(View root, int id, String text, final DialogInterface.OnClickListener listener,
                          final CustomDialog dialog, final int which) {
            TextView tv = root.findViewById(id);
            // Texts and buttons that were never set, or set to "", are hidden.
            if (TextUtils.isEmpty(text)) {
                tv.setVisibility(View.GONE);
                return;
            }
            tv.setText(text);
            // A button with text but no listener is shown, but tapping it does nothing.
            if (listener != null) {
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // which is a BUTTON_* value, so one listener shared by several buttons can
                        // tell which one was pressed.
                        listener.onClick(dialog, which);
                    }
                });
            }
        }
    }
}
