/*
 * Stand-in for the maker's FIDO SDK piece (not served; written from its callers).
 * The SDK's logging set-up that Log2.install takes: the log tag and the application context.
 */
package a3;

import android.content.Context;

public class SdkSetup {
    private String tag;
    private Context context;

    /** Sets the defaults. */
    public void prepare() {
        tag = "CGFido";
        context = null;
    }

    /** Nothing is kept outside this object, so there is nothing further to load. */
    public void load() {
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public String getTag() {
        return tag;
    }
}
