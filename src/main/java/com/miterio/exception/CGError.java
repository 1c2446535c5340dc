/*
 * Maps numeric result codes to fixed English messages. The public int constants name each code,
 * and a SparseArray filled once in the static initializer links each code to its text.
 * getErrorMessage is the only lookup: it reads that array directly and has no fallback. Apart from
 * 0 for success, the codes sit in bands between 25001 and 25701 with unassigned gaps between the
 * bands. The nested CGErrorCode annotation has no members and is kept only in source.
 */
package com.miterio.exception;

import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class CGError {
   /**
    * Zero is the only code outside the 25000s; every failure code is 25001 or higher, so callers
    * can treat any nonzero value as a failure.
    */
   public static final int CG_SUCCESS = 0;
   /**
    * These are compile-time constants, so their values are copied into the calling classes when
    * those classes are compiled; changing a number here needs those callers recompiled as well.
    */
   public static final int CG_ERROR_GENERAL = 25001;
   public static final int CG_ERROR_DEVICE_IN_DEBUG = 25002;
   public static final int CG_ERROR_GET_DEVICE_ID_FAILED = 25003;
   /**
    * 25004 has neither a constant nor a message, so getErrorMessage(25004) returns null.
    */
   public static final int CG_ERROR_INVALID_PARAM = 25005;
   public static final int CG_ERROR_KEY_STORE_GET_FAIL = 25006;
   public static final int CG_ERROR_KEY_STORE_SET_FAIL = 25007;
   public static final int CG_ERROR_KEY_CHAIN_GET_FAIL = 25008;
   public static final int CG_ERROR_KEY_CHAIN_SET_FAIL = 25009;
   public static final int CG_ERROR_WAIT_USER_ACTION = 25010;
   public static final int CG_ERROR_USER_TIME_OUT = 25011;
   /**
    * This code's message is registered further down, next to the connection codes, not in numeric
    * order.
    */
   public static final int CG_ERROR_CONNECT_TIME_OUT = 25012;
   public static final int CG_ERROR_SDK_NOT_INIT = 25013;
   public static final int CG_ERROR_SDK_ALREADY_INIT = 25014;
   public static final int CG_ERROR_SDK_INITIALIZING = 25015;
   public static final int CG_ERROR_SDK_INITIAL_FAILED = 25016;
   public static final int CG_ERROR_UNSUPPORTED_VERSION = 25017;
   public static final int CG_ERROR_UNSUPPORT_MODE = 25018;
   public static final int CG_ERROR_VIOLATION_PROTOCOL = 25019;
   public static final int CG_ERROR_CLIENT_NOT_TRUSTED = 25020;
   public static final int CG_ERROR_ACCESS_DENIED = 25021;
   public static final int CG_ERROR_NOT_FIND_CLIENT_ID = 25022;
   public static final int CG_ERROR_DATA_PARSE_ERROR = 25023;
   public static final int CG_ERROR_IK_ERROR = 25024;
   public static final int CG_ERROR_PROFILE_DUPLICATE = 25025;
   public static final int CG_ERROR_NO_PROFILE = 25026;
   public static final int CG_ERROR_APP_CANCEL = 25027;
   public static final int CG_ERROR_USER_CANCEL = 25028;
   public static final int CG_ERROR_NO_TOKEN = 25029;
   /**
    * 25030 and 25031 are separate codes with different messages ("get token failed" and "token
    * fail"), so their similar names can't be treated as one code.
    */
   public static final int CG_ERROR_GET_TOKEN_FAILED = 25030;
   public static final int CG_ERROR_GET_TOKEN_FAIL = 25031;
   public static final int CG_ERROR_PROCESS_STILL_RUNNING = 25032;
   public static final int CG_ERROR_SERVER_NOT_TRUSTED = 25033;
   public static final int CG_ERROR_NOT_IMPLEMENTED = 25034;
   public static final int CG_ERROR_THIRDPARTY_LIB_ERROR = 25035;
   public static final int CG_ERROR_ENCODE_ERROR = 25036;
   public static final int CG_ERROR_DECODE_ERROR = 25037;
   public static final int CG_ERROR_INSUFFICIENT_PERMISSION = 25038;
   public static final int CG_ERROR_AUTHENTICATOR_KEY_NOT_FOUND = 25039;
   public static final int CG_ERROR_SERVER_SIDE_ERROR = 25040;
   public static final int CG_ERROR_USER_NOT_MATCH = 25041;
   public static final int CG_ERROR_PIN_INCORRECT = 25042;
   public static final int CG_ERROR_NO_CERTIFICATE = 25043;
   public static final int CG_ERROR_TOKEN_EXPIRED = 25044;
   public static final int CG_ERROR_SIGN_ERROR = 25045;
   public static final int CG_ERROR_INVALID_CERTIFICATE = 25046;
   public static final int CG_ERROR_TOKEN_IS_LOCKED = 25047;
   public static final int CG_ERROR_UNEXPECTED_ERROR_WHEN_LOGIN = 25048;
   public static final int CG_ERROR_GET_PARAM_FAIL = 25049;
   public static final int CG_ERROR_GENERATE_DATA_STORE_FAIL = 25050;
   public static final int CG_ERROR_READ_DATA_STORE_FAIL = 25051;
   public static final int CG_ERROR_NOT_FIND_MATCH_DATA = 25052;
   /**
    * The crypto band starts at 25100, so 25053 to 25099 are unassigned and getErrorMessage returns
    * null for them.
    */
   public static final int CG_ERROR_DECRYPT_ERROR = 25100;
   public static final int CG_ERROR_ENCRYPT_ERROR = 25101;
   public static final int CG_ERROR_ENC_KEY_ERROR = 25102;
   public static final int CG_ERROR_GENERATE_KEY_FAIL = 25103;
   /**
    * License codes run from 25130 to 25134. The misspelling in this name and in its message is
    * part of the public name, and renaming it would break callers that use it.
    */
   public static final int CG_ERROR_LICENSE_NOT_VERIFED = 25130;
   public static final int CG_ERROR_LICENSE_EXPIRED = 25131;
   public static final int CG_ERROR_NO_LICENSED_AUTHENTICATORS = 25132;
   public static final int CG_ERROR_LICENSE_NOT_FOUND = 25133;
   public static final int CG_ERROR_LICENSE_FORMAT_IS_WRONG = 25134;
   /**
    * The connection band holds 25150 and 25151, while the earlier connect timeout keeps its own
    * code, 25012, in the first band.
    */
   public static final int CG_ERROR_CONNECT_FAILED = 25150;
   public static final int CG_ERROR_NFC_CONNECTION_ERROR = 25151;
   /**
    * Push-related codes run from 25401 to 25404, which leaves 25152 to 25400 unassigned.
    */
   public static final int CG_ERROR_NO_GOOGLE_PLAY_SERVICE = 25401;
   public static final int CG_ERROR_GET_PUSH_ID_IO_FAIL = 25402;
   public static final int CG_ERROR_PUSH_ID_IS_CHANGED = 25403;
   public static final int CG_ERROR_PUSH_IS_NOT_SET = 25404;
   /**
    * The band from 25500 to 25514 covers authenticator results. Its first message is a template
    * whose code and message slots are never filled in by this class.
    */
   public static final int CG_ERROR_FIDO = 25500;
   public static final int CG_ERROR_AUTH_LOCKOUT = 25501;
   public static final int CG_ERROR_AUTH_NOT_AVAILABLE = 25502;
   public static final int CG_ERROR_AUTH_NOT_REGISTERED = 25503;
   public static final int CG_ERROR_AUTH_FAILED = 25504;
   public static final int CG_ERROR_AUTH_FALLBACK_OPTION = 25505;
   public static final int CG_ERROR_AUTH_PASSCODE_NOT_SET = 25506;
   public static final int CG_ERROR_AUTH_ALREADY_REGISTERED = 25507;
   public static final int CG_ERROR_AUTH_LOCKOUT_PERMANENT = 25508;
   public static final int CG_ERROR_INCONSISTENT_PASSWORD = 25509;
   public static final int CG_ERROR_ENTER_PASSWORD_AGAIN = 25510;
   public static final int CG_ERROR_WRONG_PASSWORD_FORMAT = 25511;
   public static final int CG_ERROR_DEVICE_SECURITY_DISABLED = 25512;
   public static final int CG_ERROR_AUTH_NOT_LOCKOUT = 25513;
   public static final int CG_ERROR_BIOMETRICS_NOT_ENABLE = 25514;
   /**
    * 25600 and 25700 to 25701 are single-purpose bands; like 25500, the 25600 message is a
    * template with unfilled placeholders.
    */
   public static final int CG_ERROR_RP = 25600;
   public static final int CG_ERROR_REGISTER_FAIL = 25700;
   public static final int CG_ERROR_USER_ENROLLED_ALREADY = 25701;
   /**
    * Keys are the codes above and values are their messages. Each constant declared above has
    * exactly one entry, so a newly added code needs a matching put in the static block, or its
    * lookup returns null.
    */
   private static final SparseArray<String> ERROR_MESSAGE = new SparseArray<>();

   /**
    * Returns the text stored for code, or null when there is no entry (for example 25004, 25053,
    * or any negative value). The result is never formatted or substituted.
    */
   public static String getErrorMessage(int code) {
      return ERROR_MESSAGE.get(code);
   }

   static {
      // SparseArray.put replaces the value for a key that already exists, so a duplicated code in
      // this block would silently replace the earlier message.
      ERROR_MESSAGE.put(0, "Success");
      ERROR_MESSAGE.put(25001, "General error");
      ERROR_MESSAGE.put(25002, "Device is in debug mode.");
      ERROR_MESSAGE.put(25003, "Get Device ID failed");
      ERROR_MESSAGE.put(25005, "Invalid param");
      ERROR_MESSAGE.put(25006, "Key store get failed");
      ERROR_MESSAGE.put(25007, "Key store set failed");
      ERROR_MESSAGE.put(25008, "Key chain get failed");
      ERROR_MESSAGE.put(25009, "Key chain set failed");
      ERROR_MESSAGE.put(25010, "Waiting on user action to proceed.");
      ERROR_MESSAGE.put(25011, "The user took too long to perform an operation.");
      ERROR_MESSAGE.put(25013, "SDK not initialized.");
      ERROR_MESSAGE.put(25014, "SDK already initialized.");
      ERROR_MESSAGE.put(25015, "SDK is initializing.");
      ERROR_MESSAGE.put(25016, "SDK inital failed");
      ERROR_MESSAGE.put(25017, "Unsupported version.");
      ERROR_MESSAGE.put(25018, "Unsupport mode");
      ERROR_MESSAGE.put(25019, "A violation of the protocol occurred.");
      ERROR_MESSAGE.put(25020, "The caller of the client is not trusted.");
      ERROR_MESSAGE.put(25021, "Access denied");
      ERROR_MESSAGE.put(25022, "Client ID not found");
      ERROR_MESSAGE.put(25023, "Data parse error");
      ERROR_MESSAGE.put(25024, "IK error");
      ERROR_MESSAGE.put(25025, "Profile duplicate");
      ERROR_MESSAGE.put(25026, "No Profile");
      ERROR_MESSAGE.put(25027, "app canceled");
      ERROR_MESSAGE.put(25028, "user canceled");
      ERROR_MESSAGE.put(25029, "no token");
      ERROR_MESSAGE.put(25030, "get token failed");
      ERROR_MESSAGE.put(25031, "token fail");
      ERROR_MESSAGE.put(25032, "process still running");
      ERROR_MESSAGE.put(25033, "Untrusted server side");
      ERROR_MESSAGE.put(25034, "The function is not implemented");
      // The code, msg and src parts are literal placeholder text. getErrorMessage returns them
      // unchanged, so any real values have to be filled in by the caller.
      ERROR_MESSAGE.put(25035, "Unexpected third-party library error. (code=xxx, msg=oooo, src=Daon)");
      ERROR_MESSAGE.put(25036, "Encode error");
      ERROR_MESSAGE.put(25037, "Decode Error");
      ERROR_MESSAGE.put(25038, "This app requires access to your camera. Please check your settings to enable camera permission and try again.");
      ERROR_MESSAGE.put(25039, "Authenticator key not found");
      ERROR_MESSAGE.put(25040, "Server side error(code=xxx, msg=oooo)");
      ERROR_MESSAGE.put(25041, "User not match");
      ERROR_MESSAGE.put(25042, "Pin incorrect");
      ERROR_MESSAGE.put(25043, "No Certificate");
      ERROR_MESSAGE.put(25044, "Token expired");
      ERROR_MESSAGE.put(25045, "Sign error");
      ERROR_MESSAGE.put(25046, "Invalid certificate");
      ERROR_MESSAGE.put(25047, "Token is locked");
      ERROR_MESSAGE.put(25048, "Unexpected error when login");
      ERROR_MESSAGE.put(25049, "Get parameter Fail");
      ERROR_MESSAGE.put(25050, "Generate data store fail");
      ERROR_MESSAGE.put(25051, "Read data store fail");
      ERROR_MESSAGE.put(25052, "Not find match data");
      ERROR_MESSAGE.put(25100, "Decrypt error");
      ERROR_MESSAGE.put(25101, "Encrypt error");
      ERROR_MESSAGE.put(25102, "Encrypt key error");
      ERROR_MESSAGE.put(25103, "Generate key fail");
      ERROR_MESSAGE.put(25130, "License not verifed");
      ERROR_MESSAGE.put(25131, "License expired.");
      ERROR_MESSAGE.put(25132, "No licensed authenticators.");
      ERROR_MESSAGE.put(25133, "License file not found");
      ERROR_MESSAGE.put(25134, "The format of the License file is wrong");
      ERROR_MESSAGE.put(25150, "Connection failed");
      // SparseArray keeps its keys sorted, so putting 25012 here, out of order, has no effect on
      // lookups.
      ERROR_MESSAGE.put(25012, "Connect time out");
      ERROR_MESSAGE.put(25151, "NFC connect error");
      ERROR_MESSAGE.put(25401, "No google play service");
      ERROR_MESSAGE.put(25402, "Get Push ID failed");
      ERROR_MESSAGE.put(25403, "Push ID is changed");
      ERROR_MESSAGE.put(25404, "Push ID is not set");
      ERROR_MESSAGE.put(25500, "FIDO response (code=xxx, msg=oooo)");
      ERROR_MESSAGE.put(25501, "Authenticator lockout temporary");
      ERROR_MESSAGE.put(25502, "Authenticator not available");
      ERROR_MESSAGE.put(25503, "Authenticator not registered");
      ERROR_MESSAGE.put(25504, "Authentication failed");
      ERROR_MESSAGE.put(25505, "User selected a fallback option.");
      ERROR_MESSAGE.put(25506, "Passcode not set.");
      ERROR_MESSAGE.put(25507, "Authenticator already registered");
      ERROR_MESSAGE.put(25508, "Authenticator lockout permanent");
      ERROR_MESSAGE.put(25509, "Inconsistent password");
      ERROR_MESSAGE.put(25510, "Please enter your password again");
      ERROR_MESSAGE.put(25511, "Wrong password format");
      ERROR_MESSAGE.put(25512, "Device passcode/Touch ID/Face ID is not enabled.");
      ERROR_MESSAGE.put(25513, "Authenticator not lockout");
      ERROR_MESSAGE.put(25514, "Biometrics not enable");
      ERROR_MESSAGE.put(25600, "RP response (code=xxx, msg=oooo)");
      ERROR_MESSAGE.put(25700, "Register fail");
      ERROR_MESSAGE.put(25701, "User register already");
   }

   /**
    * With SOURCE retention the compiler discards this annotation, so it never appears in class
    * files or at runtime and has no members to check values against.
    */
   @Retention(RetentionPolicy.SOURCE)
   public @interface CGErrorCode {
   }
}
