/*
 * Shows the same one-time password in a compact picture-in-picture view with a countdown bar and
 * one picture-in-picture action button. onCreateView registers a broadcast receiver for the
 * "otpControl" action and loads the selected profile if none was set. It then starts
 * OneTimePassword from the stored "<sn>_timestamp" offset and installs the action. Tapping the
 * action sends a broadcast back to the receiver, which advances the password through
 * handleTimeout. The receiver is unregistered when picture-in-picture ends and again on destroy,
 * with failures only logged. Unlike the detail view, the generator here runs until the fragment is
 * destroyed.
 */
package app.otp;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.log.AppLogger;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.util.otp.OneTimePassword;
import com.miterio.idexpert_c.model.util.otp.OneTimePasswordUpdater;
import com.miterio.idexpert_c.model.util.otp.TimeAction;

import java.util.ArrayList;

public class OtpPipFragment extends Fragment implements OneTimePasswordUpdater {
    /**
     * Shared by the PendingIntent built in updatePipActions and by the receiver's IntentFilter, so
     * both must use the same action and extra key.
     */
    private final String actionName = "otpControl";
    private final String controlTypeKey = "controlType";
    /**
     * The only control type acted on. Type 1, installed once the advance limit is reached, falls
     * to the default branch and is ignored.
     */
    private final int controlTypeOtp = 0;

    private TextView otpText;
    private ProgressBar progressBar;
    private OneTimePassword oneTimePassword;
    private Activity activity;
    private SharedPreferences preferences;
    private Profile profile;

    public OtpPipFragment() {
        super();
        oneTimePassword = new OneTimePassword();
        profile = null;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (actionName.equals(action)) {
                    // A missing extra defaults to 0 and is therefore treated as an advance
                    // request.
                    int controlType = intent.getIntExtra(controlTypeKey, 0);
                    switch (controlType) {
                        case controlTypeOtp:
                            handleTimeout();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    private void handleTimeout() {
        // Past the limit, the user gets a toast and the action switches to icon g with type 1, so
        // further taps do nothing. Otherwise the offset from next() is stored per profile.
        if (oneTimePassword.getAdd() > 1) {
            Toast.makeText(activity, R.string.n2, Toast.LENGTH_SHORT).show();
            updatePipActions(R.drawable.g, 1);
        } else {
            if (profile != null) {
                preferences.edit().putLong(profile.getSn() + "_timestamp", oneTimePassword.next()).apply();
            }
        }
    }

    private void bindViews(View view) {
        otpText = view.findViewById(R.id.s0);
        progressBar = view.findViewById(R.id.Y);
    }

    private Boolean isPipSupported() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O;
    }

    private void unregisterPipReceiver() {
        // Unregistering can happen twice, on leaving picture-in-picture and then on destroy. The
        // second call throws IllegalArgumentException, which is caught and logged.
        try {
            activity.unregisterReceiver(receiver);
        } catch (Exception exception) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, exception);
        }
    }

    // Replaces the picture-in-picture action button with one that broadcasts the given control type
    private void updatePipActions(int icId, int controlType) {
        // A no-op below API 26 or when not currently in picture-in-picture, so a call from
        // onCreateView before the mode is entered installs nothing.
        if (isPipSupported() && activity.isInPictureInPictureMode()) {
            ArrayList<RemoteAction> actionList = new ArrayList<>();
            // setPackage limits the broadcast to this app.
            final Intent intent = new Intent(actionName).putExtra(controlTypeKey, controlType).setPackage(activity.getPackageName());
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call
            // replaces its control-type extra.
            final PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The title and content description are empty strings.
            actionList.add(PipActionFactory.createRemoteAction(Icon.createWithResource(activity, icId), "", "", pendingIntent));
            PictureInPictureParams.Builder pipBuilder = PipParamsFactory.newPipBuilder();
            pipBuilder.setActions(actionList);
            activity.setPictureInPictureParams(pipBuilder.build());
        }
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = getLayoutInflater().inflate(R.layout.s, container, false);
        bindViews(view);
        activity = getActivity();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            activity.registerReceiver(receiver, new IntentFilter(actionName), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(receiver, new IntentFilter(actionName));
        }
        preferences = androidx.preference.PreferenceManager.getDefaultSharedPreferences(activity);
        oneTimePassword.setUpdater(this);
        // A profile passed in through setProfile takes priority. Otherwise the selected profile is
        // loaded.
        if (profile == null) {
            ProfileManager profileManager = ProfileManager.getInstance();
            profileManager.setPreferences(activity);
            profile = profileManager.getSelectProfile();
        }
        final String timestampKey = profile.getSn() + "_timestamp";
        long sharedPreferenceLong = preferences.getLong(timestampKey, 0);
        oneTimePassword.start(profile.getPushKey(), sharedPreferenceLong, new TimeAction() {
            @Override
            public void toZero() {
                preferences.edit().putLong(timestampKey, 0).apply();
            }
        });
        // The initial action depends on how far the password was already advanced: below 2 it
        // offers the advance action (type 0), and otherwise the inactive one (type 1).
        if (oneTimePassword.getAdd() < 2) {
            updatePipActions(R.drawable.h, 0);
        } else {
            updatePipActions(R.drawable.g, 1);
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPipReceiver();
        // The generator runs until destroy, not until pause, so the code keeps updating while the
        // view is in picture-in-picture.
        oneTimePassword.stop();
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPipMode) {
        super.onPictureInPictureModeChanged(isInPipMode);
        if (!isInPipMode) {
            unregisterPipReceiver();
        }
    }

    @Override
    public void update(String otp) {
        otpText.setText(otp);
    }

    @Override
    public void updateProgress(long remaineningTimestamp, long timestamp) {
        // The total becomes the bar's maximum and the remaining value its progress, both narrowed
        // from long to int.
        progressBar.setMax((int) timestamp);
        progressBar.setProgress((int) remaineningTimestamp);
    }
}
