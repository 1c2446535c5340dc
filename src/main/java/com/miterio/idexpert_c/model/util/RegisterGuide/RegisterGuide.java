/*
 * Runs an Android registration guide as a chain of AlertDialogs. start() offers the guide. List
 * dialogs then ask for the method, the state and the source, and each answer leads to a message
 * dialog, usually with an image and a button that calls back into the RegisterGuideUpdater. The
 * picked indexes are stored in a RegisterGuideBean. Every dialog goes through show(), including
 * the public alert, view, list and loading dialogs, so the single dialog field always holds the
 * latest one and each new dialog replaces the one before it. A dialog is built only while the
 * activity is not finishing.
 */
package com.miterio.idexpert_c.model.util.RegisterGuide;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import app.log.AppLogger;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.view.CommonUI.CommonUI;

import java.util.ArrayList;
import java.util.List;

public class RegisterGuide {

    /**
     * The four choice arrays are static and are refilled from string resources by each constructor
     * call. showGuideListDialog tells which list it is showing by comparing array references with
     * these fields, not by comparing contents.
     */
    public static String[] item_method;
    public static String[] item_state;
    public static String[] item_source;
    public static String[] item_offline_source;
    /**
     * These resource IDs give the button text, and the logged label, whenever an AlertButtonOption
     * has a null name.
     */
    private final int POSITIVE_Default_Name = R.string.dialog_positive;
    private final int NEGATIVE_Default_Name = R.string.dialog_negative;
    private final int NEUTRAL_Default_Name = R.string.dialog_negative;
    /**
     * Holds the dialog most recently passed to show(). show() replaces it, and only destroy() sets
     * it back to null.
     */
    private Dialog dialog;
    /**
     * The guide buttons call openCamera and openIK on this field directly, so setUpdater must run
     * before any of those buttons can be pressed.
     */
    public RegisterGuideUpdater updater;
    /**
     * start() writes this key as true in the default SharedPreferences when the user picks the
     * don't-ask button. Nothing in this class reads it.
     */
    public static final String DONT_ASK_REGISTER_GUIDE = "DONT_ASK_REGISTER_GUIDE";
    private Activity activity;
    private SharedPreferences sharedPreferences;
    /**
     * Collects the index picked at each list step. Method is 0 for portal and 1 for email, and
     * state is 0 for online and 1 for offline. Source is 0 for QR code, 1 for IK and 2 for link,
     * and the offline source list uses the same 0 and 1.
     */
    private RegisterGuideBean bean;

    /**
     * Reads the default shared preferences once. It then builds the choice arrays from the
     * activity's strings, so their text follows the locale in effect when the object is
     * constructed.
     */
    public RegisterGuide(Activity activity) {
        this.activity = activity;
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        this.bean = new RegisterGuideBean();
        // The order of each array fixes the index that ends up in the bean. The branches in
        // showGuideListDialog, however, match the picked text and not the index.
        this.item_method = new String[]{activity.getString(R.string.guide_method_portal), activity.getString(R.string.guide_method_email)};
        this.item_state = new String[]{activity.getString(R.string.guide_state_online), activity.getString(R.string.guide_state_offline)};
        this.item_source = new String[]{activity.getString(R.string.guide_source_qrcode), activity.getString(R.string.guide_source_ik), activity.getString(R.string.guide_source_link)};
        // The offline source list is item_source without the link entry, so it has two items.
        this.item_offline_source = new String[]{activity.getString(R.string.guide_source_qrcode), activity.getString(R.string.guide_source_ik)};
    }

    public void setUpdater(RegisterGuideUpdater updater) {
        this.updater = updater;
    }

    // Shows the new dialog first, then dismisses the one shown before it.
    private void show(AlertDialog alertDialog) {
        alertDialog.show();
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = alertDialog;
    }

