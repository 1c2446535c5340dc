/*
 * Describes one dialog button: which slot it fills (positive, negative or neutral), its label, an
 * int colour and its click listener. All four are set only by the constructor and read back
 * through getters, so a caller builds one instance per button.
 */
package com.miterio.idexpert_c.model.util.RegisterGuide;

import android.content.DialogInterface;

public class AlertButtonOption {


    public enum Option{
        POSITIVE,
        NEGATIVE,
        NEUTRAL;
    }

    private Option btnOption;
    private String btnName;
    private int btnColor;
    private DialogInterface.OnClickListener btnListener;

    public AlertButtonOption(Option option, String name, int color, DialogInterface.OnClickListener listener){
        btnOption = option;
        btnName = name;
        btnColor = color;
        btnListener = listener;
    }

    public DialogInterface.OnClickListener getBtnListener() {
        return btnListener;
    }

    public int getColor() {
        return btnColor;
    }

    public String getName() {
        return btnName;
    }

    public Option getOption() {
        return btnOption;
    }
}
