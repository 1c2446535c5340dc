/*
 * Tracks one pending push verification request: a Handler-driven one-second tick reports the
 * remaining seconds to an optional holder and, once the push reports it has timed out, marks it
 * timed out and notifies the holder. The user's answer (cancel, plain confirm, or confirm after
 * FIDO authentication) stamps the check time and status on the push, stops the ticking and hands
 * the reply to a SendDataTask with this object registered as its callback holder. The task's
 * outcomes return through the SendDataTaskHolder methods, which adjust the push status and forward
 * success, errors or completion to the holder. Every holder call is guarded by a null check.
 */
package com.miterio.idexpert_c.model.util.push;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.util.Base64;

import com.miterio.exception.CGException;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.data.PushData;
import com.miterio.idexpert_c.model.fido.FidoError;
import com.miterio.idexpert_c.model.fido.FidoHelper;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONObject;

import app.log.AppLogger;
import app.log.PushEvent;

public class PushVerification implements SendDataTaskHolder, Serializable {

    public enum STATE {
        NORMAL,
        TIMEOUT
    }

    public static STATE state = STATE.NORMAL;

    private PushData push;
    private PushVerificationHolder holder;
    private Handler timer;
    /**
     * Set to true when fidoConfirm begins; callers read it through isUafVerifying.
     */
    private boolean uafVerifying = false;
    /**
     * Kept separately from the push's own status and only stored and returned here.
     */
    private String status;

    public boolean hasPush() {
        return push != null;
    }

    public boolean isManual() {
        return push != null ? push.isManual() : false;
    }

    public boolean isUafVerifying() {
        return uafVerifying;
    }

    public void setUafVerifying(boolean uafVerifying) {
        this.uafVerifying = uafVerifying;
    }

    /**
     * Implemented by the caller's UI side; show receives the push's vt value when counting starts
     * and update receives push.sec() on each tick.
     */
    public interface PushVerificationHolder {
        void show(long sec);

        void update(long sec);

        void timeout(PushData push);

        void reset();

        void fidoCancel();

        void fidoFailed(FidoError error, String msg);

        void disableView();

        void replySuccess(PushData push, JSONObject object);

        void replyError(PushData push, PushVerifyError error);

        void replyFailed(PushData push, int errCode, String msg);

        void replyComplete();
    }

