/*
 * Stand-in for the app's analytics start-up (the analytics cloud is not served and not run here;
 * written from its caller IDExpertApplication.initAnalytics). Nothing is sent, so nothing is started.
 */
package app.analytics;

import android.content.Context;

public final class AnalyticsInitializer {

    private AnalyticsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
