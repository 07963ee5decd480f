/*
 * Keeps the application context in a static field so code outside any Activity can reach system
 * services, and offers static helpers for a custom toast, connectivity checks and three dialogs: a
 * message alert, a list choice and a text prompt. The alert, select and prompt helpers share the
 * static showing flag as a one-dialog-at-a-time guard. Each call sets the flag, each way out (a
 * button, a cancel, or an activity that is already finishing) clears it, and a call made while it
 * is set is ignored. getContext returns null until onCreate has run, so every helper that uses it
 * needs the Application to have started.
 */
package me.mivador.video.polymerization.sys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import me.mivador.video.polymerization.R;

/**
 * Layouts below are inflated with a null parent because toast and dialog views are not attached to
 * an existing view group; the annotation silences the lint warning for that.
 */
@SuppressLint("InflateParams")
public class ActivityGlobal extends Application {

    /**
     * Set while an alert, select or prompt dialog is open; if a path that should clear it is
     * skipped, every later dialog request is silently dropped.
     */
    public static boolean showing = false;

    /**
     * Filled in onCreate; null before then.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * 显示Toast 2000 -> LENGTH_SHORT 3500 -> LENGTH_LONG
     * 
     * @param text
     */
    public static void showToast(String text) {
        // The toast uses a custom layout instead of Toast.makeText, so the text has to be written
        // into the layout's toast_text view.
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.toast, null);
        final Toast toast = new Toast(getContext());
        // Bottom centre, lifted 20 pixels from the bottom edge.
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 20);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
        // Setting the text after show() still works, because the toast displays this same view
        // object.
        TextView textView = (TextView) view.findViewById(R.id.toast_text);
        textView.setText(text);
    }

    /**
     * 网络为WIFI？
     * 
     * @param info
     * @return
     */
    public static boolean isWIFI(NetworkInfo info) {
        // Null-safe, so the result of networkAvailable() can be passed straight in; a null info
        // counts as not WIFI.
        return info != null && ConnectivityManager.TYPE_WIFI == info.getType();
    }

    /**
     * Returns the first network in a CONNECTED state, scanning getAllNetworkInfo() in order, or
     * null when the service is missing or nothing is connected.
     */
    public static NetworkInfo networkAvailable() {
        NetworkInfo res = null;
        ConnectivityManager con = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (con != null) {
            NetworkInfo[] infos = con.getAllNetworkInfo();
            if (infos != null) {
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        res = info;
                        break;
                    }
                }
            }
        }
        return res;
    }

    /**
     * 弹出alert
     * 
     * @param activity
     * @param title
     * @param message
     * @param cancelable
     * @param pYesString
     * @param pNoString
     * @param pCallBack
     *            可能为空
     */
    public static void alert(final Activity activity, final String title, final String message,
                             final boolean cancelable, final int pYesString, final int pNoString,
                             final AlertCallback pCallBack) {
        // A second alert while any guarded dialog is open is dropped without notice, and neither
        // callback runs.
        if (!showing) {
            showing = true;
            Builder builder = new Builder(activity);
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setCancelable(cancelable);

            // The flag is cleared before the callback, so the callback may open another dialog
            // right away.
            builder.setPositiveButton(pYesString, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showing = false;
                    if (pCallBack != null) {
                        pCallBack.do_something();
                    }
                }
            });

            // When not cancelable, there is no negative button and no cancel listener, so the
            // positive button is the only thing that clears the flag.
            if (cancelable) {
                builder.setNegativeButton(pNoString, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showing = false;
                        // cancel() fires the OnCancelListener below, so the negative button also
                        // ends in pCallBack.onCancel().
                        dialog.cancel();
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pCallBack != null) {
                            pCallBack.onCancel();
                        }
                        showing = false;
                    }
                });
            }

            // If the activity is null or finishing, the dialog is not shown and the flag is reset
            // so later dialogs are not blocked.
            if (isActive(activity)) {
                builder.create().show();
            } else {
                showing = false;
            }
        }
    }

    /**
     * 弹出alert
     * 
     * @param activity
     * @param message
     * @param cancelable
     * @param pCallBack
     */
    public static void alert(Activity activity, String message, boolean cancelable, AlertCallback pCallBack) {
        // Short form: the app name as title, with the sure and cancel strings as button labels.
        alert(activity, activity.getString(R.string.app_name), message, cancelable, R.string.sure, R.string.cancel,
            pCallBack);
    }

    /**
     * 替换AlertDialog列表选择
     * 
     * @param activity
     * @param pTitle
     * @param pItems
     * @param pCallBack
     */
    public static void select(final Activity activity, int pTitle, CharSequence[] pItems, final SelectCallback pCallBack) {
        if (!showing) {
            showing = true;
            Builder builder = new Builder(activity);
            builder.setTitle(pTitle);
            builder.setCancelable(true);
            // which is the zero-based index into pItems; for example, tapping the second item
            // passes 1.
            builder.setItems(pItems, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    showing = false;
                    if (pCallBack != null) {
                        pCallBack.do_something(which);
                    }
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface arg0) {
                    showing = false;
                    if (pCallBack != null) {
                        pCallBack.onCancel();
                    }
                }
            });
            if (isActive(activity)) {
                builder.create().show();
            } else {
                showing = false;
            }
        }
    }

    public static void prompt(Activity activity, int textTitle, int textHint, String textValue, boolean textArea,
                              boolean cancelable, final PromptCallback pCallBack) {
        prompt(activity, textTitle, textHint, textValue, textArea, cancelable, pCallBack, null);
    }

    public static void prompt(Activity activity, int textTitle, int textHint, String textValue, boolean textArea,
                              boolean cancelable, final PromptCallback pCallBack, final PromptValidation validation) {
        // Default input flags for callers that give none: multi-line, auto-correct and capitalised
        // sentences.
        prompt(activity, textTitle, textHint, textValue, textArea, cancelable, pCallBack, InputType.TYPE_TEXT_FLAG_MULTI_LINE
            | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, validation);
    }

    public static void prompt(Activity activity, int textTitle, int textHint, String textValue, boolean textArea,
                              boolean cancelable, final PromptCallback pCallBack, int inputType,
                              final PromptValidation validation) {
        if (showing) {
            return;
        }
        showing = true;
        View layout = LayoutInflater.from(activity).inflate(R.layout.edit_dialog, null);

        TextView textTitleView = (TextView) layout.findViewById(R.id.title);
        textTitleView.setText(textTitle);

        final EditText editText = (EditText) layout.findViewById(R.id.value);
        editText.setHint(textHint);
        editText.setText(textValue);
        editText.setInputType(inputType);
        // A text area grows from 4 to 6 visible lines; setRawInputType replaces the given
        // inputType with the multi-line flags.
        if (textArea) {
            editText.setSingleLine(false);
            editText.setMinLines(4);
            editText.setMaxLines(6);
            editText.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        }
        Builder builder = new Builder(activity);
        builder.setTitle(R.string.app_name);
        builder.setView(layout);
        builder.setCancelable(cancelable);
        // Back or an outside tap only clears the flag; PromptCallback has no cancel method, so the
        // caller hears nothing.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface arg0) {
                showing = false;
            }
        });

        final AlertDialog alertDialog = builder.create();

        // The buttons come from the layout, not from the builder, so a click does not close the
        // dialog by itself; when validation returns false, the dialog stays open and the flag
        // stays set.
        Button sure = (Button) layout.findViewById(R.id.dialog_sure);
        sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // The value is trimmed, so an entry of "  abc " reaches validation and the
                // callback as "abc".
                String result = editText.getEditableText().toString().trim();
                if (validation != null) {
                    if (validation.validate(result)) {
                        callbackSomething(result, pCallBack);
                    }
                } else {
                    callbackSomething(result, pCallBack);
                }
            }

            private void callbackSomething(String result, PromptCallback pCallBack) {
                showing = false;
                alertDialog.dismiss();
                if (pCallBack != null) {
                    pCallBack.do_something(result);
                }
            }
        });

        Button cancel = (Button) layout.findViewById(R.id.dialog_cancel);
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                showing = false;
                // dismiss() does not fire the OnCancelListener, so the flag has to be cleared
                // here.
                alertDialog.dismiss();
            }
        });

        if (isActive(activity)) {
            alertDialog.show();
        } else {
            showing = false;
        }
    }

    /**
     * Callback for alert(): do_something runs on the positive button, and onCancel runs on the
     * negative button or on a cancel.
     */
    public interface AlertCallback {

        public void do_something();

        public void onCancel();
    }

    /**
     * Callback for select(): gets the chosen index, or onCancel when the list is dismissed without
     * a choice.
     */
    public interface SelectCallback {

        public void do_something(int which);

        public void onCancel();
    }

    /**
     * Gets the trimmed text once the sure button is accepted.
     */
    public interface PromptCallback {

        public void do_something(String value);
    }

    /**
     * Gate for the sure button; returning false keeps the prompt open.
     */
    public interface PromptValidation {

        public boolean validate(String value);
    }

    /**
     * activity有效? (未finishing)
     * 
     * @param activity
     * @return
     */
    public static boolean isActive(Activity activity) {
        // Used before every dialog show, since showing a dialog on a finishing activity is not
        // possible.
        return activity != null && !activity.isFinishing();
    }
}
