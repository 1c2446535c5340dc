/*
 * Turns the details of a request into display text with localized labels. After setInfo, show
 * writes the known fields in a fixed order, inserts a localized time line, then writes the
 * remaining keys sorted case-insensitively. Each key is removed from the JSON as it is written, so
 * the object passed in is emptied. A cost counter stops output after six fields beyond
 * Application, Account and Request time. showWithLegacy instead rewrites the message string given
 * to the constructor, stripping simple HTML.
 */
package com.miterio.idexpert_c.model.data;

import android.content.Context;
import android.os.Build;

import com.miterio.idexpert_c.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Info {

    private Context context;
    private boolean showAll;
    private JSONObject infoJson;
    private String message;

    /**
     * Counts keys passed through match other than Application, Account and Request time. Once it
     * exceeds 5, localize returns empty strings and nextLine stops adding newlines. It is never
     * reset, so it spans all calls on one instance.
     */
    private int cost = 0;

    public static final String APPLICATION = "Application";
    public static final String ACCOUNT = "Account";
    public static final String REQUEST_TIME = "Request_Time";
    public static final String CLIENT_IP = "Client_IP";
    public static final String PC_NAME = "PC_Name";
    public static final String OPERATOR_IP = "Operator_IP";
    public static final String APPLICATION_IP = "Application_IP";
    public static final String QPIN = "QPin";
    public static final String REDIRECT_URL = "Redirect_Url";

    public Info(Context packageContext, String intentMessage, boolean showAllZone) {
        context = packageContext;
        showAll = showAllZone;
        message = intentMessage;
    }

    /**
     * Makes a new formatter on each call, using the default time zone and locale. Its text must
     * equal the stored Request_Time for show to treat the two as the same.
     */
    private String dateTime(long timeInMillis) {
        Date date = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    /**
     * Reads whichever keys are still left after show has removed the known ones. Both branches
     * sort the same way; List.sort needs API level N.
     */
    private ArrayList<String> getOtherKeys() {
        ArrayList<String> otherKeys = new ArrayList<>();
        Iterator<String> iterator = infoJson.keys();
        while (iterator.hasNext()) {
            otherKeys.add(iterator.next());
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            otherKeys.sort(String::compareToIgnoreCase);
        } else {
            Collections.sort(otherKeys, new Comparator<String>() {
                @Override
                public int compare(String a, String b) {
                    return a.compareToIgnoreCase(b);
                }
            });
        }
        return otherKeys;
    }

    private StringBuilder message(String key, String json) {
        return new StringBuilder().append(key).append(": ").append(json);
    }

    /**
     * Gives no newline when the JSON is empty or the field limit is passed. Because localize runs
     * before its key is removed, the JSON is empty here mainly inside localizeTime; for
     * {Application, Account}, the time line ends without a newline.
     */
    private String nextLine() {
        return infoJson.length() == 0 || cost > 5 ? "" : "\n";
    }

    /**
     * Underscores become spaces before comparing, so "Client_IP" and "Client IP" map to the same
     * label. An unknown key such as "Device_Model" comes back as "Device Model" and is used as its
     * own label.
     */
    private String match(String key) {
        if (key.contains("_")) {
            key = key.replace("_", " ");
        }

        if (key.equals(APPLICATION)) {
            return context.getString(R.string.s);
        }
        if (key.equals(ACCOUNT)) {
            return context.getString(R.string.i);
        }
        if (key.equals(REQUEST_TIME.replace("_", " "))) {
            return context.getString(R.string.n3);
        }
        // Reached by every key except the first three, so unknown keys count toward the limit too.
        cost++;
        if (key.equals(CLIENT_IP.replace("_", " "))) {
            return context.getString(R.string.S);
        }
        if (key.equals(PC_NAME.replace("_", " "))) {
            return context.getString(R.string.z2);
        }
        if (key.equals(OPERATOR_IP.replace("_", " "))) {
            return context.getString(R.string.x2);
        }
        if (key.equals(APPLICATION_IP.replace("_", " "))) {
            return context.getString(R.string.t);
        }
        if (key.equals(QPIN)) {
            return context.getString(R.string.J2);
        }
        if (key.equals(REDIRECT_URL.replace("_", " "))) {
            return context.getString(R.string.y2);
        }
        return key;
    }

    private String localizeTime(long timeInMillis) {
        Date date = new Date(timeInMillis);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return context.getString(R.string.c2, sdf.format(date)) + nextLine();
    }

    /**
     * The limit is tested before match, so a seventh counted key returns empty without raising
     * cost. Worked case: six counted keys bring cost to 1 through 6, and the sixth line gets no
     * newline because cost is then 6.
     */
    private String localize(String key) throws JSONException {
        if (cost > 5) {
            return "";
        }
        String realKey = match(key);
        // The value is read with the original key, not the label, so the key must still be present
        // when this runs.
        String value = infoJson.getString(key);
        return message(realKey, value).append(nextLine()).toString();
    }

    public Info setInfo(JSONObject info) {
        infoJson = info;
        return this;
    }

    /**
     * Requires setInfo first. Application and Account come first. Request time follows only when
     * showAll is set and its text differs from timeInMillis formatted the same way. The
     * current-time line always comes next, then the listed fields, then everything else.
     */
    public String show(long timeInMillis) throws JSONException {
        StringBuilder result = new StringBuilder();

        if (infoJson.has(APPLICATION)) {
            result.append(localize(APPLICATION));
            infoJson.remove(APPLICATION);
        }
        if (infoJson.has(ACCOUNT)) {
            result.append(localize(ACCOUNT));
            infoJson.remove(ACCOUNT);
        }
        if (infoJson.has(REQUEST_TIME)) {
            String time = infoJson.getString(REQUEST_TIME);
            String now = dateTime(timeInMillis);
            if (showAll && !time.equals(now)) {
                result.append(localize(REQUEST_TIME));
            }
            infoJson.remove(REQUEST_TIME);
        }

        // Added every time, between the identity fields and the network fields.
        result.append(localizeTime(timeInMillis));
        if (infoJson.has(PC_NAME)) {
            result.append(localize(PC_NAME));
            infoJson.remove(PC_NAME);
        }
        if (infoJson.has(CLIENT_IP)) {
            result.append(localize(CLIENT_IP));
            infoJson.remove(CLIENT_IP);
        }
        if (infoJson.has(OPERATOR_IP)) {
            result.append(localize(OPERATOR_IP));
            infoJson.remove(OPERATOR_IP);
        }
        if (infoJson.has(APPLICATION_IP)) {
            result.append(localize(APPLICATION_IP));
            infoJson.remove(APPLICATION_IP);
        }
        if (infoJson.has(QPIN)) {
            result.append(localize(QPIN));
            infoJson.remove(QPIN);
        }
        if (infoJson.has(REDIRECT_URL)) {
            result.append(localize(REDIRECT_URL));
            infoJson.remove(REDIRECT_URL);
        }

        // Only keys not removed above remain, so no field is written twice.
        ArrayList<String> otherKeys = getOtherKeys();
        for (String key : otherKeys) {
            result.append(localize(key));
            infoJson.remove(key);
        }

        return result.toString();
    }

    /**
     * Removes <p>, </p>, <strong> and </strong>, and turns "<br />" or "<br/>" into newlines;
     * other tags are left as they are. For example, "<p>A<br/>B</p>" becomes "A", a newline, then
     * "B".
     */
    public String getNoHtmlMessage(String htmlMsg) {
        String noPtag = htmlMsg.replaceAll("(<p>|</p>|<strong>|</strong>)", "");
        return noPtag.replaceAll("(<br />|<br/>)", "\n");
    }

    /*
    Only for back compatible.
     */
    public String showWithLegacy(long timeInMillis) {
        String msg = getNoHtmlMessage(message);
        // Rewrites only messages that contain the English markers Application, Account and Request
        // time; anything else comes back with just the HTML stripped.
        if (msg.contains(APPLICATION) && msg.contains(ACCOUNT) && msg.contains("Request time")) {
            String now = dateTime(timeInMillis);
            String[] lines = msg.split("\n");
            StringBuilder newMessage = new StringBuilder();
            for (String line : lines) {
                String l = line;
                // Blank and single-space lines are dropped, and each kept line gets a trailing
                // newline.
                if (!l.equals(" ") && !l.equals("")) {
                    if (l.contains("Request time")) {
                        String time = now;
                        // When showAll is set and the message lacks the current formatted time,
                        // the label is localized and a time line follows after a newline and a
                        // space. Otherwise the whole Request time line is replaced by the current
                        // time line.
                        if (showAll && !msg.contains(time)) {
                            String requestTime = context.getString(R.string.c2, time);
                            l = l.replace("Request time", context.getString(R.string.n3))
                                    + "\n "
                                    + requestTime;
                        } else {
                            l = " " + context.getString(R.string.c2, time);
                        }
                    }

                    newMessage.append(l).append("\n");
                }
            }
            // Replaces every occurrence of the English words, not only the labels at line starts.
            return newMessage.toString()
                    .replace(APPLICATION, context.getString(R.string.s))
                    .replace(ACCOUNT, context.getString(R.string.i));
        }
        return msg;
    }
}
