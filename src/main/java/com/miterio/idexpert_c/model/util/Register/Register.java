/*
 * Adds a token profile to the app from a scanned or typed registration payload and reports each
 * outcome to a host screen through RegisterInterface. A short typed IK is checked against a check
 * digit tied to this device's ID; longer input is treated as IV plus ciphertext, decrypted to JSON
 * and turned into the current profile. prepare then routes FIDO-capable profiles through
 * FidoHelper and the rest through the protection dialog into an offline or online save. The
 * profile, contents, location and verification fields are filled by earlier calls and read by
 * later callbacks, so decoding must come before prepare, start or fidoRegister.
 */
package com.miterio.idexpert_c.model.util.Register;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import app.log.AppLogger;

import com.miterio.exception.CGException;
import com.miterio.idexpert_c.R;
import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.model.data.Profile;
import com.miterio.idexpert_c.model.fido.FidoError;
import com.miterio.idexpert_c.model.fido.FidoHelper;
import com.miterio.idexpert_c.model.manager.ProfileManager;
import com.miterio.idexpert_c.model.manager.SafeManager;
import com.miterio.idexpert_c.model.util.Biometric.BiometricControl;
import com.miterio.idexpert_c.model.util.CommonUtils;
import com.miterio.idexpert_c.model.util.DigestUtils;
import com.miterio.idexpert_c.model.util.HexUtils;
import com.miterio.idexpert_c.model.util.Register.EnableProtection.EnableProtection;
import com.miterio.idexpert_c.model.util.SendDataTask;
import com.miterio.idexpert_c.model.util.SendDataTaskHolder;
import com.miterio.idexpert_c.model.util.UmengHelper;
import com.miterio.idexpert_c.model.view.CommonUI.Verification.Callback.SetVerificationCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import authenticator.Aaid;
import authenticator.AaidCallback;

public class Register {
    /**
     * Callbacks into the hosting screen: every dialog, loading state, scanner restart and final
     * success or failure of a registration is raised through this interface, so this class never
     * shows UI itself.
     */
    public interface RegisterInterface {
        void Register_Scanner(boolean isStart);

        void Register_openFingerSetting();

        void Register_CloseView();

        void Register_EditDialog(String title, View view, DialogInterface.OnClickListener positiveButtonListener);

        void Register_Loading(boolean isLoading, String title, String message);

        void Register_Alert(String title, String message, String positiveButton, String negativeButton, int negativeButtonColor, DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnClickListener positiveButtonListener, boolean isWrapText, Profile profile);

        void Register_onSuccess();

        void Register_onFailed(FidoError fidoError, String errorMessage);

        void Register_showSetProtection(EnableProtection.PROTECTION dialog, SetVerificationCallback setVerificationCallback);

        void Register_selectFidoVerificationMethod(int enableOtpProtection, AaidCallback callback);
    }

    /**
     * Host names of the two app stores; showScanErrorDialog checks scanned text against them to
     * tell a store link apart from an unreadable code.
     */
    private final String APPLE = "itunes.apple.com";
    private final String GOOGLE = "play.google.com";
    /**
     * Demo serial accepted by both IK checks without checksum validation; it becomes a profile
     * with account "Demo" and the serial in place of a derived IK.
     */
    private final String trial = "00000000";

    private Activity context;
    private Profile profile;
    /**
     * Hex fragment placed between the key_prefix and key_suffix string resources; the joined hex
     * string is converted to the byte key used to decrypt typed and scanned payloads.
     */
    private String code = "10905D8A9C9D6B8D9A9102";
    /**
     * Last decoded payload text; start and fidoRegister pass it to EnableProtection, so it must
     * hold the current payload before either runs.
     */
    private String contents;
    /**
     * Input field of the IK dialog; set by showInputIkDialog and read by
     * inputIkDialog_BtnListener, so the dialog must be shown through that method.
     */
    private EditText etIk;
    private SharedPreferences preferences;
    private ProfileManager profileManager;
    private SendDataTaskHolder sendDataTaskHolder;
    private RegisterInterface Reg_Interface;
    /**
     * Saved by fidoErrorAlert so that fidoConvertPush_BtnListener can build the message it
     * forwards to start.
     */
    private FidoError fidoErrorCode;
    private String fidoErrormessage;
    private Location location;
    public int pushLog = 0;
    /**
     * Set when the IK dialog is answered; after a push ID is fetched again, getPushIDAgain uses it
     * to reopen the IK dialog instead of the scanner.
     */
    public boolean isIKRegister = false;
    /**
     * Result of the protection dialog, copied into the profile at save time; clearVerification
     * resets both fields to 0 and null.
     */
    private int verificationState = 0;
    private String verificationCode = null;

    @SuppressLint("HardwareIds")
    public Register(Activity context, final SendDataTaskHolder sendDataTaskHolder, RegisterInterface reg_Interface) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        profileManager = ProfileManager.getInstance();
        profileManager.setPreferences(context);