    // Ticks once per second until the push times out or its status changes
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            // Ticking continues only while the push status still contains "timeout", so any status
            // set by cancel or confirm ends it on the next tick.
            if (push.isTimeout()) {
                timeout();
            } else {
                if (!push.getStatus().contains("timeout")) {
                    stopTimer();
                } else {
                    keepRun();
                }
            }
        }
    };

    private void keepRun() {
        if (holder != null) {
            holder.update(push.sec());
        }
        // Re-posting itself is what makes the tick repeat; stopTimer removes the pending post to
        // end it.
        timer.postDelayed(run, 1000);
    }

    public PushVerification(PushData push) {
        this.push = push;
    }

    public PushData start(PushVerificationHolder h) {
        holder = h;
        // Removing the old callbacks first keeps a second start from running two tick chains at
        // once.
        if (timer != null) {
            timer.removeCallbacks(run);
            timer = null;
        }
        // The no-argument Handler binds to the calling thread's Looper, so start must run on a
        // thread that has one.
        timer = new Handler();
        timer.post(run);
        h.show(push.getVt());
        return push;
    }

    // Attaches a holder without starting the countdown
    public void setUpdater(PushVerificationHolder h) {
        holder = h;
    }

    public String getTitle(Context context) {
        return push.getTitle(context);
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public String getLocalize(Context context) {
        return push.getLocalize(context, false);
    }

    public void setLoaction(double lat, double lng) {
        push.setLatitude(lat);
        push.setLongitude(lng);
    }

    public void setMarkName(String nm) {
        push.setMarkName(nm);
    }

    public PushData getPush() {
        return push;
    }

    @Override
    public void sendDataComplete() {
        if (holder != null) {
            holder.replyComplete();
        }
    }

    @Override
    public void sendDataResultEmpty() {
        // Unlike the other error paths, this passes null as the push and leaves the push status
        // unchanged.
        if (holder != null) {
            holder.replyError(null, PushVerifyError.DATA_IS_EMPTY_ERROR);
        }
    }

    @Override
    public void sendDataHTTPError() {
        // The status is set to "timeout" before the holder is told of the HTTP failure.
        push.setStatus("timeout");
        if (holder != null) {
            holder.replyError(push, PushVerifyError.HTTP_ERROR);
        }
    }

    @Override
    public void sendDataError(int code, String msg) {

        if (push != null) {
            push.setStatus("cancel");
        }


        // Joins code and message with a full-width colon, e.g. code 401 and "denied" give
        // "401：denied"; a null message yields just "401".
        String errMsg;
        if (msg != null) {
            errMsg = String.valueOf(code) + "：" + msg;
        } else {
            errMsg = String.valueOf(code);
        }

        if (holder != null) {
            holder.replyFailed(push, code, errMsg);
        }
    }


    @Override
    public void jsonError(String msg) {
        push.setStatus("timeout");
        if (holder != null) {
            holder.replyError(push, PushVerifyError.JSON_ERROR);
        }
    }

    public void reset() {
        // The holder is notified before it and the push are cleared; afterwards hasPush returns
        // false.
        if (holder != null) {
            holder.reset();
        }

        push = null;
        holder = null;

        stopTimer();
    }

    public void stop() {
        stopTimer();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.removeCallbacks(run);
            timer = null;
        }
    }

    private void timeout() {
        // Stopping first prevents another tick from calling timeout again.
        stopTimer();

        push.sendTimeoutNoAction();
        Date date = new Date();
        long time = date.getTime();
        push.setCheckTime(time);
        push.setStatus("timeout");
        if (holder != null) {
            holder.timeout(push);
        }
    }

    public PushEvent cancel(Location loc) {
        // Check time is the current wall-clock time in milliseconds.
        Date date = new Date();
        long time = date.getTime();
        push.setCheckTime(time);

        push.setStatus("cancel");

        return replayToServer(push.cancelData(loc));
    }

    public PushEvent confirm(String msg, Location loc) {
        Date date = new Date();
        long time = date.getTime();
        push.setCheckTime(time);

        push.setStatus("confirm");

        return replayToServer(push.confirmData(msg, loc));
    }

    public PushEvent fidoConfirm(Context ctx, Profile profile, Location loc) {

        // The view is disabled and uafVerifying is set before authentication starts, because the
        // result only arrives later through the listener.
        if (holder != null) {
            holder.disableView();
        }

        uafVerifying = true;

        try {
            FidoHelper fido = new FidoHelper(ctx, profile, profile.isFidoAllowWeakType());
            String fidoContext = fido.toUsernameJson(profile.getFidoName());

            // The push carries the UAF request as URL-safe Base64; it is decoded and read as UTF-8
            // text for the authenticator.
            byte[] bytes = Base64.decode(push.getUafRequest(), Base64.URL_SAFE);
            fido.startAuthentication(profile, new String(bytes, "UTF-8"), new FidoHelper.FidoAuthListener() {
                @Override
                public void onSuccess(String configuration) {
                    // The push may have been cleared by reset while authentication was running; in
                    // that case only the timer is stopped.
                    if (push != null) {
                        Date date = new Date();
                        long time = date.getTime();
                        push.setCheckTime(time);
                        push.setStatus("confirm");


                        byte[] bytes = new byte[0];
                        try {
                            bytes = configuration.getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
                        }
                        // The authenticator's response is re-encoded as URL-safe Base64 and sent
                        // with the FIDO username context and the profile's push key; if UTF-8
                        // encoding fails, an empty array is encoded instead.
                        String res = Base64.encodeToString(bytes, Base64.URL_SAFE);
                        stopTimer();
                        replayToServer(push.confirmWithFidoResponse(fidoContext, profile.getPushKey(), res, loc)).log("fido confirm", getClass());
                    } else {
                        stopTimer();
                    }

                }

                @Override
                public void onFailed(int errCode, String msg) {
                    stopTimer();
                    if (holder != null) {
                        // Error code 3 is routed to fidoCancel; every other code is mapped through
                        // FidoError.fromCode.
                        if (errCode == 3) {
                            holder.fidoCancel();
                        } else {
                            holder.fidoFailed(FidoError.fromCode(errCode), msg);
                        }
                    }
                }
            }).log(null, getClass());

        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
        } catch (CGException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.PUSH, e);
            // A CGException with this error code also clears these three shared preference files.
            if (e.getErrorCode() == 25050) {
                ctx.getSharedPreferences("0076#0001_data", 0).edit().clear().apply();
                ctx.getSharedPreferences("0076#0003_data", 0).edit().clear().apply();
                ctx.getSharedPreferences("0076#9001_data", 0).edit().clear().apply();
            }
        }

        // Returned whatever the outcome, including when an exception was caught, since the
        // authentication result is delivered asynchronously.
        return PushEvent.CONFIRM_WITH_FIDO;
    }

    private PushEvent replayToServer(String data) {
        if (holder != null) {
            holder.disableView();
        }

        // Stopping the timer keeps a tick from timing the push out while the reply is in flight.
        stopTimer();

        SendDataTask sendDataTask = new SendDataTask(push.getUrl(), data);
        // The response's result code and message are read from its "code" and "message" fields.
        sendDataTask.setResponseCodeName("code");
        sendDataTask.setResponseMessageName("message");
        sendDataTask.setSendDataTaskHolder(this);
        sendDataTask.setSuccessHolder(new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject user_data) {
                if (holder != null) {
                    holder.replySuccess(push, user_data);
                }
            }
        });
        sendDataTask.execute();

        // Returned as soon as the task is started; its result arrives through the callbacks above.
        return PushEvent.REPLY_TO_SERVER;
    }

    public boolean useFido() {
        // The push's sn selects the profile; no matching profile means FIDO is not used.
        String sn = push.getSn();
        Profile p = ProfileManager.getInstance().getProfile(sn);
        return p != null ? p.isFidoToken() : false;
    }


}
