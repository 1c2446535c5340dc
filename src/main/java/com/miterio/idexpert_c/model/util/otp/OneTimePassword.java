/*
 * Produces six-digit HMAC-SHA256 time-based passwords from a hex key and reports each code and a
 * countdown to an OneTimePasswordUpdater. start sets the 30-second step counter from a server
 * time, emits the first code for a non-empty key, then posts a Runnable. Each second it refreshes
 * the counter, recomputes the code and posts itself again until stop is called. setUpdater must be
 * called before start, or codes are computed but never delivered.
 */
package com.miterio.idexpert_c.model.util.otp;

import android.os.Handler;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OneTimePassword {

    private final int length = 6;
    /**
     * Powers of ten indexed by digit count; with length 6 the code is taken modulo 1,000,000.
     */
    private final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};
    private Handler timer;
    private long now = new Date().getTime() / 1000 / 30;
    private Date date = new Date();
    private String pushKey;
    /**
     * How many steps the counter leads the clock's 30-second step. setSec adds add times 30
     * seconds to the countdown, and max, the progress total, is 30 plus 30 per step ahead.
     */
    private int add = 0;
    private long timestamp = date.getTime() / 1000 / 30 + add;
    private final long base = 30;
    private long max = 30;
    private OneTimePasswordUpdater updater;
    private boolean isTest = false;
    /**
     * Time UTC
     * 更新時間 Task
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            refresh();
            generateTOTP(pushKey, timestamp, new GenerateHandler() {
                @Override
                public void success(String otp) {
                    setOtp(otp);
                }
            });
            timer.postDelayed(run, 1000L);
        }

    };

    /**
     * Constructor
     */
    public OneTimePassword() {

    }

    public OneTimePassword(boolean isTest) {
        this.isTest = isTest;
    }

    /**
     * 將取得到的時間轉為秒
     *
     * @param date
     * @return
     */
    private int dateToSec(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("ss");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        String format = sdf.format(date);
        return Integer.valueOf(format);
    }

    /**
     * 產生 OTP
     *
     * @param key
     * @param value
     * @param handler
     */
    private void generateTOTP(String key, long value, GenerateHandler handler) {
        String result = null;
        // Using the counter
        // First 8 bytes are for the movingFactor
        // Compliant with base RFC 4226 (HOTP)
        String keyString = Long.toHexString(value).toUpperCase();
        // The counter becomes 16 hex digits, the 8-byte big-endian moving factor of HOTP; the key
        // must itself be hex text.
        while (keyString.length() < 16) {
            keyString = "0" + keyString;
        }

        // Get the HEX in a Byte[]
        byte[] msg = hexStr2Bytes(keyString);
        byte[] k = hexStr2Bytes(key);
        byte[] hash = sha("HmacSHA256", k, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // Dynamic truncation: the last HMAC byte's low nibble (0 to 15) picks four bytes, and
        // masking the top bit keeps the value non-negative. A value of 1234567890 would give
        // 567890, and a result of 42 is padded to 000042.
        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        int otp = binary % DIGITS_POWER[length];

        //補位
        String pin = Integer.toString(otp);
        while (pin.length() < length) {
            pin = "0" + pin;
        }
        result = pin;
        handler.success(result);
    }

    /**
     * 將字串轉為 byte[]
     *
     * @param src
     * @return
     */
    private byte[] hexStr2Bytes(String src) {
        // Adding one byte to get the right conversion
        // Values starting with "0" can be converted
        byte[] bigOne = new BigInteger("10" + src, 16).toByteArray();

        // The leading 10 keeps leading zero bytes that BigInteger would drop, and its byte is
        // removed here: 00FF becomes 0x1000FF, bytes 10 00 FF, then 00 FF.
        byte[] ret = new byte[bigOne.length - 1];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = bigOne[i + 1];
        }
        return ret;
    }

    /**
     * 取得當前時間
     *
     * @return
     */
    private long now() {
        if (isTest) return now;
        now = new Date().getTime() / 1000 / 30;
        return now;
    }

    /**
     * 更新時間
     *
     * @return
     */
    private long refresh() {
        // add becomes the counter's lead over the current step. Once the clock passes it, add
        // clamps to 0, max resets to 30 and the counter follows the clock; for example timestamp
        // 1000 at step 1001 becomes 1001.
        add = (int) (timestamp - now());
        if (add < 0) {
            add = 0;
            max = base;
        }
        date = new Date();
        timestamp = now + add;
        return timestamp;
    }

    /**
     * 重新啟動計時器
     */
    private void resume() {
        if(isTest) return;
        if (timer != null) return;
        timer = new Handler();
        timer.post(run);
    }

    /**
     * 設定最後版本的 Password
     *
     * @param otp
     */
    private void setOtp(String otp) {
        if (updater == null) return;
        int sec = dateToSec(date);
        setSec(sec);
        updater.update(otp);
    }

    /**
     * 設定還有多少秒
     *
     * @param sec
     */
    private void setSec(long sec) {
        if (updater == null) return;
        // Turns the UTC second of the minute into seconds left in the 30-second window (12 gives
        // 18, 45 gives 15, 0 and 30 give 30), then adds 30 per step ahead: add 1 at second 12
        // reports 48 of 60.
        if (sec < base) {
            sec = base - sec;
        } else if (sec > base) {
            sec = (2 * base) - sec;
        }
        updater.updateProgress(sec + (add * base), max);
    }

    /**
     * 設定起始時間從服務器取得
     *
     * @param serverTime
     * @param action
     */
    private void setStartTimestamp(long serverTime, TimeAction action) {
        if(isTest) {
            this.timestamp = serverTime;
            return;
        }
        // A server step ahead of the local one becomes the lead. Otherwise the local step is used
        // and toZero is called, so action must be non-null on that path.
        long nowAdd = serverTime - now();
        if (nowAdd > 0) {
            add = (int) nowAdd;
            this.timestamp = serverTime;
            max = add * base + base;
        } else {
            add = 0;
            this.timestamp = now;
            max = base;
            action.toZero();
        }
    }

    /**
     * sha 加密
     *
     * @param crypto
     * @param keyBytes
     * @param text
     * @return
     */
    private byte[] sha(String crypto, byte[] keyBytes, byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            throw new UndeclaredThrowableException(gse);
        }
    }

    /**
     * 取得當前時間
     *
     * @return
     */
    private long timestamp() {
        // Reads the stored date, not the clock; test mode fixes it at 1.
        if(isTest) return 1;
        return date.getTime() / 1000 / 30;
    }

    /**
     * 這裡只有提供兩次動態密碼可使用
     * 如果超過會停止更換動態密碼
     *
     * @return
     */
    public long next() {
        // Advances only while add is 0 or 1; for example add 0 becomes 1 with max 60, and refresh
        // then keeps this lead on each tick.
        if (add > 1) return timestamp;
        add = add + 1;
        max = base + (add * base);
        timestamp = timestamp() + add;
        return timestamp;
    }

    /**
     * 設定 Updater
     *
     * @param updater
     */
    public void setUpdater(OneTimePasswordUpdater updater) {
        this.updater = updater;
    }

    /**
     * Start 計算 OTP
     *
     * @param key
     * @param serverTime
     * @param action
     */
    public void start(String key, long serverTime, TimeAction action) {
        setStartTimestamp(serverTime, action);
        // Counter state is set before this check, so an empty key changes it but starts no timer.
        if (key == null || key.length() <= 0) return;
        this.pushKey = key;
        generateTOTP(key, timestamp, new GenerateHandler() {
            @Override
            public void success(String otp) {
                setOtp(otp);
            }
        });
        // resume creates at most one Handler, bound to the calling thread's Looper, and does
        // nothing in test mode.
        resume();
    }

    /**
     * Stop 計算 OTP
     */
    public void stop() {
        if (this.timer != null) {
            this.timer.removeCallbacks(run);
            this.timer = null;
        }
    }

    public int getAdd() {
        return add;
    }

    /**
     * Runs one tick at a given step without the timer, using pushKey from an earlier start.
     */
    public void forTestRun(long value) {
        this.now = value;
        refresh();
        generateTOTP(pushKey, timestamp, new GenerateHandler() {
            @Override
            public void success(String otp) {
                setOtp(otp);
            }
        });
    }

    interface GenerateHandler {
        void success(String otp);
    }
}
