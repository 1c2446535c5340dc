/*
 * Builds and shows Android AlertDialogs for one host Activity: a loading box with a custom layout,
 * edit dialogs that wrap a caller's view, a list picker, and many alert variants that differ in
 * title, message and button set. Every builder method stores the dialog it creates in the shared
 * dialog field, replacing the previous one, so getDialog and dismiss act only on the latest
 * dialog. The showLoading and create methods return the dialog without showing it, so the caller
 * must call show(). The show methods build the dialog, then create and show it only while the
 * activity is not finishing. Nearly every path passes its title and message text to log.
 */
package com.miterio.idexpert_c.model.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import c3.c_2;

import com.miterio.idexpert_c.R;

public class CommonUI {
    /**
     * The host used to build every dialog, resolve string resources and supply the class that log
     * passes on.
     */
    private Activity activity;
    /**
     * The most recently created dialog. Each create or show call overwrites it, so an earlier
     * dialog that is still on screen is no longer reachable through getDialog or dismiss.
     */
    private Dialog dialog;

    public CommonUI(Activity activity){
        this.activity=activity;
    }

    /**
     * Inflates layout p, puts message into its C0 text view and returns the dialog unshown. With
     * cancelable false, back and outside taps do nothing, so the caller must dismiss it through
     * dismiss(Activity) or the returned dialog.
     */
    public Dialog showLoading(String title,String message){
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.p, null);
        TextView percentage = (TextView)promptsView.findViewById(R.id.C0);
        percentage.setText(message);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.create();
        log(title,message);
        return dialog;
    }

    /**
     * Same as the String overload, but title and message are resource IDs. setTitle(int) and
     * setText(int) resolve them, and log needs the resolved text, so it calls getString on each.
     */
    public Dialog showLoading(int title,int message){
        LayoutInflater li = LayoutInflater.from(activity);
        View promptsView = li.inflate(R.layout.p, null);
        TextView percentage = (TextView)promptsView.findViewById(R.id.C0);
        percentage.setText(message);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder.setCancelable(false);
        dialog = alertDialogBuilder.create();
        log(activity.getString(title),activity.getString(message));
        return dialog;
    }

    /**
     * Both buttons share one listener, so it must tell them apart by the which argument
     * (BUTTON_NEGATIVE or BUTTON_POSITIVE). AlertDialog buttons close the dialog after the
     * listener runs. The message passed to log is empty, so the entry holds only the title, for
     * example "[Alert] :Rename".
     */
    public Dialog createEditDialog(String title, View promptsView, DialogInterface.OnClickListener mDialogListener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setNegativeButton(android.R.string.cancel, mDialogListener)
                .setPositiveButton(android.R.string.ok, mDialogListener)
                .setCancelable(false);
        dialog = alertDialogBuilder.create();
        log(title,"");
        return dialog;
    }

    /**
     * Like the String edit dialog, but the title and both button labels are string resource IDs
     * chosen by the caller instead of the system cancel and OK strings.
     */
    public Dialog createEditDialog(int title,int negativeButton,int positiveButton, View promptsView, DialogInterface.OnClickListener mDialogListener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setNegativeButton(negativeButton, mDialogListener)
                .setPositiveButton(positiveButton, mDialogListener)
                .setCancelable(false);
        dialog = alertDialogBuilder.create();
        log(activity.getResources().getString(title),"");
        return dialog;
    }

    /**
     * Resource-title variant that keeps the system cancel and OK labels. log needs text, so the
     * title ID is resolved through getResources.
     */
    public Dialog createEditDialog(int title, View promptsView, DialogInterface.OnClickListener mDialogListener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setView(promptsView);
        alertDialogBuilder
                .setNegativeButton(android.R.string.cancel, mDialogListener)
                .setPositiveButton(android.R.string.ok, mDialogListener)
                .setCancelable(false);
        dialog = alertDialogBuilder.create();
        log(activity.getResources().getString(title),"");
        return dialog;
    }


    /**
     * Returns an unshown item picker. Here which is the index of the tapped entry in menu, for
     * example 2 for menu[2]. Unlike the other builders it never calls setCancelable, so the
     * builder's default lets back or an outside tap close it.
     */
    public Dialog createListDialog(String title, String[] menu, DialogInterface.OnClickListener mDialogListener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder
                .setItems(menu, mDialogListener);
        dialog = alertDialogBuilder.create();
        log(title,"");
        return dialog;
    }

    /**
     * The title is always the S1 string and message is a resource ID. Nothing is returned, so
     * callers reach the shown dialog through getDialog.
     */
    public void showAlertDialog(final int message,final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        String alert = activity.getResources().getString(R.string.S1);
        alertDialogBuilder.setTitle(alert);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener);
        // When the activity is finishing the dialog is neither created nor shown, so the dialog
        // field keeps its previous value.
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(alert,activity.getResources().getString(message));
        }
    }

    /**
     * Returns the shown dialog, or null when the activity is finishing, so callers must null-check
     * the result. A null listener is replaced by one that only dismisses, so OK always closes the
     * dialog.
     */
    public Dialog showAlertDialog(final String message,final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        String alert = activity.getResources().getString(R.string.S1);
        alertDialogBuilder.setTitle(alert);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, listener == null ? (dialog, which) -> dialog.dismiss():listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(alert,message);
            return dialog;
        }
        return null;
    }

    /**
     * A single button whose label is the positiveButton resource ID. Unlike the String overload
     * above, the listener is passed through as given.
     */
    public void showAlertDialog(final  String title, final  String message,final int positiveButton,final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);


        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(positiveButton, listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(title,message);
        }
    }


    /**
     * Yes and, when needNegative is true, cancel both report to the same listener. It must check
     * which, because BUTTON_POSITIVE and BUTTON_NEGATIVE arrive through one callback.
     */
    public void showAlertDialog(final String title, final String message,final DialogInterface.OnClickListener listener,boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);


        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(android.R.string.yes).toString(), listener);
        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(title,message);
        }
    }

    /**
     * Resource-ID form of the yes/cancel dialog. The IDs are resolved separately for the log entry
     * because the builder keeps no text to read back.
     */
    public void showAlertDialog(final int title, final int message,final DialogInterface.OnClickListener listener,boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);


        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(android.R.string.yes).toString(), listener);
        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(activity.getString(title),activity.getString(message));
        }
    }

    /**
     * The caller picks both button labels. log receives a null title, so only the message text is
     * recorded, for example "[Alert] :Saved".
     */
    public void showAlertDialog(final int title, final int message, final int positiveButton, final int negativeButton, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton(negativeButton, listener)
                .setPositiveButton(positiveButton, listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,activity.getString(message));
        }
    }

    /**
     * The negative button has its own listener that only dismisses, so the caller's listener hears
     * only the positive click. A null listener falls back to plain dismiss. The log entry takes
     * its title from the S1 string, not from title.
     */
    public void showAlertDialogWithPositive(final int title, final int message,final int positiveButton,final DialogInterface.OnClickListener listener, final boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(positiveButton).toString(), listener == null ? new DialogInterface.OnClickListener() {
                    @Override
            	    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } : listener);
        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), new DialogInterface.OnClickListener() {
                @Override
        	    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(activity.getString(R.string.S1),activity.getString(message));
        }
    }

    /**
     * The title is fixed to S1. Unlike the other WithPositive overloads, listener is passed
     * unchanged, so a null one leaves the positive button to close the dialog without a callback.
     * Cancel, if present, only dismisses.
     */
    public void showAlertDialogWithPositive(final String message,final int positiveButton,final DialogInterface.OnClickListener listener, final boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.S1));
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(positiveButton).toString(), listener);
        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,message);
        }
    }

    /**
     * String form of the WithPositive dialog. The positive label is given as text, and null
     * listeners fall back to dismiss as in the resource-ID form.
     */
    public void showAlertDialogWithPositive(String title, String message,String positiveButton,final DialogInterface.OnClickListener listener, final boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(positiveButton, listener == null ? new DialogInterface.OnClickListener() {
                    @Override
            	    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                } : listener);
        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), new DialogInterface.OnClickListener() {
                @Override
        	    public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(activity.getString(R.string.S1),message);
        }
    }


    /**
     * There is no title and both buttons are always present. They share the listener, so the
     * caller must branch on which.
     */
    public void showAlertDialogNoTitle(final String message,final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(android.R.string.yes).toString(), listener)
                .setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,message);
        }
    }

    /**
     * needNegative is a boxed Boolean, so passing null throws NullPointerException when the if
     * unboxes it.
     */
    public void showAlertDialogNoTitle(final int message,final DialogInterface.OnClickListener listener,Boolean needNegative){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(android.R.string.yes).toString(), listener);

        if(needNegative)
            alertDialogBuilder.setNegativeButton(activity.getResources().getText(android.R.string.cancel).toString(), listener);

        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,activity.getString(message));
        }
    }

    /**
     * Title-less dialog with caller-chosen button labels. The negative button is set before the
     * positive one, but that order does not change where AlertDialog places them.
     */
    public void showAlertDialogNoTitle(final int message,final int positiveButton,final int negativeButton,final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setNegativeButton(negativeButton, listener)
                .setPositiveButton(positiveButton, listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,activity.getString(message));
        }

    }
    /**
     * Three buttons (b3 positive, B negative, b0 neutral) share one listener, which tells them
     * apart through which: BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL.
     */
    public void showAlertDialogHasNeverAgain(final int title, final int message, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(R.string.b3).toString(), listener)
                .setNegativeButton(activity.getResources().getText(R.string.B).toString(),listener)
                .setNeutralButton(activity.getResources().getText(R.string.b0).toString(), listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(activity.getString(title),activity.getString(message));
        }

    }

    /**
     * Same three-button layout as above with no title. log gets a null title, so the entry holds
     * only the resolved message.
     */
    public void showAlertDialogNoTitleHasNeverAgain(final int message, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(activity.getResources().getText(R.string.b3).toString(), listener)
                .setNegativeButton(activity.getResources().getText(R.string.B).toString(),listener)
                .setNeutralButton(activity.getResources().getText(R.string.b0).toString(), listener);
        if(activity != null && !activity.isFinishing()) {
            dialog = alertDialogBuilder.create();
            dialog.show();
            log(null,activity.getString(message));
        }

    }


    /**
     * The neutral button is recolored, and the OnShowListener is needed because getButton returns
     * null until the dialog has been shown. textColor is passed straight to setTextColor, so it
     * must be a color value such as 0xFFFF0000, not a color resource ID.
     */
    public void showFidoAlertDialogNoTitle(final String message, final String positiveTitle, final String neutralTitle,final int textColor, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setNeutralButton(neutralTitle, listener)
                .setPositiveButton(positiveTitle, listener);

        if(activity != null && !activity.isFinishing()) {
            // A local AlertDialog is kept, rather than only the field, because getButton is an
            // AlertDialog method and the inner class captures this variable.
            AlertDialog alert = alertDialogBuilder.create();
            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(textColor);
                }
            });
            dialog = alert;
            alert.show();
            log(null,message);
        }
    }

    /**
     * Same as the String overload, except the button labels are string resource IDs. The message
     * stays a String, so log receives it directly.
     */
    public void showFidoAlertDialogNoTitle(final String message, final int positiveTitleRes, final int neutralTitleRes, final int textColor, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setNeutralButton(neutralTitleRes, listener)
                .setPositiveButton(positiveTitleRes, listener);

        if(activity != null && !activity.isFinishing()) {
            AlertDialog alert = alertDialogBuilder.create();
            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(textColor);
                }
            });
            dialog = alert;
            alert.show();
            log(null,message);
        }
    }

    /**
     * Fully resource-based form. The message ID is resolved for log, and textColor still has to be
     * a color value, not an ID.
     */
    public void showFidoAlertDialogNoTitle(final int message, final int positiveTitleRes, final int neutralTitleRes,final int textColor, final DialogInterface.OnClickListener listener){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setMessage(message);
        alertDialogBuilder
                .setCancelable(false)
                .setNeutralButton(neutralTitleRes, listener)
                .setPositiveButton(positiveTitleRes, listener);

        if(activity != null && !activity.isFinishing()) {
            AlertDialog alert = alertDialogBuilder.create();
            alert.setOnShowListener( new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    Button b = alert.getButton(AlertDialog.BUTTON_NEUTRAL);
                    b.setTextColor(textColor);
                }
            });
            dialog = alert;
            alert.show();
            log(null,activity.getString(message));
        }
    }

    /**
     * Returns whichever dialog was created last, or one installed through setDialog. It can be
     * null before any call, or if every show call skipped creation.
     */
    public Dialog getDialog() {
        return dialog;
    }

    /**
     * Lets a caller install its own dialog so that dismiss closes it.
     */
    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Checks the finishing state of the activity passed in, not the stored one. It does nothing
     * while that activity is finishing, or when the tracked dialog is null or already hidden.
     */
    public void dismiss(Activity activity) {
        if(!activity.isFinishing()) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Builds "[Alert] :" followed by the title and message, with a comma only when both are
     * non-empty. For example ("Error","Failed") gives "[Alert] :Error,Failed", (null,"Hi") gives
     * "[Alert] :Hi", and (null,"") gives "[Alert] :".
     */
    public void log(String title,String message){
        String msg="[Alert] :";
        if(title != null && title.length()>0){
            msg += title;
            if(message != null && message.length()>0)
                msg += ",";
        }
        if(message != null && message.length()>0){
            msg += message;
        }
        // The composed text is handed on with the host activity's class and the number 1. The
        // activity field must therefore be non-null here.
        c_2.c().e(this.activity.getClass(),1, msg);
    }

}
