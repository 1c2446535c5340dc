/*
 * Checks OneTimePassword against the SHA-256 vectors of RFC 6238, the limit on how far next()
 * looks ahead, and the run driven by the real clock. otp builds an instance whose updater appends
 * every code to codes and keeps the last progress pair in sec and max; the callback passed to
 * start sets zeroed. Started with true, the instance computes codes for the counter it is given;
 * started with false and a past counter, it works from the current time and keeps ticking on the
 * main looper until stop.
 */
package com.miterio.idexpert_c.model.util.otp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J10: the time-based OTP (RFC 6238, HMAC-SHA256, 6 digits, 30 s) and its two look-ahead codes. */
@RunWith(RobolectricTestRunner.class)
public class OneTimePasswordTest {
    // RFC 6238 appendix B, SHA-256 seed "12345678901234567890123456789012" as hex
    private static final String KEY = "3132333435363738393031323334353637383930313233343536373839303132";

    private final List<String> codes = new ArrayList<>();
    /**
     * The last seconds value and maximum passed to updateProgress.
     */
    private long sec, max;
    private boolean zeroed;

    private OneTimePassword otp(boolean test) {
        OneTimePassword otp = new OneTimePassword(test);
        otp.setUpdater(new OneTimePasswordUpdater() {
            @Override public void update(String code) { codes.add(code); }
            @Override public void updateProgress(long s, long m) { sec = s; max = m; }
        });
        return otp;
    }

    @Test
    public void codesMatchTheRfc6238Sha256Vectors() {
        // Each pair is a Unix time in seconds and the RFC's eight-digit result; the counter is
        // time divided by 30, so 59 gives counter 1.
        long[][] vectors = {{59, 46119246}, {1111111109, 68084774}, {1111111111, 67062674},
                {1234567890, 91819424}, {2000000000, 90698825}, {20000000000L, 77737706}};
        for (long[] v : vectors) {
            otp(true).start(KEY, v[0] / 30, () -> zeroed = true);
            // Only six digits are shown, so the expected code is the last six digits padded with
            // zeros: 46119246 gives "119246" and 68084774 gives "084774".
            assertEquals(String.format("%06d", v[1] % 1_000_000), codes.get(codes.size() - 1));
        }
    }

    @Test
    public void nextGivesAtMostTwoFutureCodes() {
        OneTimePassword otp = otp(true);
        otp.start(KEY, 1, () -> zeroed = true);
        // From counter 1, next goes to 2 and then 3, and a third call stays at 3: at most two
        // codes ahead.
        assertEquals(2, otp.next());
        assertEquals(3, otp.next());
        assertEquals(3, otp.next());
        assertEquals(2, otp.getAdd());
        otp.forTestRun(1);                                  // a tick still shows the second look-ahead code
        // 90 is three 30-second windows, the current one plus the two look-ahead ones.
        assertEquals(90, max);
        OneTimePassword reference = otp(true);
        reference.start(KEY, 3, () -> zeroed = true);
        // A reference instance started straight at counter 3 yields the same code as the tick, so
        // the tick still shows counter 1 plus 2.
        assertEquals(codes.get(codes.size() - 1), codes.get(codes.size() - 2));
    }

    @Test
    public void clockRunStartsFromNowWhenTheStoredCounterIsPastAndTicksUntilStopped() {
        OneTimePassword otp = otp(false);
        // Counter 0 lies in the past, so start calls the callback and takes the counter from the
        // clock; progress is then inside one 30-second window.
        otp.start(KEY, 0, () -> zeroed = true);
        assertTrue(zeroed);
        assertTrue(codes.get(0).matches("\\d{6}"));
        assertEquals(30, max);
        assertTrue(sec >= 1 && sec <= 30);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int ticks = codes.size();
        // Two seconds of looper time must add at least two codes to the first one.
        assertTrue(ticks >= 3);
        otp.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After stop, further looper time adds no code.
        assertEquals(ticks, codes.size());

        zeroed = false;
        long window = System.currentTimeMillis() / 30000;
        OneTimePassword ahead = otp(false);
        // A counter two windows ahead is kept, so the callback is not called.
        ahead.start(KEY, window + 2, () -> zeroed = true);   // a look-ahead counter saved before
        ahead.stop();
        assertFalse(zeroed);
        // The 90-second maximum is only checked when the clock did not cross into the next window
        // while the test ran.
        if (window == System.currentTimeMillis() / 30000) assertEquals(90, max);
    }
}