        this.sendDataTaskHolder = sendDataTaskHolder;
        Reg_Interface = reg_Interface;
    }

    /**
     * Decodes URL-safe Base64 (using - and _ in place of + and /) and reads the bytes as UTF-8
     * text.
     */
    private String base64ToUTF8(String contents) throws UnsupportedEncodingException {
        byte[] decodeByte = Base64.decode(contents, Base64.URL_SAFE);
        return new String(decodeByte, "UTF-8");
    }

    private boolean canDeviceUseFido(Context context) {
        BiometricControl biometricControl = new BiometricControl(context);
        return biometricControl.canUseFingerprint();
    }

    /**
     * Validates a typed IK of up to 11 hex digits and builds the profile from it. The last digit
     * is the check digit and is dropped, so "1234567890A" yields serial "1234567890"; the IK is
     * derived from that serial and macKey by SafeManager.generate. The account is named from the
     * current profile count, so with two profiles stored it is "Token 2". A duplicate or missing
     * device ID fails before setPushKey runs.
     */
    private RegisterError checkInputIkData(String serialNumber, byte[] macKey) {
        if (!serialNumber.equals(trial) && !isIk(serialNumber, true)) {
            return RegisterError.IK_ERROR;
        }

        String tokenAccount = "Token " + profileManager.getProfileListSize();
        if (serialNumber.equals(trial)) {
            profile = new Profile("Demo", serialNumber, tokenAccount);
        } else {
            String sn = serialNumber.substring(0, serialNumber.length() - 1);
            SafeManager safeManager = new SafeManager(preferences);
            String ik = safeManager.generate(sn, macKey);
            profile = new Profile(sn, ik, tokenAccount);
        }

        if (profileManager.isDuplicate(profile)) {
            return RegisterError.DUPLICATE_SN;
        }

        profile.setDeviceId(getDeviceId());
        profile.setPushId(preferences.getString("PREF_PUSH_ID", null));

        if (profile.getDeviceId() == null) {
            return RegisterError.DEVICE_NIL;
        }

        setPushKey(false);
        return RegisterError.NO_ERROR;
    }

    /**
     * Same as checkInputIkData but for the 12 or 13 digit form: the last two digits are a check
     * byte and the digit before them is the protection flag, so three characters are dropped. For
     * "1234567890" + "1" + two check digits, the serial is "1234567890".
     */
    private RegisterError checkInputIkData_protection(String serialNumber, byte[] macKey) {
        if (!serialNumber.equals(trial) && !isIk_protection(serialNumber, true)) {
            return RegisterError.IK_ERROR;
        }

        String tokenAccount = "Token " + profileManager.getProfileListSize();
        if (serialNumber.equals(trial)) {
            profile = new Profile("Demo", serialNumber, tokenAccount);
        } else {
            String sn = serialNumber.substring(0, serialNumber.length() - 3);
            SafeManager safeManager = new SafeManager(preferences);
            String ik = safeManager.generate(sn, macKey);
            profile = new Profile(sn, ik, tokenAccount);
        }

        if (profileManager.isDuplicate(profile)) {
            return RegisterError.DUPLICATE_SN;
        }

        profile.setDeviceId(getDeviceId());
        profile.setPushId(preferences.getString("PREF_PUSH_ID", null));

        if (profile.getDeviceId() == null) {
            return RegisterError.DEVICE_NIL;
        }

        setPushKey(false);
        return RegisterError.NO_ERROR;
    }

    /**
     * Returns the input unchanged when URL decoding fails, for example on a stray "%" not followed
     * by two hex digits, so callers always receive a string.
     */
    private String decode(String contents) {
        try {
            return URLDecoder.decode(contents, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
        } catch (IllegalArgumentException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
        }
        return contents;
    }

    /**
     * A stored encrypted IK is 32 hex characters of IV followed by ciphertext; the key is the 256
     * digest of this device's ID, so the IK only decrypts on the device it was bound to.
     */
    private String decryptIK(Profile profile) {
        String ikEnc = profile.getIk();

        SafeManager safeManager = new SafeManager(preferences);
        String iv = ikEnc.substring(0, 32);
        ikEnc = ikEnc.substring(32);
        byte[] key = DigestUtils.SHA(profile.getDeviceId().getBytes(), 256);
        return safeManager.decTransfer(ikEnc, key, iv);
    }

    /**
     * Shortens a device string to 10 uppercase hex digits whose last digit is a check digit. The
     * 20-digit hex of the first 10 digest bytes is cut to its last 10 digits; the first nine are
     * summed with even positions doubled, subtracting 15 from doubled values above 15. The low
     * nibble of byte 9 becomes (16 - sum % 16) % 16: a sum of 37 gives 37 % 16 = 5 and check digit
     * 11, shown as B; a sum of 32 gives 0.
     */
    private String deviceIDCastToHexString(String device) {
        byte[] old;
        byte[] deviceBytes = new byte[10];

        old = device.getBytes();
        old = DigestUtils.SHA(old, 1);
        System.arraycopy(old, 0, deviceBytes, 0, deviceBytes.length);
        String hexString=HexUtils.bytesToHex(deviceBytes);
        hexString=hexString.substring(10);
        char[] value = hexString.toCharArray();
        long result = 0;
        for (int i=0; i<value.length-1; i++) {
            long tmp = ((i%2)==0)?(HexUtils.hexToLong(value[i]) * 2) : HexUtils.hexToLong(value[i]);
            if (tmp > 0xf)
                tmp = tmp - 0xf;
            result = result + tmp;
        }
        // Keeps the high nibble of the last byte and replaces only its low nibble, so the tenth
        // hex digit becomes the check digit.
        deviceBytes[9] = (byte)((deviceBytes[9] & 0xf0) | ((0xf + 1 - (result % 0x10)) % 0x10 & 0x0f));

        byte[] output = new byte[5];
        System.arraycopy(deviceBytes, 5, output, 0, output.length);
        hexString=HexUtils.bytesToHex(output);
        hexString=hexString.toUpperCase();
        return hexString;
    }

    /**
     * Checks for the FIDO path: biometrics are required unless the chosen authenticator is
     * PATTERN. The push key is built from a decrypted IK only when the profile carries a checksum.
     * Network is tested last, so a duplicate or missing device ID is reported first.
     */
    private RegisterError fidoCheckData() {
        if (profile.getAaid() != Aaid.PATTERN) {
            if (!new BiometricControl(context).canUseFingerprint())
                return RegisterError.DEVICE_NO_USE_BIOMETRIC;
        }
        if (profileManager.isDuplicate(profile))
            return RegisterError.DUPLICATE_SN;
        if (profile.getDeviceId() == null)
            return RegisterError.DEVICE_NIL;
        setPushKey(profile.getChecksum() != null);
        if (!CommonUtils.checkNetwork(context)) {
            return RegisterError.NOT_INTERNET;
        }
        return RegisterError.NO_ERROR;
    }

    @SuppressLint("HardwareIds")
    private String getDeviceId() {
        String deviceID = preferences.getString("PREF_DEVICE_ID", null);
        if (deviceID == null || deviceID.equals("")) {
            if (preferences.getString("checkId", null) == null) {
                deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                preferences.edit().putString("checkId", deviceID).apply();
            }
            deviceID = deviceIDCastToHexString(deviceID);
            preferences.edit().putString("PREF_DEVICE_ID", deviceID).apply();
        }
        return deviceID;
    }

    /**
     * Asks the push helper for a push ID again. On success registration resumes where it stopped:
     * the IK dialog if it was an IK registration, otherwise the scanner.
     */
    private void getPushIDAgain() {
        UmengHelper umengHelper = UmengHelper.getInstance();
        umengHelper.init(context);
        umengHelper.setCompleteHolder(new UmengHelper.CompleteHolder() {
            @Override
            public void success() {
                if (isIKRegister) {
                    showInputIkDialog();
                } else {
                    Reg_Interface.Register_Scanner(true);
                }
            }

            @Override
            public void failed(String failedCode) {
                String errorMSG = context.getString(R.string.push_id_failed);
                // A null failure code is shown as "(unknown)", so the alert always ends with a
                // parenthesised code.
                if (failedCode != null) {
                    errorMSG += "(" + failedCode + ")";
                } else {
                    errorMSG += "(unknown)";
                }

                String finalErrorMSG = errorMSG;
                Reg_Interface.Register_Alert(null, finalErrorMSG, null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    // Clears the helper's stored failure message before the next attempt.
                    UmengHelper.getInstance().setFailedMessage(null);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
            }
        });
        umengHelper.register();
    }

    /**
     * Checks a typed IK of up to 11 uppercase hex digits against this device. With check set, the
     * sum starts at the last digit, which is then left out of the weighted pass. Other digits add
     * twice their value at even positions and their plain value at odd ones, with no subtraction
     * of 15 here, and the 10 device ID digits are weighted the same way. The IK is valid when the
     * total is a multiple of 16: serial part "12" with check digit 2 gives 2 + 2 + 2, and the
     * device digits must make up the rest.
     */
    private boolean isIk(String serialNumber, boolean check) {
        boolean result = false;
        // The pattern accepts only uppercase A to F, so callers upper-case the input first.
        if (Pattern.compile("[A-F0-9]{0,11}").matcher(serialNumber).matches()) {
            int[] sn = new int[serialNumber.length()];
            for (int i = 0; i < serialNumber.length(); i++) {
                sn[i] = Integer.parseInt(serialNumber.substring(i, i + 1), 16);
            }
            int sum = 0;
            int length = sn.length;
            if (check) {
                sum = Integer.parseInt(serialNumber.substring(serialNumber.length() - 1), 16);
                length--;
            }
            for (int i = 0; i < length; i++) {
                if ((i % 2) == 0) {
                    sum += 2 * sn[i];
                } else {
                    sum += sn[i];
                }
            }
            String deviceId = getDeviceId();
            int[] did = new int[deviceId.length()];
            for (int i = 0; i < deviceId.length(); i++) {
                did[i] = Integer.parseInt(deviceId.substring(i, i + 1), 16);
            }
            for (int i = 0; i < deviceId.length(); i++) {
                if ((i % 2) == 0) {
                    sum += 2 * did[i];
                } else {
                    sum += did[i];
                }
            }
            if (sum % 16 == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Variant of isIk for the 12 or 13 digit form: the last two digits are read as one hex byte
     * starting the sum, the remaining digits, the protection flag included, are weighted as in
     * isIk, and the total must be a multiple of 256 rather than 16.
     */
    private boolean isIk_protection(String serialNumber, boolean check) {
        boolean result = false;
        if (Pattern.compile("[A-F0-9]{0,13}").matcher(serialNumber).matches()) {
            int[] sn = new int[serialNumber.length()];
            for (int i = 0; i < serialNumber.length(); i++) {
                sn[i] = Integer.parseInt(serialNumber.substring(i, i + 1), 16);
            }
            int sum = 0;
            int length = sn.length;
            if (check) {
                sum = Integer.parseInt(serialNumber.substring(serialNumber.length() - 2), 16);
                length -= 2;
            }
            for (int i = 0; i < length; i++) {
                if ((i % 2) == 0) {
                    sum += 2 * sn[i];
                } else {
                    sum += sn[i];
                }
            }
            String deviceId = getDeviceId();
            int[] did = new int[deviceId.length()];
            for (int i = 0; i < deviceId.length(); i++) {
                did[i] = Integer.parseInt(deviceId.substring(i, i + 1), 16);
            }
            for (int i = 0; i < deviceId.length(); i++) {
                if ((i % 2) == 0) {
                    sum += 2 * did[i];
                } else {
                    sum += did[i];
                }
            }
            if (sum % 256 == 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * An offline payload's checksum must equal the last 10 hex digits of the 256 digest of this
     * device's cached ID, binding the payload to one device.
     */
    private boolean isMatch(String id) {
        String deviceId = preferences.getString("PREF_DEVICE_ID", null);
        byte[] key = DigestUtils.SHA(deviceId.getBytes(), 256);
        deviceId = HexUtils.bytesToHex(key);
        deviceId = deviceId.substring(deviceId.length() - 10);
        return deviceId.equals(id);
    }

    /**
     * Offline registration for payloads that carry a checksum. The profile is saved locally with
     * push off before any network call, so the token exists even without connectivity.
     */
    private void offline(String fidoErrorMsg) {
        RegisterError registerError = offlineCheckData();

        if (registerError != RegisterError.NO_ERROR) {
            registerErrorAlert(registerError);
            return;
        }

        profile.setFullName(profile.getAccount());
        profile.setEnablePush(false);
        profile.setVerificationState(verificationState);
        profile.setVerificationCode(verificationCode);
        profileManager.add(profile).setSelected(preferences)
                .log(profile.getShortSn(), getClass());

        // With network, the server result only updates push settings of the profile already saved;
        // without it, success is reported at once and sandEnablePush stays false.
        Boolean haveConnect = CommonUtils.checkNetwork(context);
        if (haveConnect) {
            SendDataTask task = new SendDataTask(profile.getUrl(), profile.getParams(location, fidoErrorMsg,context));
            task.setResponseCodeName("returnCode");
            task.setResponseMessageName("msg");
            task.setSendDataTaskHolder(sendDataTaskHolder);
            task.setSuccessHolder(new SendDataTask.SuccessHolder() {
                @Override
                public void success(JSONObject json) {
                    profile.setSandEnablePush(true);
                    String gatewayUrl = profile.getUrl();
                    // Derives the push gateway from the register URL, for example
                    // ".../RegisterGateway/GatewayServlet" becomes ".../PushGateway/PS"; a URL
                    // without that segment is left unchanged.
                    String pgUrl = gatewayUrl.replace("RegisterGateway/GatewayServlet", "PushGateway/PS");
                    profile.setPgUrl(pgUrl);

                    profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());

                    Reg_Interface.Register_onSuccess();

                }
            });
            task.execute();
        } else {
            profile.setSandEnablePush(false);
            profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
            Reg_Interface.Register_onSuccess();
        }
    }

    private RegisterError offlineCheckData() {
        if (isMatch(profile.getChecksum()) == false) {
            return RegisterError.NO_MATCH;
        }
        if (profileManager.isDuplicate(profile)) {
            return RegisterError.DUPLICATE_SN;
        }
        if (profile.getDeviceId() == null) {
            return RegisterError.DEVICE_NIL;
        }
        setPushKey(true);
        return RegisterError.NO_ERROR;
    }

    /**
     * Online registration: unlike offline, nothing is saved until the server call succeeds, and
     * only then is the profile added with push enabled.
     */
    private void online(String fidoErrorMsg) {
        RegisterError registerError = onlineCheckData();

        if (registerError != RegisterError.NO_ERROR) {
            registerErrorAlert(registerError);
            return;
        }

        SendDataTask task = new SendDataTask(profile.getUrl(), profile.getParams(location, fidoErrorMsg, context));
        task.setResponseCodeName("returnCode");
        task.setResponseMessageName("msg");
        task.setSuccessHolder(new SendDataTask.SuccessHolder() {
            @Override
            public void success(JSONObject json) {
                profile.setFullName(profile.getAccount());
                profile.setEnablePush(true);
                profile.setSandEnablePush(true);

                String gatewayUrl = profile.getUrl();
                String pgUrl = gatewayUrl.replace("RegisterGateway/GatewayServlet", "PushGateway/PS");
                profile.setPgUrl(pgUrl);

                profile.setVerificationState(verificationState);
                profile.setVerificationCode(verificationCode);
                profileManager.add(profile).setSelected(preferences)
                        .log(profile.getShortSn(), getClass());
                Reg_Interface.Register_onSuccess();
            }
        });
        task.setSendDataTaskHolder(sendDataTaskHolder);
        task.execute();
    }

    /**
     * Push key is built from the plain IK here, since online payloads carry no checksum. Network
     * is checked last, after the local checks.
     */
    private RegisterError onlineCheckData() {
        if (profileManager.isDuplicate(profile)) {
            return RegisterError.DUPLICATE_SN;
        }
        if (profile.getDeviceId() == null) {
            return RegisterError.DEVICE_NIL;
        }
        setPushKey(false);
        if (!CommonUtils.checkNetwork(context)) {
            return RegisterError.NOT_INTERNET;
        }
        return RegisterError.NO_ERROR;
    }

    /**
     * Turns a RegisterError into one alert after hiding the loading indicator. Most dismiss paths
     * restart the scanner and close the screen when it was opened from a QR launch; NOT_INTERNET
     * instead uses registerFailed_BtnListener, which also runs failed().
     */
    private void registerErrorAlert(RegisterError registerError) {
        Reg_Interface.Register_Loading(false, "", "");
        switch (registerError) {
            case NO_MATCH:
                Reg_Interface.Register_Alert(null, context.getString(R.string.device_not_match), null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
            case DUPLICATE_SN:
                Reg_Interface.Register_Alert(null, context.getString(R.string.duplicate_sn), null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
            case NOT_INTERNET:
                Reg_Interface.Register_Alert(null, context.getString(R.string.no_internet), null, null, 0, null, registerFailed_BtnListener, false, getProfile());
                break;
            case IK_ERROR:
                Reg_Interface.Register_Alert(null, context.getString(R.string.ik_invalid), null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
            // What is offered when biometrics are unavailable depends on the FIDO mode: mode 0
            // only offers settings, mode 1 adds a fallback to push registration, modes 2 and 3 add
            // a fallback to pattern with an OTP variant label when OTP protection is on.
            case DEVICE_NO_USE_BIOMETRIC:
                if (getProfile().getFidoMode() == 0){
                    Reg_Interface.Register_Alert(context.getString(R.string.notice_title), context.getString(R.string.biometric_unavailable), context.getString(R.string.open_settings), null, 0, null, fingerSetting_BtnListener, false, getProfile());
                }
                else if (getProfile().getFidoMode() == 1) {
                    Reg_Interface.Register_Alert(null, context.getString(R.string.biometric_unavailable), context.getString(R.string.open_settings), context.getString(R.string.use_push), context.getColor(R.color.colorTwo), null, fidoSetting_BtnListener, false, getProfile());
                }
                else if (getProfile().getFidoMode() == 2 || getProfile().getFidoMode() == 3) {
                    String btnStr;
                    if (getProfile().getEnableOtpProtection() == 1) {
                        btnStr = context.getString(R.string.use_pattern_otp);
                    } else {
                        btnStr = context.getString(R.string.use_pattern);
                    }
                    Reg_Interface.Register_Alert(null, context.getString(R.string.biometric_unavailable), context.getString(R.string.open_settings), btnStr, context.getColor(R.color.colorTwo), null, fidoConvertPatternSetting_BtnListener, false, getProfile());

                } else {
                    AppLogger.getInstance().log(AppLogger.LogCategory.REGISTER, AppLogger.DEBUG, "Unexpected branch reached");
                    Reg_Interface.Register_Alert(context.getString(R.string.notice_title), context.getString(R.string.biometric_unavailable), context.getString(R.string.open_settings), null, 0, null, fingerSetting_BtnListener, false, getProfile());
                }
                break;
            default:
                // Other errors show their numeric value through the error_code_format resource.
                String error_code = context.getResources().getString(R.string.error_code_format, registerError.getValue());
                Reg_Interface.Register_Alert(context.getString(R.string.error_title), error_code, null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
        }
    }

    /**
     * Builds the profile's 64-character push key from two digests. When isEncrypt is true the
     * stored IK is first decrypted with decryptIK, which expects the IV-prefixed hex form and the
     * device ID already set on the profile.
     */
    private void setPushKey(Boolean isEncrypt) {
        String deviceID = profile.getDeviceId();
        String ik = profile.getIk();
        String firstHalfId;
        String secondHalfId;
        String pushKey;

        String eik_key_string;
        if (isEncrypt) {
            eik_key_string = decryptIK(profile);
        } else {
            eik_key_string = ik;
        }

        byte[] eik_key = eik_key_string.getBytes();
        byte[] eik_key_sha = DigestUtils.SHA(eik_key, 256);
        String risk_factor = HexUtils.bytesToHex(eik_key_sha);

        byte[] deviceID_key = deviceID.getBytes(StandardCharsets.UTF_8);
        byte[] deviceID_key_sha = DigestUtils.SHA(deviceID_key, 256);
        String id = HexUtils.bytesToHex(deviceID_key_sha);

        // first 32 hex digits of the IK hash followed by the first 32 of the device ID hash
        firstHalfId = risk_factor.substring(0, 32);
        secondHalfId = id.substring(0, 32);
        pushKey = firstHalfId + secondHalfId;

        profile.setPushKey(pushKey);
    }

    /**
     * Scanned text containing either store host gets a store-link message; anything else gets the
     * generic scan error.
     */
    private void showScanErrorDialog(String result) {
        if (result.contains(APPLE) || result.contains(GOOGLE)) {
            Reg_Interface.Register_Alert(null, context.getString(R.string.scan_store_link), null, null, 0, null, registerFailed_BtnListener, false, getProfile());
        } else {
            Reg_Interface.Register_Alert(null, context.getString(R.string.scan_error), null, null, 0, null, registerFailed_BtnListener, false, getProfile());
        }
    }

    /**
     * Runs the FIDO registration once the protection dialog has succeeded. On success the returned
     * profile is saved with FIDO and push flags on and the push gateway URL derived; on failure
     * every registration for the profile is removed and the host is told.
     */
    private void startFidoRegister() {
        RegisterError registerError = fidoCheckData();

        if (registerError != RegisterError.NO_ERROR) {
            registerErrorAlert(registerError);
            return;
        }

        try {
            FidoHelper fidoHelper = new FidoHelper(context, profile, true);
            fidoHelper.startRegistration(context, profile, new FidoHelper.FidoListener() {
                @Override
                public void onSuccess(Profile resultProfile) {
                    resultProfile.setFullName(resultProfile.getAccount());
                    resultProfile.setFidoToken(true);
                    resultProfile.setEnablePush(true);
                    resultProfile.setSandEnablePush(true);
                    resultProfile.setFidoAllowWeakType(true);
                    resultProfile.setPgUrl(resultProfile.getUrl().replace("RegisterGateway/GatewayServlet", "PushGateway/PS"));
                    resultProfile.setVerificationState(verificationState);
                    resultProfile.setVerificationCode(verificationCode);

                    profileManager.add(resultProfile).setSelected(preferences)
                            .log(resultProfile.getShortSn(), getClass());
                    Reg_Interface.Register_onSuccess();
                    // Runs after the host has been told of success, so its result does not affect
                    // the reported outcome.
                    fidoHelper.sendDeleteRequest(resultProfile.getAccount(), resultProfile.getSn(), resultProfile.getIdeHost())
                            .log(resultProfile.getShortSn(), getClass());
                }

                @Override
                public void onFailed(FidoError fidoErrorCode, String message) {
                    profile.setFidoToken(false);
                    fidoHelper.deregisterAll(profile, null).log(profile.getShortSn(), getClass());
                    // A second deregistration, through fidoCancelRegister, is posted to the UI
                    // thread in addition to the one above.
                    context.runOnUiThread(() -> fidoCancelRegister(context));
                    Reg_Interface.Register_Loading(false, "", "");
                    Reg_Interface.Register_onFailed(fidoErrorCode, message);
                }
            }).log(profile.getShortSn(), getClass());
        } catch (CGException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
            // Error code 25050 also clears three named private preference stores before the
            // failure is reported; any other CGException is only logged and reported.
            if (e.getErrorCode() == 25050) {
                SharedPreferences preferences = context.getSharedPreferences("0076#0001_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear().apply();
                preferences = context.getSharedPreferences("0076#0003_data", Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.clear().apply();
                preferences = context.getSharedPreferences("0076#9001_data", Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.clear().apply();
            }
            Reg_Interface.Register_onFailed(FidoError.FIDO_CGException, e.getLocalizedMessage());
        }
    }


    /**
     * Null or empty input returns NO_DATA; otherwise the URL-safe Base64 text is decoded and
     * passed to setEncContents, whose result is returned.
     */
    public RegisterError base64Decode(byte[] key, String contents) {
        RegisterError registerError = RegisterError.NO_DATA;
        if (contents == null) {
            return registerError;
        }
        if (contents.length() == 0) {
            return registerError;
        }
        try {
            contents = base64ToUTF8(contents);
            return setEncContents(key, contents);
        } catch (UnsupportedEncodingException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
        }
        return RegisterError.CAST_FAILED;
    }

    public void clearVerification() {
        verificationState = 0;
        verificationCode = null;
    }

    /**
     * Decrypts a payload whose first 32 characters are the IV, after URL decoding. An empty or
     * null result is returned as null. Input shorter than 32 characters throws from substring,
     * since there is no length check here.
     */
    public String encContents(byte[] key, String contents) {
        SafeManager safeManager = new SafeManager(preferences);
        contents = decode(contents);
        String iv = contents.substring(0, 32);
        contents = contents.substring(32);
        contents = safeManager.decTransfer(contents, key, iv);
        if (contents == null || contents.length() == 0) {
            return null;
        }
        return contents;
    }

    /**
     * Base64 variant of encContents: any exception, including too-short input, yields null instead
     * of propagating.
     */
    public String encContents_base64(byte[] key, String contents) {
        try {
            SafeManager safeManager = new SafeManager(preferences);
            contents = base64ToUTF8(contents);
            contents = decode(contents);
            String iv = contents.substring(0, 32);
            contents = contents.substring(32);
            contents = safeManager.decTransfer(contents, key, iv);
            if (contents == null || contents.length() == 0) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return contents;
    }

    /**
     * Nothing happens before a profile exists; for checksum profiles sandEnablePush is set to true
     * and the stored copy updated.
     */
    public void failed() {
        if (profile == null) {
            return;
        }
        if (profile.hasChecksum()) {
            profile.setSandEnablePush(true);
            profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
        }
    }

    /**
     * Removes every FIDO registration for the current profile, applying the same 25050 cleanup as
     * startFidoRegister. The profile field must already be set.
     */
    public void fidoCancelRegister(Context context){
        try {
            FidoHelper fidoHelper = new FidoHelper(context, profile, profile.isFidoAllowWeakType());
            fidoHelper.deregisterAll(profile, null).log(profile.getShortSn(), getClass());
        } catch (CGException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
            if (e.getErrorCode() == 25050) {
                SharedPreferences preferences = context.getSharedPreferences("0076#0001_data", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.clear().apply();
                preferences = context.getSharedPreferences("0076#0003_data", Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.clear().apply();
                preferences = context.getSharedPreferences("0076#9001_data", Context.MODE_PRIVATE);
                editor = preferences.edit();
                editor.clear().apply();
           }
        }
    }

    /**
     * Shows a FIDO failure and, depending on FIDO mode and authenticator, offers a fallback. Mode
     * 0 or a user cancel only closes; mode 1 offers push registration through
     * fidoConvertPush_BtnListener, which needs the saved fidoErrorCode; modes 2 and 3 offer
     * pattern only when the authenticator's ordinal is 0.
     */
    public void fidoErrorAlert(FidoError fidoErrorCode, String fidoErrormessage) {
        this.fidoErrorCode = fidoErrorCode;
        this.fidoErrormessage = fidoErrormessage;

        String titleMessage = fidoErrorCode.toErrorInfo().getTitle(context, false);
        String errorMessage = fidoErrorCode.toErrorInfo().getMessage(context, fidoErrormessage);
        if (getProfile().getFidoMode() == 0 || fidoErrorCode == FidoError.USER_CANCELLED) {
            Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), null, 0, null, (dialogInterface, i) -> {
                Reg_Interface.Register_Scanner(false);
                dialogInterface.dismiss();
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
            }, false, getProfile());
        } else if (getProfile().getFidoMode() == 1) {
            Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), context.getString(R.string.use_push), context.getColor(R.color.colorTwo), null, fidoConvertPush_BtnListener, false, getProfile());
        } else if (getProfile().getFidoMode() == 2  || getProfile().getFidoMode() == 3) {
            switch (getProfile().getAaid().ordinal()) {
                case 0 -> {
                    String btnStr;
                    if (getProfile().getEnableOtpProtection() == 1) {
                        btnStr = context.getString(R.string.use_pattern_otp);
                    } else {
                        btnStr = context.getString(R.string.use_pattern);
                    }
                    Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), btnStr, context.getColor(R.color.colorTwo), null, fidoConvertPattern_BtnListener, false, getProfile());
                }
                case 1 -> {
                    Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), null, 0, null, (dialogInterface, i) -> {
                        Reg_Interface.Register_Scanner(false);
                        dialogInterface.dismiss();
                        if (MainActivity.qrCodeLaunch) {
                            Reg_Interface.Register_CloseView();
                        }
                    }, false, getProfile());
                }
                default -> {
                    AppLogger.getInstance().log(AppLogger.LogCategory.REGISTER, AppLogger.DEBUG, "Unexpected branch reached");
                    Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), null, 0, null, (dialogInterface, i) -> {
                        Reg_Interface.Register_Scanner(false);
                        dialogInterface.dismiss();
                        if (MainActivity.qrCodeLaunch) {
                            Reg_Interface.Register_CloseView();
                        }
                    }, false, getProfile());
                }
            }
        } else {
            AppLogger.getInstance().log(AppLogger.LogCategory.REGISTER, AppLogger.DEBUG, "Unexpected branch reached");
            Reg_Interface.Register_Alert(titleMessage, errorMessage, context.getString(R.string.fido_error_button), null, 0, null, (dialogInterface, i) -> {
                Reg_Interface.Register_Scanner(false);
                dialogInterface.dismiss();
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
            }, false, getProfile());
        }
    }

    /**
     * Entry to FIDO registration: a null aaid defaults to BIOMETRICS, but EnableProtection
     * receives the value as passed. FIDO registration begins only after the protection dialog
     * reports success, with its state and code stored first so startFidoRegister can copy them
     * into the saved profile.
     */
    public void fidoRegister(Aaid aaid) {
        if (profileManager.isDuplicate(profile)) {
            registerErrorAlert(RegisterError.DUPLICATE_SN);
            return;
        }

        if (aaid != null) {
            profile.setAaid(aaid);
        } else {
            profile.setAaid(Aaid.BIOMETRICS);
        }
        EnableProtection.PROTECTION protection = EnableProtection.checkEnableProtection(context, contents, aaid, false);
        Reg_Interface.Register_showSetProtection(protection, new SetVerificationCallback() {
            @Override
            public void onSuccess(int state, String code) {
                setVerificationState(state);
                setVerificationCode(code);
                startFidoRegister();
            }

            @Override
            public void onFailed(int code, String message) {
                Reg_Interface.Register_Scanner(false);
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
            }
        });
    }

    /**
     * FIDO mode 3 lets the user pick the verification method first; any other mode registers with
     * the default.
     */
    public void fidoRegisterForUrl() {
        if (getProfile().getFidoMode() == 3){
            Reg_Interface.Register_selectFidoVerificationMethod(profile.getEnableOtpProtection(), aaid -> fidoRegister(aaid));
        } else {
            fidoRegister(null);
        }
    }

    /**
     * Replaces the message for three known server error codes and returns the given message for
     * all others.
     */
    public String getDataErrorMsg(int error, String errorMsg) {
        switch (error) {
            case 4321:
                errorMsg = context.getString(R.string.error_4321);
                break;
            case 66003:
                errorMsg = context.getString(R.string.error_66003);
                break;
            case 66203:
                errorMsg = context.getString(R.string.error_66203);
                break;
        }
        return errorMsg;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Registers a plain typed IK: on success the profile is saved with push on and selected; no
     * server call is made.
     */
    public void inputIk(String serialNumber, byte[] macKey) {
        RegisterError registerError = checkInputIkData(serialNumber, macKey);

        if (registerError != RegisterError.NO_ERROR) {
            registerErrorAlert(registerError);
            return;
        }

        profile.setEnablePush(true);
        profile.setSandEnablePush(true);
        profileManager.add(profile).setSelected(preferences)
                .log(profile.getShortSn(), getClass());
        Reg_Interface.Register_onSuccess();
    }

    /**
     * Like inputIk but also records the protection flag and the verification state and code chosen
     * in the protection dialog.
     */
    public void inputIk_protection(int enableOtpProtection, String serialNumber, byte[] macKey) {
        RegisterError registerError = checkInputIkData_protection(serialNumber, macKey);

        if (registerError != RegisterError.NO_ERROR) {
            registerErrorAlert(registerError);
            return;
        }

        profile.setEnableOtpProtection(enableOtpProtection);
        profile.setEnablePush(true);
        profile.setSandEnablePush(true);
        profile.setVerificationState(verificationState);
        profile.setVerificationCode(verificationCode);
        profileManager.add(profile).setSelected(preferences)
                .log(profile.getShortSn(), getClass());
        Reg_Interface.Register_onSuccess();
    }

    /**
     * Handles the IK dialog by input length: 1 to 11 characters is a plain IK, 12 or 13 an IK with
     * a protection flag and two check digits, and an even length from 34 to 2048 an encrypted
     * payload. Other lengths, such as 14 to 32 or any odd length above 13, get the length error.
     */
    public DialogInterface.OnClickListener inputIkDialog_BtnListener = (dialog, which) -> {
        isIKRegister = true;
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                String ik = etIk.getText().toString().trim();
                // the input length decides between a plain IK, an IK with protection flag and encrypted registration data
                if (ik.length() == 0) {
                    dialog.dismiss();
                    Reg_Interface.Register_Alert(null, context.getString(R.string.ik_empty), null, null, 0, null, (dialogInterface, i) -> {
                        Reg_Interface.Register_Scanner(false);
                        dialogInterface.dismiss();
                        if (MainActivity.qrCodeLaunch) {
                            Reg_Interface.Register_CloseView();
                        }
                    }, false, getProfile());
                    return;
                } else if (ik.length() <= 11) {
                    // Upper-casing is needed because the IK patterns accept only uppercase hex
                    // digits.
                    inputIk(ik.toUpperCase(), HexUtils.hexStrToBytes(context.getString(R.string.key_prefix) + code + context.getString(R.string.key_suffix)));
                } else if (ik.length() <= 13) {
                    if (ik.equals(trial) || isIk_protection(ik.toUpperCase(), true)) {
                        // the eleventh character flags OTP protection
                        if (ik.charAt(10) == '1') {
                            EnableProtection.PROTECTION protection = EnableProtection.checkIkEnableProtection(context, 1);
                            Reg_Interface.Register_showSetProtection(protection, new SetVerificationCallback() {
                                @Override
                                public void onSuccess(int state, String verifyCode) {
                                    setVerificationState(state);
                                    setVerificationCode(verifyCode);
                                    inputIk_protection(1, ik.toUpperCase(), HexUtils.hexStrToBytes(context.getString(R.string.key_prefix) + code + context.getString(R.string.key_suffix)));
                                }

                                @Override
                                public void onFailed(int code, String message) {
                                    Reg_Interface.Register_Scanner(false);
                                    if (MainActivity.qrCodeLaunch) {
                                        Reg_Interface.Register_CloseView();
                                    }
                                }
                            });
                        } else {
                            inputIk_protection(0, ik.toUpperCase(), HexUtils.hexStrToBytes(context.getString(R.string.key_prefix) + code + context.getString(R.string.key_suffix)));
                        }
                    } else {
                        registerErrorAlert(RegisterError.IK_ERROR);
                        return;
                    }
                } else if (ik.length() % 2 == 0 && ik.length() > 32 && ik.length() <= 2048) {
                    // Records the current location field again before decoding; the online and
                    // offline paths send it with the request parameters.
                    setLocation(location);

                    byte[] keyPre = HexUtils.hexStrToBytes(context.getString(R.string.key_prefix) + code + context.getString(R.string.key_suffix));

                    RegisterError registerError = setEncContents(keyPre, ik);
                    if (registerError == RegisterError.DECRYPTO_FAILED) {
                        Reg_Interface.Register_Alert(null, context.getString(R.string.ik_invalid), null, null, 0, null, (dialogInterface, i) -> {
                            Reg_Interface.Register_Scanner(false);
                            dialogInterface.dismiss();
                            if (MainActivity.qrCodeLaunch) {
                                Reg_Interface.Register_CloseView();
                            }
                        }, false, getProfile());
                        return;
                    }
                    // Decryption failure is reported directly; any other result, including JSON or
                    // empty-value errors, goes through prepare like a scanned code.
                    prepare(registerError, ik);
                } else {
                    Reg_Interface.Register_Alert(null, context.getString(R.string.ik_length_invalid), null, null, 0, null, (dialogInterface, i) -> {
                        Reg_Interface.Register_Scanner(false);
                        dialogInterface.dismiss();
                        if (MainActivity.qrCodeLaunch) {
                            Reg_Interface.Register_CloseView();
                        }
                    }, false, getProfile());
                }
                break;
            default:
                Reg_Interface.Register_Scanner(false);
                break;
        }
        // Runs for every path that does not return early, including after an invalid-IK or length
        // alert has been raised.
        dialog.dismiss();
    };

    /**
     * Shared dismiss action for failures: restart the scanner, run failed() and close a
     * QR-launched screen.
     */
    public DialogInterface.OnClickListener registerFailed_BtnListener = (dialog, which) -> {
        Reg_Interface.Register_Scanner(false);
        failed();
        dialog.dismiss();
        if (MainActivity.qrCodeLaunch) {
            Reg_Interface.Register_CloseView();
        }
    };

    public DialogInterface.OnClickListener getPushID_BtnListener = (dialog, which) -> {
        getPushIDAgain();
        dialog.dismiss();
    };

    public DialogInterface.OnClickListener fingerSetting_BtnListener = (dialog, which) -> {
        Reg_Interface.Register_openFingerSetting();
        dialog.dismiss();
    };

    /**
     * Neutral falls back to push registration with the biometric-unavailable message passed to
     * start; positive opens biometric settings.
     */
    public DialogInterface.OnClickListener fidoSetting_BtnListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                start(FidoError.DEVICE_NO_USE_BIO.toErrorInfo().getMessage(context, ""));
                break;
            case DialogInterface.BUTTON_POSITIVE:
                Reg_Interface.Register_openFingerSetting();
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
                break;
        }
        dialog.dismiss();
    };

    /**
     * Neutral retries as push registration, passing the message of the FIDO error saved by
     * fidoErrorAlert.
     */
    public DialogInterface.OnClickListener fidoConvertPush_BtnListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                String fidoMsg = fidoErrorCode.toErrorInfo().getMessage(context, "");
                start(fidoMsg);
                break;
            default:
                Reg_Interface.Register_Scanner(false);
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
                break;
        }
        dialog.dismiss();
    };

    /**
     * Neutral retries FIDO registration with the pattern authenticator; any other button ends
     * registration.
     */
    public DialogInterface.OnClickListener fidoConvertPattern_BtnListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                fidoRegister(Aaid.PATTERN);
                break;
            default:
                Reg_Interface.Register_Scanner(false);
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
                break;
        }
        dialog.dismiss();
    };

    /**
     * Same as fidoConvertPattern_BtnListener, except that any other button opens biometric
     * settings instead of only restarting the scanner.
     */
    public DialogInterface.OnClickListener fidoConvertPatternSetting_BtnListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
                fidoRegister(Aaid.PATTERN);
                break;
            default:
                Reg_Interface.Register_openFingerSetting();
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
                break;
        }
        dialog.dismiss();
    };

    /**
     * Routes the result of setContents or setEncContents. A JSON failure shows the scan error for
     * the raw text in deject; every other result resets the shared scan-failure count before its
     * case runs.
     */
    public void prepare(RegisterError registerError, String deject) {
        if (registerError == RegisterError.DECODE_JSON_FAILED) {
            showScanErrorDialog(deject);
            return;
        }
        scanFailCount = 0;
        switch (registerError) {
            case VALUE_IS_EMPTY:
                Reg_Interface.Register_Alert(null, context.getString(R.string.value_empty), null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
            case PUSH_ID_NIL:
                Reg_Interface.Register_Alert(context.getString(R.string.notice_title), context.getString(R.string.push_id_missing), context.getString(R.string.get_push_id), null, 0, null, getPushID_BtnListener, true, getProfile());
                break;
            case DECODE_SUCCESS:
                Reg_Interface.Register_Loading(true,context.getString(R.string.loading_title),context.getString(R.string.loading_message));
                // Profiles with FIDO data take the FIDO path, with a one-second delay on devices
                // whose brand matches the tested string; others take the push path through start
                // with no FIDO error message.
                if (getProfile().hasFidoData()) {
                    if (getProfile().getFidoMode() == 3) {
                        Reg_Interface.Register_selectFidoVerificationMethod(profile.getEnableOtpProtection(), aaid -> {
                            if (Build.BRAND.equalsIgnoreCase("Google")) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.postDelayed(
                                        () -> fidoRegister(aaid), 1000);
                            } else {
                                fidoRegister(aaid);
                            }
                        });
                     } else {
                        if (Build.BRAND.equalsIgnoreCase("Google")) {
                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.postDelayed(
                                    () -> fidoRegister(null), 1000);
                        } else {
                            fidoRegister(null);
                        }
                    }

                } else {
                    start(null);
                }
                break;
            default:
                String error_code = context.getResources().getString(R.string.error_code_format, registerError.getValue());
                Reg_Interface.Register_Alert(context.getString(R.string.error_title), error_code, null, null, 0, null, (dialogInterface, i) -> {
                    Reg_Interface.Register_Scanner(false);
                    dialogInterface.dismiss();
                    if (MainActivity.qrCodeLaunch) {
                        Reg_Interface.Register_CloseView();
                    }
                }, false, getProfile());
                break;
        }
    }

    /**
     * Base64-decodes a scanned string, turns the bytes into hex, takes the first 32 hex characters
     * as IV and decrypts the rest. Any exception or null result returns the input unchanged, so
     * callers cannot tell an undecrypted string from a decrypted one.
     */
    public String registerDecode(String contents) {
        String decodeMessage = null;
        try {
            byte[] key = HexUtils.hexStrToBytes(context.getString(R.string.key_prefix) + code + context.getString(R.string.key_suffix));
            String decryptContents = decode(HexUtils.bytesToHex(Base64.decode(contents, Base64.DEFAULT)));
            String iv = decryptContents.substring(0, 32);
            decryptContents = decryptContents.substring(32);
            decodeMessage = new SafeManager(preferences).decTransfer(decryptContents, key, iv);
        } catch (Exception e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
        }

        if (decodeMessage == null) {
            decodeMessage = contents;
        }
        return decodeMessage;
    }

    /**
     * For checksum profiles, marks the server push update as not sent and still reports success
     * when any profile is stored, since the offline profile is already saved.
     */
    public void sendFailed() {
        if (profile.hasChecksum()) {
            profile.setSandEnablePush(false);
            profileManager.updateProfile(profile).log(profile.getShortSn(), getClass());
            if (profileManager.getProfileList().size() > 0) {
                Reg_Interface.Register_onSuccess();
            }
        }
    }

    /**
     * Parses the URL-decoded payload into a new current profile. The profile and contents fields
     * are replaced before the empty-value and push ID checks, so they hold the new payload even
     * when PUSH_ID_NIL is returned.
     */
    public RegisterError setContents(String contents) {
        this.contents = decode(contents);
        try {
            profile = new Profile(new JSONObject(this.contents));
        } catch (JSONException e) {
            AppLogger.getInstance().logException(AppLogger.LogCategory.REGISTER, e);
            return RegisterError.DECODE_JSON_FAILED;
        }
        if (profile.valueEmpty()) {
            return RegisterError.VALUE_IS_EMPTY;
        }
        profile.setDeviceId(getDeviceId());
        String pushId = preferences.getString("PREF_PUSH_ID", null);
        if (pushId == null || pushId.length() == 0) {
            return RegisterError.PUSH_ID_NIL;
        }
        profile.setPushId(pushId);
        return RegisterError.DECODE_SUCCESS;
    }

    /**
     * Decrypts an IV-prefixed payload and hands the plain text to setContents. Input shorter than
     * 32 characters after URL decoding, or an empty decryption result, gives DECRYPTO_FAILED. The
     * contents field is overwritten at each step.
     */
    public RegisterError setEncContents(byte[] key, String contents) {
        SafeManager safeManager = new SafeManager(preferences);
        String iv;

        this.contents = decode(contents);
        if (this.contents.length() < 32) {
            return RegisterError.DECRYPTO_FAILED;
        }
        iv = this.contents.substring(0, 32);
        this.contents = this.contents.substring(32);
        this.contents = safeManager.decTransfer(this.contents, key, iv);
        if (this.contents == null || this.contents.length() == 0) {
            return RegisterError.DECRYPTO_FAILED;
        }
        return setContents(this.contents);
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setVerificationCode(String code) {
        verificationCode = code;
    }

    public void setVerificationState(int state) {
        verificationState = state;
    }

    /**
     * Must be called before inputIkDialog_BtnListener can run, since it creates the field the
     * listener reads.
     */
    public void showInputIkDialog() {
        @SuppressLint("InflateParams") View textEntryView = LayoutInflater.from(context).inflate(R.layout.layoutSixteen, null);
        etIk = (EditText) textEntryView.findViewById(R.id.et_ik);
        Reg_Interface.Register_EditDialog(context.getString(R.string.input_ik_title), textEntryView, inputIkDialog_BtnListener);
    }

    /**
     * Shared across instances; prepare resets it to 0 for every result except a JSON decode
     * failure.
     */
    public static int scanFailCount;

    /**
     * Push (non-FIDO) registration. The authenticator is cleared and, after the protection dialog
     * succeeds, profiles with a checksum go offline and the rest online; a non-empty fidoErrorMsg
     * marks a fallback from FIDO and is sent with the request.
     */
    public void start(String fidoErrorMsg) {
        boolean hasFidoErrorMsg = fidoErrorMsg != null && !fidoErrorMsg.isEmpty();
        if (profileManager.isDuplicate(profile)) {
            registerErrorAlert(RegisterError.DUPLICATE_SN);
            return;
        }

        profile.setAaid(null);

        EnableProtection.PROTECTION protection = EnableProtection.checkEnableProtection(context, contents, null, hasFidoErrorMsg);
        Reg_Interface.Register_showSetProtection(protection, new SetVerificationCallback() {
            @Override
            public void onSuccess(int state, String code) {
                setVerificationState(state);
                setVerificationCode(code);

                if (profile.hasChecksum()) {
                    offline(fidoErrorMsg);
                } else {
                    online(fidoErrorMsg);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                Reg_Interface.Register_Scanner(false);
                if (MainActivity.qrCodeLaunch) {
                    Reg_Interface.Register_CloseView();
                }
            }
        });
    }
}