    /**
     * Builds one list step of the guide. Which click handler gets attached depends on which static
     * array is passed. Each handler logs the picked text, stores its index in the bean and opens
     * the next step, passing on the same cancelable flag. An array that matches none of the four
     * fields gives a list whose items have no handler.
     */
    private void showGuideListDialog(String title, boolean cancelable, final String[] items) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setCancelable(cancelable);
        // This is a reference comparison, so an array with the same text that is not this exact
        // field falls through every branch.
        if (items == item_method) {
            builder.setItems(items, (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, items[which]);
                bean.setMethod(which);
                String method_portal = activity.getString(R.string.guide_method_portal);
                String method_email = activity.getString(R.string.guide_method_email);

                // The next step is chosen by comparing the picked text with freshly loaded
                // strings. For example, picking index 1 of item_method equals guide_method_email,
                // so the source list opens with the guide_source_title title.
                if (items[which].equals(method_portal)) {
                    String title_state = activity.getString(R.string.guide_state_title);
                    showGuideListDialog(title_state, cancelable, item_state);
                } else if (items[which].equals(method_email)) {
                    String title_method = activity.getString(R.string.guide_source_title);
                    showGuideListDialog(title_method, cancelable, item_source);
                }
            });
        } else if (items == item_state) {
            // Stores the state index (0 online, 1 offline). Online leads straight to the QR-code
            // step, while offline first shows the device key.
            builder.setItems(items, (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, items[which]);
                bean.setState(which);
                String state_online = activity.getString(R.string.guide_state_online);
                String state_offline = activity.getString(R.string.guide_state_offline);

                if (items[which].equals(state_online)) {
                    guide_userPortal_online(cancelable);
                } else if (items[which].equals(state_offline)) {
                    guide_userPortal_offline(cancelable);
                }
            });
        } else if (items == item_source) {
            builder.setItems(items, (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, items[which]);
                // Stores the position in item_source, for example 2 when the link entry is picked.
                // That entry ends the guide with a text-only step.
                bean.setSource(which);
                String source_QR = activity.getString(R.string.guide_source_qrcode);
                String source_ik = activity.getString(R.string.guide_source_ik);
                String source_link = activity.getString(R.string.guide_source_link);

                if (items[which].equals(source_QR)) {
                    guide_email_QRCode(cancelable);
                } else if (items[which].equals(source_ik)) {
                    guide_email_ik(cancelable);
                } else if (items[which].equals(source_link)) {
                    guide_email_link(cancelable);
                }
            });
        } else if (items == item_offline_source) {
            // Offline sources come here after the device-key step. They store their index with the
            // same setSource call as the email list, so only 0 and 1 can occur.
            builder.setItems(items, (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, items[which]);
                bean.setSource(which);
                String source_QR = activity.getString(R.string.guide_source_qrcode);
                String source_ik = activity.getString(R.string.guide_source_ik);
                if (items[which].equals(source_QR)) {
                    guide_userPortal_offline_QRCode(cancelable);
                } else if (items[which].equals(source_ik)) {
                    guide_userPortal_offline_ik(cancelable);
                }
            });
        }
        AlertDialog alertDialog = builder.create();
        // Repeats the finishing check from the top, so the log call is skipped only if the
        // activity started finishing while the dialog was being built.
        if (activity != null && !activity.isFinishing()) {
            CommonUI.log(title, null, items);
        }
        // Going through show() makes this list replace the message or list dialog of the previous
        // step.
        show(alertDialog);
    }

    /**
     * Public list dialog whose item clicks go to the caller's listener. It never calls
     * setCancelable, so it keeps the builder's default, which is cancelable. It does not touch the
     * bean.
     */
    public void showListDialog(String title, final String[] items, DialogInterface.OnClickListener clickListener) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setItems(items, clickListener);
        AlertDialog alertDialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            CommonUI.log(title, null, items);
        }
        show(alertDialog);
    }

    /**
     * Last step for portal plus online. It formats guide_portal_online_message with the portal and
     * QR-code labels, appends the go action text and a newline, and shows the result above the QR
     * image. The positive button asks the updater to open the camera.
     */
    private void guide_userPortal_online(boolean cancelable) {
        String method_portal = activity.getString(R.string.guide_method_portal);
        String source_qrcode = activity.getString(R.string.guide_source_qrcode);
        String action_go = activity.getString(R.string.guide_action_go);
        String guide_string = activity.getString(R.string.guide_portal_online_message, method_portal, source_qrcode);
        guide_string += action_go + "\n";

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The guide_image_view layout supplies the image, and its size is then forced to 138 by
        // 112 dp. At density 2.0 that becomes 276 by 224 pixels.
        View view = inflater.inflate(R.layout.guide_image_view, null);ImageView imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageView.setImageResource(R.drawable.guide_qrcode);
        int height = convertDpToPixel(112), width = convertDpToPixel(138);
        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        // Changing the layout params alone does not resize a view that is already laid out.
        // requestLayout makes the new size take effect at the next measure.
        imageView.requestLayout();

        String btn_go = activity.getString(R.string.dialog_positive);
        AlertButtonOption btnGo = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_go, 0, (dialogInterface, i) -> {
            updater.openCamera();
        });
        showGuideAlertDialog(guide_string, view, cancelable, btnGo);
    }

    /**
     * Portal plus offline step. It shows the stored device key, with a dash inserted, under the
     * offline message. It has no image, and its positive button opens the offline source list
     * instead of ending the guide.
     */
    private void guide_userPortal_offline(boolean cancelable) {
        String guide_string = "";
        String deviceID = sharedPreferences.getString("PREF_DEVICE_ID", null);
        // This needs PREF_DEVICE_ID to be stored with at least five characters, otherwise
        // substring throws. The dash goes after the fifth character, so ABCDEFGH would become
        // ABCDE-FGH.
        deviceID = deviceID.substring(0, 5) + "-" + deviceID.substring(5);

        String method_portal = activity.getString(R.string.guide_method_portal);
        String ik_deviceKey_title = activity.getString(R.string.guide_device_key_title);
        String state_offline = activity.getString(R.string.guide_offline_hint);
        guide_string += activity.getString(R.string.guide_portal_offline_message, method_portal, ik_deviceKey_title, state_offline);
        // A full-width colon separates the key title from the key, the same separator used for the
        // image label in guide_email_ik.
        guide_string += "\n\n" + ik_deviceKey_title + "：" + deviceID;

        String btn_next = activity.getString(R.string.dialog_positive);
        // The offline source list is opened with the cancelable flag captured from this step, so
        // the whole chain keeps the value first given to start().
        AlertButtonOption btnNext = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_next, 0, (dialogInterface, i) -> {
            String title_state = activity.getString(R.string.guide_select_title);
            showGuideListDialog(title_state, cancelable, item_offline_source);
        });
        showGuideAlertDialog(guide_string, null, cancelable, btnNext);
    }


    /**
     * Offline QR-code branch. It uses the same image, size and camera button as the online step,
     * but the message is guide_portal_offline_qrcode_message, loaded without format arguments.
     */
    private void guide_userPortal_offline_QRCode(boolean cancelable) {
        String guide_string = activity.getString(R.string.guide_portal_offline_qrcode_message);
        String action_go = activity.getString(R.string.guide_action_go);
        guide_string += action_go + "\n";

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.guide_image_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageView.setImageResource(R.drawable.guide_qrcode);
        int height = convertDpToPixel(112), width = convertDpToPixel(138);
        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        imageView.requestLayout();

        String btn_go = activity.getString(R.string.dialog_positive);
        AlertButtonOption btnGo = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_go, 0, (dialogInterface, i) -> {
            updater.openCamera();
        });
        showGuideAlertDialog(guide_string, view, cancelable, btnGo);
    }


    /**
     * Offline IK branch, text only. The message is formatted with the portal label, the IK label
     * and the positive button text, and the guide_get_ik button asks the updater to open IK.
     */
    private void guide_userPortal_offline_ik(boolean cancelable) {
        String method_portal = activity.getString(R.string.guide_method_portal);
        String source_ikcode = activity.getString(R.string.guide_source_ik);
        String btn_next = activity.getString(R.string.dialog_positive);
        String guide_string = activity.getString(R.string.guide_portal_offline_ik_message, method_portal, source_ikcode, btn_next);

        String btn_getIK = activity.getString(R.string.guide_get_ik);
        AlertButtonOption btnGetIK = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_getIK, 0, (dialogInterface, i) -> {
            updater.openIK();
        });
        showGuideAlertDialog(guide_string, null, cancelable, btnGetIK);
    }


    /**
     * Email plus QR code step. It is built like the portal steps: a formatted message followed by
     * the go action and a newline, the QR image at 138 by 112 dp, and a button that opens the
     * camera.
     */
    private void guide_email_QRCode(boolean cancelable) {
        String method_email = activity.getString(R.string.guide_method_email);
        String source_QR = activity.getString(R.string.guide_source_qrcode);
        String action_go = activity.getString(R.string.guide_action_go);

        String guide_string = activity.getString(R.string.guide_email_qrcode_message, method_email, source_QR);
        guide_string += action_go + "\n";

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.guide_image_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageView.setImageResource(R.drawable.guide_qrcode);
        int height = convertDpToPixel(112), width = convertDpToPixel(138);
        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        imageView.requestLayout();

        String btn_go = activity.getString(R.string.dialog_positive);
        AlertButtonOption btnGo = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_go, 0, (dialogInterface, i) -> {
            updater.openCamera();
        });
        showGuideAlertDialog(guide_string, view, cancelable, btnGo);
    }

    /**
     * Email plus IK step. It shows the guide_ik image at 300 by 150 dp, makes the label above it
     * visible and sets it to the IK name plus a colon. Its guide_get_ik button asks the updater to
     * open IK.
     */
    private void guide_email_ik(boolean cancelable) {
        String method_email = activity.getString(R.string.guide_method_email);
        String source_ik = activity.getString(R.string.guide_source_ik);
        String btn_next = activity.getString(R.string.dialog_positive);

        String guide_string = activity.getString(R.string.guide_email_ik_message, method_email, source_ik, btn_next);
        guide_string += "\n";

        String btn_getIK = activity.getString(R.string.guide_get_ik);

        // The sizes are computed before inflating, unlike in the QR steps, but are applied the
        // same way. At density 3.0 the image is 900 by 450 pixels.
        int height = convertDpToPixel(150), width = convertDpToPixel(300);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.guide_image_view, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.guide_image);
        imageView.setImageResource(R.drawable.guide_ik);
        imageView.getLayoutParams().height = height;
        imageView.getLayoutParams().width = width;
        TextView textView = (TextView) view.findViewById(R.id.guide_image_label);
        textView.setVisibility(View.VISIBLE);
        textView.setText(source_ik + "：");
        imageView.requestLayout();

        AlertButtonOption btnGetIK = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_getIK, 0, (dialogInterface, i) -> {
            updater.openIK();
        });
        showGuideAlertDialog(guide_string, view, cancelable, btnGetIK);
    }


    /**
     * Email plus link step, the only branch that ends without an updater call. Its positive button
     * has an empty listener, so pressing it only logs the click in the wrapper and closes through
     * AlertDialog's own button handling.
     */
    private void guide_email_link(boolean cancelable) {
        String method_email = activity.getString(R.string.guide_method_email);
        String source_link = activity.getString(R.string.guide_source_link);

        String guide_string = activity.getString(R.string.guide_email_link_message, method_email, source_link);

        String btn_getIK = activity.getString(R.string.dialog_positive);
        AlertButtonOption btnGotIt = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, btn_getIK, 0, (dialogInterface, i) -> {
        });
        showGuideAlertDialog(guide_string, null, cancelable, btnGotIt);
    }

    /**
     * Dismisses the tracked dialog and forgets it, so a later show() has no earlier dialog to
     * dismiss.
     */
    public void destroy() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Closes the tracked dialog but keeps the reference. The next show() calls dismiss on it
     * again, which has no effect on a Dialog that is no longer showing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * Rounds to the nearest pixel. At density 2.625, 112 dp gives exactly 294 px, and 138 dp gives
     * 362.25, which rounds to 362.
     */
    public int convertDpToPixel(float dp) {
        return Math.round(dp * getDensity(activity));
    }

    /**
     * Density is the display's scale factor relative to 160 dpi, read from the given context.
     * convertDpToPixel always passes the activity.
     */
    public float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Entry point of the guide. It shows the start message with a negative button that only closes
     * it and a positive button that opens the method list. When isDontAsk is true it also adds a
     * neutral button that stores DONT_ASK_REGISTER_GUIDE as true. The start dialog is always
     * cancelable, and the cancelable argument applies only to the steps after it. Because
     * isDontAsk is a boxed Boolean, a null value throws when it is unboxed.
     */
    public void start(Boolean isDontAsk, boolean cancelable) {
        String method_go = activity.getString(R.string.guide_start_negative);
        String start_btnGo = activity.getString(R.string.guide_start_positive);

        if (isDontAsk) {
            String dontAsk_btnName = activity.getString(R.string.guide_dont_ask);
            AlertButtonOption btnDontAsk = new AlertButtonOption(AlertButtonOption.Option.NEUTRAL, dontAsk_btnName, 0, (dialogInterface, i) -> {
                // apply() queues the preference write without blocking, and the dialog closes
                // through the normal button handling.
                sharedPreferences.edit().putBoolean(DONT_ASK_REGISTER_GUIDE, true).apply();
            });
            AlertButtonOption btnGo = new AlertButtonOption(AlertButtonOption.Option.NEGATIVE, method_go, 0, (dialogInterface, i) -> {
            });
            AlertButtonOption btnGuide = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, start_btnGo, 0, (dialogInterface, i) -> {
                String title_method = activity.getString(R.string.guide_select_title);
                showGuideListDialog(title_method, cancelable, item_method);
            });
            String guide_string = activity.getString(R.string.guide_start_message);
            // Buttons are passed as neutral, negative, positive, but AlertDialog places them by
            // their type, not in argument order.
            showGuideAlertDialog(guide_string, null, true, btnDontAsk, btnGo, btnGuide);
        } else {
            String guide_string = activity.getString(R.string.guide_start_message);
            AlertButtonOption btnGo = new AlertButtonOption(AlertButtonOption.Option.NEGATIVE, method_go, 0, (dialogInterface, i) -> {
            });
            AlertButtonOption btnGuide = new AlertButtonOption(AlertButtonOption.Option.POSITIVE, start_btnGo, 0, (dialogInterface, i) -> {
                String title_method = activity.getString(R.string.guide_select_title);
                showGuideListDialog(title_method, cancelable, item_method);
            });
            showGuideAlertDialog(guide_string, null, true, btnGo, btnGuide);
        }
    }

    /**
     * Generic message dialog, where a null title falls back to dialog_default_title. Each
     * AlertButtonOption becomes the button of its type. Every button is wrapped so the click is
     * logged before the real listener runs, and an option without a listener gets one that logs
     * its name and dismisses. With no options, a single default positive button is added. Colors
     * are set after the dialog is shown, and the dialog replaces the current one through show().
     */
    public void showAlertDialog(String title, String alertString, boolean cancelable, AlertButtonOption... objAButtonOption) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title == null ? this.activity.getResources().getString(R.string.dialog_default_title) : title);
        builder.setMessage(alertString);
        builder.setCancelable(cancelable);
        // AlertDialog holds one button per type, so a later option of the same type replaces the
        // text and listener of an earlier one.
        if (objAButtonOption.length > 0) {
            for (final AlertButtonOption option : objAButtonOption) {
                DialogInterface.OnClickListener listener;
                // The listener is chosen before the button is built and captured by the wrapper
                // lambda, so it must be effectively final here.
                if (option.getBtnListener() == null) {
                    listener = (dialog, which) -> {
                        switch (option.getOption()) {
                            case POSITIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                                break;
                            case NEGATIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                                break;
                            case NEUTRAL:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                                break;
                        }
                        dialog.dismiss();
                    };
                } else {
                    listener = option.getBtnListener();
                }
                switch (option.getOption()) {
                    case POSITIVE:
                        // A null option name falls back to the default string for its type, both
                        // for the button text and for the logged label.
                        String text = option.getName() == null ? this.activity.getString(POSITIVE_Default_Name) : option.getName();
                        builder.setPositiveButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEGATIVE:
                        text = option.getName() == null ? this.activity.getString(NEGATIVE_Default_Name) : option.getName();
                        builder.setNegativeButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEUTRAL:
                        text = option.getName() == null ? this.activity.getString(NEUTRAL_Default_Name) : option.getName();
                        builder.setNeutralButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                }
            }
        } else {
            // With no options, a single default positive button logs its text and closes the
            // dialog.
            builder.setPositiveButton(this.activity.getString(POSITIVE_Default_Name), (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, activity.getString(POSITIVE_Default_Name));
                dialog.dismiss();
            });
        }
        final AlertDialog alertDialog = builder.create();
        if (objAButtonOption.length > 0) {
            // getButton returns the buttons only once the dialog is shown, so colors are applied
            // in the show listener. A color of 0 keeps the theme color, and continue moves on to
            // the next option without leaving the loop.
            alertDialog.setOnShowListener(dialog -> {
                for (final AlertButtonOption option : objAButtonOption) {
                    switch (option.getOption()) {
                        case POSITIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(option.getColor());
                            break;
                        case NEGATIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(option.getColor());
                            break;
                        case NEUTRAL:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(option.getColor());
                            break;
                    }
                }
            });
        }
        if (this.activity != null && !this.activity.isFinishing()) {
            // Names are logged as given, so an option with a null name contributes null rather
            // than the default text it displays.
            List<String> buttonNames = new ArrayList<>();
            for (AlertButtonOption option : objAButtonOption) {
                buttonNames.add(option.getName());
            }
            CommonUI.log(title, alertString, buttonNames.toArray(new String[0]));
        }
        show(alertDialog);
    }

    /**
     * Same button wiring, coloring and replacement as the titled overload, but it sets no title,
     * so only the message shows.
     */
    public void showAlertDialog(String alertString, boolean cancelable, AlertButtonOption... objAButtonOption) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(alertString);
        builder.setCancelable(cancelable);
        if (objAButtonOption.length > 0) {
            for (final AlertButtonOption option : objAButtonOption) {
                DialogInterface.OnClickListener listener;
                if (option.getBtnListener() == null) {
                    listener = (dialog, which) -> {
                        switch (option.getOption()) {
                            case POSITIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                                break;
                            case NEGATIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                                break;
                            case NEUTRAL:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                                break;
                        }
                        dialog.dismiss();
                    };
                } else {
                    listener = option.getBtnListener();
                }
                switch (option.getOption()) {
                    case POSITIVE:
                        String text = option.getName() == null ? this.activity.getString(POSITIVE_Default_Name) : option.getName();
                        builder.setPositiveButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEGATIVE:
                        text = option.getName() == null ? this.activity.getString(NEGATIVE_Default_Name) : option.getName();
                        builder.setNegativeButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEUTRAL:
                        text = option.getName() == null ? this.activity.getString(NEUTRAL_Default_Name) : option.getName();
                        builder.setNeutralButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                }
            }
        } else {
            builder.setPositiveButton(this.activity.getString(POSITIVE_Default_Name), (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, activity.getString(POSITIVE_Default_Name));
                dialog.dismiss();
            });
        }
        final AlertDialog alertDialog = builder.create();
        if (objAButtonOption.length > 0) {
            alertDialog.setOnShowListener(dialog -> {
                for (final AlertButtonOption option : objAButtonOption) {
                    switch (option.getOption()) {
                        case POSITIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(option.getColor());
                            break;
                        case NEGATIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(option.getColor());
                            break;
                        case NEUTRAL:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(option.getColor());
                            break;
                    }
                }
            });
        }
        if (this.activity != null && !this.activity.isFinishing()) {
            List<String> buttonNames = new ArrayList<>();
            for (AlertButtonOption option : objAButtonOption) {
                buttonNames.add(option.getName());
            }
            // This overload has no title, so the log call passes null in the title position.
            CommonUI.log(null, alertString, buttonNames.toArray(new String[0]));
        }
        show(alertDialog);
    }

    /**
     * Builds the message dialog for every guide step. The guide text fills the title area and the
     * optional view fills the body. Button wiring, coloring and replacement of the current dialog
     * work as in showAlertDialog.
     */
    private void showGuideAlertDialog(String alertString, View view, boolean cancelable, AlertButtonOption... objAButtonOption) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        // The guide text is shown as a custom title view.
        TextView textView = new TextView(this.activity);
        textView.setText(alertString);
        // The padding is in raw pixels (left 100, others 50) and does not scale with density,
        // while the text size of 20 is in sp.
        textView.setPadding(100, 50, 50, 50);
        textView.setGravity(Gravity.LEFT);
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(20);
        builder.setCustomTitle(textView);
        // A null view leaves the body empty, as in the offline device-key, offline IK and link
        // steps.
        if (view != null) {
            builder.setView(view);
        }
        builder.setCancelable(cancelable);
        if (objAButtonOption.length > 0) {
            for (final AlertButtonOption option : objAButtonOption) {
                DialogInterface.OnClickListener listener;
                if (option.getBtnListener() == null) {
                    listener = (dialog, which) -> {
                        switch (option.getOption()) {
                            case POSITIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                                break;
                            case NEGATIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                                break;
                            case NEUTRAL:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                                break;
                        }
                        dialog.dismiss();
                    };
                } else {
                    listener = option.getBtnListener();
                }
                switch (option.getOption()) {
                    case POSITIVE:
                        String text = option.getName() == null ? this.activity.getString(POSITIVE_Default_Name) : option.getName();
                        builder.setPositiveButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEGATIVE:
                        text = option.getName() == null ? this.activity.getString(NEGATIVE_Default_Name) : option.getName();
                        builder.setNegativeButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEUTRAL:
                        text = option.getName() == null ? this.activity.getString(NEUTRAL_Default_Name) : option.getName();
                        builder.setNeutralButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                }
            }
        } else {
            builder.setPositiveButton(this.activity.getString(POSITIVE_Default_Name), (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, activity.getString(POSITIVE_Default_Name));
                dialog.dismiss();
            });
        }
        final AlertDialog alertDialog = builder.create();
        if (objAButtonOption.length > 0) {
            alertDialog.setOnShowListener(dialog -> {
                for (final AlertButtonOption option : objAButtonOption) {
                    switch (option.getOption()) {
                        case POSITIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(option.getColor());
                            break;
                        case NEGATIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(option.getColor());
                            break;
                        case NEUTRAL:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(option.getColor());
                            break;
                    }
                }
            });
        }
        if (this.activity != null && !this.activity.isFinishing()) {
            List<String> buttonNames = new ArrayList<>();
            for (AlertButtonOption option : objAButtonOption) {
                buttonNames.add(option.getName());
            }
            // The guide text goes in as the title argument and the message argument is null,
            // matching where the text is displayed.
            CommonUI.log(alertString, null, buttonNames.toArray(new String[0]));
        }
        show(alertDialog);
    }

    /**
     * Like the titled showAlertDialog, but a caller-supplied view forms the body instead of a
     * message. The view must not already have a parent, because the dialog adds it to its own
     * layout.
     */
    public void showViewDialog(String title, View view, boolean cancelable, AlertButtonOption... objAButtonOption) {
        if (activity == null || activity.isFinishing()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title == null ? this.activity.getResources().getString(R.string.dialog_default_title) : title);
        builder.setCancelable(cancelable);
        // The view is set unconditionally, unlike in showGuideAlertDialog, so a null view gives an
        // empty body.
        builder.setView(view);
        if (objAButtonOption.length > 0) {
            for (final AlertButtonOption option : objAButtonOption) {
                DialogInterface.OnClickListener listener;
                if (option.getBtnListener() == null) {
                    listener = (dialog, which) -> {
                        switch (option.getOption()) {
                            case POSITIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                                break;
                            case NEGATIVE:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                                break;
                            case NEUTRAL:
                                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                                break;
                        }
                        dialog.dismiss();
                    };
                } else {
                    listener = option.getBtnListener();
                }
                switch (option.getOption()) {
                    case POSITIVE:
                        String text = option.getName() == null ? this.activity.getString(POSITIVE_Default_Name) : option.getName();
                        builder.setPositiveButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(POSITIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEGATIVE:
                        text = option.getName() == null ? this.activity.getString(NEGATIVE_Default_Name) : option.getName();
                        builder.setNegativeButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEGATIVE_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                    case NEUTRAL:
                        text = option.getName() == null ? this.activity.getString(NEUTRAL_Default_Name) : option.getName();
                        builder.setNeutralButton(text, (dialog, which) -> {
                            AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, option.getName() == null ? activity.getString(NEUTRAL_Default_Name) : option.getName());
                            listener.onClick(dialog, which);
                        });
                        break;
                }
            }
        } else {
            builder.setPositiveButton(this.activity.getString(POSITIVE_Default_Name), (dialog, which) -> {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, activity.getString(POSITIVE_Default_Name));
                dialog.dismiss();
            });
        }
        final AlertDialog alertDialog = builder.create();
        if (objAButtonOption.length > 0) {
            alertDialog.setOnShowListener(dialog -> {
                for (final AlertButtonOption option : objAButtonOption) {
                    switch (option.getOption()) {
                        case POSITIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(option.getColor());
                            break;
                        case NEGATIVE:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(option.getColor());
                            break;
                        case NEUTRAL:
                            if (option.getColor() == 0) continue;
                            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(option.getColor());
                            break;
                    }
                }
            });
        }
        if (this.activity != null && !this.activity.isFinishing()) {
            List<String> buttonNames = new ArrayList<>();
            for (AlertButtonOption option : objAButtonOption) {
                buttonNames.add(option.getName());
            }
            // Only the title and button names are logged, because the body is a view and has no
            // message text.
            CommonUI.log(title, null, buttonNames.toArray(new String[0]));
        }
        show(alertDialog);
    }

    /**
     * Shows a loading dialog built from the dialog_loading layout with the given text and no
     * buttons. It cannot be cancelled, so it stays up until dismiss(), destroy() or the next
     * show() replaces it.
     */
    public void showLoading(String title, String content) {
        if (activity == null || activity.isFinishing()) return;
        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.dialog_loading, null);
        TextView tvMessage = (TextView) view.findViewById(R.id.loading_message);
        tvMessage.setText(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setView(view);
        builder.setCancelable(false);
        AlertDialog alertDialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            // Passes null for the button names because this dialog adds none.
            CommonUI.log(title, content, null);
        }
        show(alertDialog);
    }

}
