/*
 * Builds, shows and logs Android alert dialogs for one activity: confirmations, lists, edit forms,
 * loading panels and error prompts, each assembled with AlertDialog.Builder from string resources
 * or plain strings. Every method that creates a dialog stores it in the shared dialog field, so
 * dismiss and getDialog act on the most recently built one. The methods that build and start with
 * show display the dialog themselves, except showLoading; the create methods and showLoading
 * return it unshown for the caller. Each built dialog's title, message and button labels go to
 * AppLogger through log, and most button handlers log the pressed label before the caller's
 * listener runs. PIN setup and PIN checks are handed to the SettingPin and Verificationa objects
 * made in the constructor.
 */
package com.miterio.idexpert_c.model.view.CommonUI;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.view.CommonUI.Pin.SettingPin;
import com.miterio.idexpert_c.model.view.CommonUI.Pin.SettingPinCallback;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.CheckVerificationCallback;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Verificationa;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

import app.log.AppLogger;

/**
 * Holds a single dialog slot. Building another dialog overwrites the reference to the previous one
 * without dismissing it, so an older dialog still on screen can then only be closed through its
 * own buttons or a reference the caller kept.
 */
public class CommonUI {

    /**
     * Serves as the builder context and the source of string lookups, and is checked with
     * isFinishing before most show and log steps. All dialogs from this instance attach to it.
     */
    private Activity activity;
    /**
     * Last dialog built by any method here, or whatever setDialog stored; dismiss and getDialog
     * read it. The click lambdas below name their parameter dialog too, which hides this field
     * inside them.
     */
    private Dialog dialog;
    /**
     * Built with a back reference to this instance; checkProtection and setProtection forward to
     * it.
     */
    private Verificationa protectionPin;
    /**
     * Built with a back reference to this instance; showPin forwards to it.
     */
    private SettingPin settingPin;


    /**
     * Both PIN helpers are created eagerly here with the same activity and this instance, so they
     * exist before any PIN method is called.
     */
    public CommonUI(Activity activity) {
        this.activity = activity;
        settingPin = new SettingPin(activity, this);
        protectionPin = new Verificationa(activity, this);
    }

    /**
     * Turns one dialog's content into a JSON string and writes it to AppLogger under the ALERT
     * category; it is static so it needs no instance. Null fields become the literal text null,
     * and the button array is flattened with Arrays.toString, so title Delete, no message and
     * buttons Cancel and OK give title Delete, message null and options [Cancel, OK].
     */
    public static void log(String title, String message, String[] arr_button) {
        JSONObject json = new JSONObject();
        String log;
        try {
            json.put("title", title == null ? "null" : title);
            json.put("message", message == null ? "null" : message);
            json.put("options", arr_button == null ? "null" : Arrays.toString(arr_button));
            log = json.toString();
        } catch (Exception e) {
            log = e.toString();
        }
        AppLogger.getInstance().log(AppLogger.LogCategory.ALERT, 1, log);
    }

    /**
     * Passes every argument unchanged to protectionPin; no dialog is built here and the dialog
     * field is not touched.
     */
    public void checkProtection(String body, String body_positiveButton, String title, String button_Positive, final CheckVerificationCallback verificationCallback) {
        protectionPin.checkVerification(body, body_positiveButton, title, button_Positive, verificationCallback);
    }

    /**
     * Builds a non-cancelable form around the caller's view with Cancel and OK buttons. Both go to
     * one listener, which tells them apart by which: DialogInterface.BUTTON_NEGATIVE or
     * BUTTON_POSITIVE. The dialog is returned unshown, so the caller must call show.
     */
    public Dialog createEditDialog(String title, View view, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setView(view);
        // Here dialog is the lambda parameter, the DialogInterface that was clicked. It hides the
        // field, so the listener gets the dialog actually clicked even if the field has been
        // overwritten since.
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            // Logging reads a string resource, so it is skipped once the activity is finishing.
            // The listener still runs either way.
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.ok)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        // With cancel disabled, back and outside touches do nothing, so the two buttons are the
        // only way out.
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            // The dialog content is logged when it is built, even though the caller may never show
            // it.
            log(title, null, new String[]{activity.getString(android.R.string.cancel), activity.getString(android.R.string.ok)});
        }
        return dialog;
    }

    /**
     * List variant that gives item taps straight to the caller's listener with the tapped index.
     * Unlike the other list builders, item choices are not logged here. The dialog is returned
     * unshown.
     */
    public Dialog createListDialog(String title, String[] items, boolean isCancelable, DialogInterface.OnClickListener itemsClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setItems(items, itemsClickListener);
        builder.setCancelable(isCancelable);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, null, items);
        }
        return dialog;
    }

    /**
     * Closes the stored dialog only when it exists, is showing and the given activity is not
     * finishing. The check uses the argument, not the field, so the argument must not be null. A
     * null or already closed dialog makes this a no-op.
     */
    public void dismiss(Activity activity) {
        if (!activity.isFinishing() && dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Returns whatever the last builder or setDialog stored. This may be a dialog already
     * dismissed, or null if nothing was built yet.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Replaces the stored reference, so a later dismiss targets this dialog instead; passing null
     * makes dismiss a no-op.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Expects at least four params. params[0] and params[1] go to setMessage, and params[2] and
     * params[3] go to setSecond_message. showSetPin is called only after that, so the texts are in
     * place first. With fewer than four values, ArrayIndexOutOfBoundsException is thrown before
     * anything is shown.
     */
    public void setProtection(SetVerificationCallback verificationCallback, String... params) {
        // SET PIN
        protectionPin.setMessage(params[0], params[1]);
        protectionPin.setSecond_message(params[2], params[3]);
        protectionPin.showSetPin(verificationCallback);
    }

    /**
     * One-button OK alert titled with R.string.alert_title. Unlike most methods here, it returns
     * before creating a builder when the activity is null or finishing, so nothing is stored or
     * logged in that case.
     */
    public void showAlertDialog(int msg_id, DialogInterface.OnClickListener onClickListener) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        String title = this.activity.getResources().getString(R.string.alert_title);
        builder.setTitle(title);
        builder.setMessage(msg_id);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.ok)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        dialog = builder.create();
        // The dialog is shown before logging. The message text is read again from resources for
        // the log because the builder was given only the id.
        dialog.show();
        if (activity != null && !activity.isFinishing()) {
            log(title, this.activity.getResources().getString(msg_id), new String[]{activity.getString(android.R.string.ok)});
        }
    }

    /**
     * Three-button prompt whose labels come from the dialog_never_again positive, negative and
     * neutral resources. All three buttons call the same listener, so the caller must branch on
     * which: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    public void showAlertDialogHasNeverAgain(int titleId, int msgId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(titleId);
        builder.setMessage(msgId);
        builder.setCancelable(false);
        // The id is held in a local so the click lambda can capture it and log the label that was
        // pressed.
        int positiveTextId = R.string.dialog_never_again_positive;
        builder.setPositiveButton(this.activity.getResources().getText(positiveTextId).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(positiveTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });

        int negativeTextId = R.string.dialog_never_again_negative;
        builder.setNegativeButton(this.activity.getResources().getText(negativeTextId).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(negativeTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });

        int neutralTextId = R.string.dialog_never_again_neutral;
        builder.setNeutralButton(this.activity.getResources().getText(neutralTextId).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(neutralTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });

        // The dialog is created and shown only for a live activity. Otherwise nothing is shown or
        // logged, and the dialog field keeps its previous value.
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(activity.getString(titleId), activity.getString(msgId), new String[]{activity.getString(positiveTextId), activity.getString(negativeTextId), activity.getString(neutralTextId)});
            }
        }
    }

    /**
     * Message-only dialog. btnLeftTextId goes on the negative slot and btnRightTextId on the
     * positive slot, so left and right map to Android's negative and positive buttons. One
     * listener serves both and tells them apart by which.
     */
    public void showAlertDialogNoTitle(int msgId, int btnRightTextId, int btnLeftTextId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msgId);
        builder.setCancelable(false);
        builder.setNegativeButton(btnLeftTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnLeftTextId)));
            }

            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(btnRightTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                // Labels are logged left first, then right, which follows the parameter names
                // rather than the argument order (right comes before left in the signature).
                log(null, activity.getString(msgId), new String[]{activity.getString(btnLeftTextId), activity.getString(btnRightTextId)});
            }
        }
    }

    /**
     * One confirm button, plus a Cancel button when isNegtive is true. The button list is filled
     * next to the builder calls, so the logged options match the buttons added: with isNegtive
     * false it holds only the confirm label, and with true the confirm label then Cancel.
     */
    public void showAlertDialogWithPositive(int title, int msg, int btnRightTextId, DialogInterface.OnClickListener onClickListener, boolean isNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(btnRightTextId));
        builder.setPositiveButton(this.activity.getResources().getText(btnRightTextId).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            } else {
                dialog.dismiss();
            }
        });
        if (isNegtive) {
            button.add(activity.getString(android.R.string.cancel));
            // This Cancel button only logs and closes. The caller's listener is never told about
            // it.
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                dialog.dismiss();
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(activity.getString(title), activity.getString(msg), button.toArray(new String[0]));
            }
        }
    }

    /**
     * btnRightTextId and btnLeftTextId are Strings here and are used directly as labels and log
     * text. The left text goes on the neutral button rather than the negative one, so the listener
     * sees BUTTON_NEUTRAL or BUTTON_POSITIVE in which.
     */
    public void showFidoAlertDialogNoTitle(String msg,String btnRightTextId , String btnLeftTextId, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(btnLeftTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", btnLeftTextId));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);

            }
        });

        builder.setPositiveButton(btnRightTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", btnRightTextId));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(null, msg, new String[]{btnLeftTextId, btnRightTextId});
            }
        }
    }

    /**
     * Error prompt with up to three buttons. A dismiss button is always added, a negative button
     * only when noClick is given, and a neutral button only when yesClick is given. The button
     * list collects only the optional labels, so the logged options leave out the dismiss label.
     */
    public void showFidoError(String title, String msg,DialogInterface.OnClickListener noClick,DialogInterface.OnClickListener yesClick,Profile profile){

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);

        // The dismiss button never reaches a caller listener; it only logs and closes.
        builder.setPositiveButton(R.string.fido_error_dismiss, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(R.string.fido_error_dismiss)));
            }
            dialog.dismiss();
        });

        ArrayList<String> button = new ArrayList<>();
        if (noClick != null) {
            button.add(this.activity.getString(R.string.fido_error_negative));
            builder.setNegativeButton(R.string.fido_error_negative, (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(R.string.fido_error_negative)));
                }
                noClick.onClick(dialog, which);
            });
        }
        if (yesClick != null) {
            // Choosing the neutral label: the default text is replaced with the fido variant when
            // the profile's fido mode is 2 or 3, and that in turn with the otp variant when OTP
            // protection is also 1. So mode 3 with OTP 1 gives fido_error_neutral_otp, and mode 3
            // with OTP 0 gives fido_error_neutral_fido. Mode 1 or a null profile keeps
            // fido_error_neutral whatever the OTP flag is.
            String neutral = activity.getString(R.string.fido_error_neutral);
            if(profile != null && ( profile.getFidoMode() == 2 || profile.getFidoMode() == 3 )){
                neutral = activity.getString(R.string.fido_error_neutral_fido);
                if(profile.getEnableOtpProtection() == 1){
                    neutral = activity.getString(R.string.fido_error_neutral_otp);
                }
            }
            button.add(neutral);
            // Copied into an effectively final local because neutral is reassigned above, and a
            // lambda may capture only effectively final variables.
            String finalNeutral = neutral;
            builder.setNeutralButton(neutral, (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", finalNeutral));
                }
                yesClick.onClick(dialog, which);
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, button.toArray(new String[0]));
            }
        }
    }

    /**
     * Builds a non-cancelable dialog around the dialog_loading layout, with msg set in its
     * loading_message view. It does not call show; the caller shows the returned dialog. Since it
     * has no buttons and cannot be cancelled, the caller must also close it through dismiss or the
     * returned reference.
     */
    public Dialog showLoading(String title, String msg) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View progressview = inflater.inflate(R.layout.dialog_loading, null);
        ((TextView) progressview.findViewById(R.id.loading_message)).setText(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setView(progressview);
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            // Logged with a null button array, which log records as the text null.
            log(title, msg, null);
        }
        return dialog;
    }

    /**
     * Forwards to settingPin. Unlike setProtection, it sets no message texts first.
     */
    public void showPin(SettingPinCallback settingPinCallback) {
        settingPin.showSetPin(settingPinCallback);
    }

    /**
     * Unlike the Dialog-returning list builders with the same name, this void overload shows the
     * list at once. Title and message share one custom title view joined by a newline, so title
     * Choose and msg Pick one appear as two lines, Choose above Pick one.
     */
    public void createListDialog(String title, String msg, final String[] items, boolean isCancelable, DialogInterface.OnClickListener itemsClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View titleview = inflater.inflate(R.layout.dialog_list_title, null);
        TextView title_textview = titleview.findViewById(R.id.list_title);
        title_textview.setText(title + "\n" + msg);
        builder.setCustomTitle(titleview);
        // Each tap logs the item's text, items[which], before passing the index to the listener.
        // which is the position in the same array, so the two stay aligned.
        builder.setItems(items, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", items[which]));
            }
            if (itemsClickListener != null) {
                itemsClickListener.onClick(dialog, which);
            }
        });
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, msg, items);
        }
        // Cancelability is set on the created dialog after logging, not through the builder.
        dialog.setCancelable(isCancelable);
        // Shown unconditionally; only the logging above depends on the activity being alive.
        dialog.show();
    }

    /**
     * Same as the String-title edit builder, except the title is a resource id, which is resolved
     * to text only for the log entry.
     */
    public Dialog createEditDialog(int title, View view, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setView(view);
        builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.ok)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(this.activity.getResources().getString(title), null, new String[]{activity.getString(android.R.string.cancel), activity.getString(android.R.string.ok)});
        }
        return dialog;
    }

    /**
     * Yes button always; Cancel only when isNegtive is true, and both call the same listener.
     * isNegtive is a boxed Boolean that the if unboxes, so passing null throws
     * NullPointerException.
     */
    public void showAlertDialogNoTitle(int msgId, DialogInterface.OnClickListener onClickListener, Boolean isNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msgId);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(android.R.string.yes));
        builder.setPositiveButton(this.activity.getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.yes)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (isNegtive) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, which);
                }
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(null, activity.getString(msgId), button.toArray(new String[0]));
            }
        }
    }

    /**
     * Same layout as the String overload, but the labels are resource ids and the neutral (left)
     * button gets cancelColor as its text colour. cancelColor is a resolved colour value, not a
     * resource id, because setTextColor takes the colour itself.
     */
    public  void showFidoAlertDialogNoTitle(String msg,int btnRightTextId , int btnLeftTextId,int cancelColor, DialogInterface.OnClickListener onClickListener){
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNeutralButton(btnLeftTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnLeftTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);

            }
        });

        builder.setPositiveButton(btnRightTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            // Kept as an AlertDialog local because getButton is declared on AlertDialog, not on
            // the Dialog type of the field.
            AlertDialog alert = builder.create();
            // The neutral button can only be tinted once the dialog is shown
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    alert.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(cancelColor);

                }
            });
            dialog = alert;
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(null, msg, new String[]{activity.getString(btnLeftTextId), activity.getString(btnRightTextId)});
            }
        }

    }

    /**
     * Two-button dialog with separate listeners: noClick for the left, negative button and
     * yesClick for the right, positive one. Whether back or an outside touch can close it follows
     * hasTitle; the title is set from title either way.
     */
    public void showAlertDialog(String title, String msg, int btnLeftTextId, int btnRightTextId,DialogInterface.OnClickListener noClick,DialogInterface.OnClickListener yesClick,boolean hasTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(hasTitle);
        builder.setNegativeButton(btnLeftTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnLeftTextId)));
            }
            if (noClick != null) {
                noClick.onClick(dialog, which);

            }
        });

        builder.setPositiveButton(btnRightTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (yesClick != null) {
                yesClick.onClick(dialog, which);
            }
        });

        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, new String[]{activity.getString(btnLeftTextId), activity.getString(btnRightTextId)});
            }
        }
    }

    /**
     * Resource-id twin of showLoading(String, String). Both ids are resolved to text for the log,
     * and the dialog is likewise returned unshown.
     */
    public Dialog showLoading(int title, int msg) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        View progressview = inflater.inflate(R.layout.dialog_loading, null);
        ((TextView) progressview.findViewById(R.id.loading_message)).setText(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setView(progressview);
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(activity.getString(title), activity.getString(msg), null);
        }
        return dialog;
    }

    /**
     * Plain-string form of the confirm dialog: btnRightText labels the confirm button and is
     * logged as given. As in the id form, a null listener makes the confirm button close the
     * dialog, and Cancel only closes it.
     */
    public void showAlertDialogWithPositive(String title, String msg, String btnRightText, DialogInterface.OnClickListener onClickListener, boolean isNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(btnRightText);
        builder.setPositiveButton(btnRightText, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", btnRightText));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            } else {
                dialog.dismiss();
            }
        });
        if (isNegtive) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                dialog.dismiss();
            });
        }

        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, button.toArray(new String[0]));
            }
        }
    }

    /**
     * List builder that logs: each tap records items[which] and then calls the listener.
     * Cancelability is left at the AlertDialog.Builder default, which is cancelable, and the
     * dialog is returned unshown.
     */
    public Dialog createListDialog(String title, String[] items, DialogInterface.OnClickListener itemsClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setItems(items, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", items[which]));
            }

            if (itemsClickListener != null) {
                itemsClickListener.onClick(dialog, which);
            }
        });
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, null, items);
        }
        return dialog;
    }

    /**
     * Edit form with caller-chosen labels: leftBtnId goes on the negative slot and rightBtnId on
     * the positive slot, with one listener for both. It is non-cancelable and returned unshown.
     */
    public Dialog createEditDialog(String title, int leftBtnId, int rightBtnId, View view, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setView(view);
        builder.setNegativeButton(leftBtnId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(leftBtnId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(rightBtnId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(rightBtnId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, null, new String[]{activity.getString(leftBtnId), activity.getString(rightBtnId)});
        }
        return dialog;
    }

    /**
     * The only method here that both shows its dialog and returns it. It returns null when the
     * activity is null or finishing, in which case nothing was created or stored.
     */
    public Dialog showAlertDialog(String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        String title = this.activity.getResources().getString(R.string.alert_title);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        // With no listener given, a default one logs OK and dismisses. A listener from the caller
        // is installed as is, so in that case the press is not logged by this class.
        if (onClickListener == null) {
            onClickListener = (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.ok)));
                }
                dialog.dismiss();
            };
        }
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, new String[]{activity.getString(android.R.string.ok)});
            }
            return dialog;
        } else {
            return null;
        }
    }

    /**
     * Fixed Yes and Cancel pair on one listener; the caller tells them apart by which,
     * BUTTON_POSITIVE or BUTTON_NEGATIVE.
     */
    public void showAlertDialogNoTitle(String msg, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(this.activity.getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.yes)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(null, msg, new String[]{activity.getString(android.R.string.yes), activity.getString(android.R.string.cancel)});
            }
        }
    }

    /**
     * Uses R.string.alert_title as the title. Unlike the two other confirm overloads, there is no
     * dismiss fallback for a null listener; the click is only logged.
     */
    public void showAlertDialogWithPositive(String msg, int btnRightTextId, DialogInterface.OnClickListener onClickListener, boolean isNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.activity.getResources().getString(R.string.alert_title));
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(btnRightTextId));
        builder.setPositiveButton(this.activity.getResources().getText(btnRightTextId).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (isNegtive) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                dialog.dismiss();
            });
        }

        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(this.activity.getResources().getString(R.string.alert_title), msg, button.toArray(new String[0]));
            }
        }
    }

    /**
     * Like the id-labelled edit form, but it also sets a message above the caller's view. Title
     * and message go to the log as given.
     */
    public Dialog createEditDialog(String title, String message, int leftBtnId, int rightBtnId, View view, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(view);
        builder.setNegativeButton(leftBtnId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(leftBtnId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(rightBtnId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(rightBtnId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, message, new String[]{activity.getString(leftBtnId), activity.getString(rightBtnId)});
        }
        return dialog;
    }

    /**
     * Single-button alert with a caller-chosen label; the listener, if any, receives
     * BUTTON_POSITIVE in which.
     */
    public void showAlertDialog(String title, String msg, int rightBtnId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setPositiveButton(rightBtnId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(rightBtnId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, new String[]{activity.getString(rightBtnId)});
            }
        }
    }

    /**
     * All-string edit form: the labels are used directly for the buttons and the log entries, with
     * no resource lookups.
     */
    public Dialog createEditDialog(String title, String message, String leftBtnText, String rightBtnText, View view, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setView(view);
        builder.setNegativeButton(leftBtnText, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", leftBtnText));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(rightBtnText, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", rightBtnText));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setCancelable(false);
        dialog = builder.create();
        if (activity != null && !activity.isFinishing()) {
            log(title, message, new String[]{leftBtnText, rightBtnText});
        }
        return dialog;
    }

    /**
     * Yes plus an optional Cancel chosen by isOk, and both buttons call the same listener. The
     * title and message ids are resolved to text only for logging. With isOk true, the logged
     * options list the yes label and then the cancel label.
     */
    public void showAlertDialog(int title, int msg, DialogInterface.OnClickListener onClickListener, boolean isOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(android.R.string.yes));
        builder.setPositiveButton(this.activity.getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.yes)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (isOk) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, which);
                }
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(activity.getString(title), activity.getString(msg), button.toArray(new String[0]));
            }
        }
    }

    /**
     * Same as the previous overload, except msg is a plain string and is logged as given.
     */
    public void showAlertDialog(int title, String msg, DialogInterface.OnClickListener onClickListener, boolean isOk) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(android.R.string.yes));
        builder.setPositiveButton(this.activity.getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.yes)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (isOk) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, which);
                }
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(activity.getString(title), msg, button.toArray(new String[0]));
            }
        }
    }

    /**
     * Untitled two-button dialog with separate listeners: onClickListener for the left, negative
     * button and onClickListener2 for the right, positive one. isCancelable decides whether back
     * or an outside touch can close it.
     */
    public void showAlertDialog(String msg, String btnLeftText, String btnRightText, DialogInterface.OnClickListener onClickListener, DialogInterface.OnClickListener onClickListener2, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(msg);
        builder.setCancelable(isCancelable);
        builder.setNegativeButton(btnLeftText, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", btnLeftText));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);

            }
        });

        builder.setPositiveButton(btnRightText, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", btnRightText));
            }
            if (onClickListener2 != null) {
                onClickListener2.onClick(dialog, which);
            }
        });

        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(null, msg, new String[]{btnLeftText, btnRightText});
            }
        }
    }

    /**
     * String-title Yes dialog with an optional Cancel chosen by isNegtive; both buttons share the
     * listener, and the log lists only the buttons added.
     */
    public void showAlertDialog(String title, String msg, DialogInterface.OnClickListener onClickListener, boolean isNegtive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        ArrayList<String> button = new ArrayList<>();
        button.add(activity.getString(android.R.string.yes));
        builder.setPositiveButton(this.activity.getResources().getText(android.R.string.yes).toString(), (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.yes)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });

        if (isNegtive) {
            button.add(activity.getString(android.R.string.cancel));
            builder.setNegativeButton(this.activity.getResources().getText(android.R.string.cancel).toString(), (dialog, which) -> {
                if (activity != null && !activity.isFinishing()) {
                    AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(android.R.string.cancel)));
                }
                if (onClickListener != null) {
                    onClickListener.onClick(dialog, which);
                }
            });
        }
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(title, msg, button.toArray(new String[0]));
            }
        }
    }

    /**
     * Titled form of the four-argument showAlertDialogNoTitle: the right label goes on the
     * positive slot and the left on the negative, one listener is shared, and the log lists left
     * before right.
     */
    public void showAlertDialog(int title, int msg, int btnRightTextId, int btnLeftTextId, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setCancelable(false);
        builder.setNegativeButton(btnLeftTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnLeftTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        builder.setPositiveButton(btnRightTextId, (dialog, which) -> {
            if (activity != null && !activity.isFinishing()) {
                AppLogger.getInstance().log(AppLogger.LogCategory.ALERT_ACTION, 1, String.format("%s", activity.getString(btnRightTextId)));
            }
            if (onClickListener != null) {
                onClickListener.onClick(dialog, which);
            }
        });
        if (activity != null && !activity.isFinishing()) {
            dialog = builder.create();
            dialog.show();
            if (activity != null && !activity.isFinishing()) {
                log(activity.getString(title), activity.getString(msg), new String[]{activity.getString(btnLeftTextId), activity.getString(btnRightTextId)});
            }
        }
    }
}
