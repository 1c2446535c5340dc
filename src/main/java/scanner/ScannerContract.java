package scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;

/**
 * Launches the given scanner intent and returns its "data" extra, or null when the scan was
 * closed without a result.
 */
public class ScannerContract extends ActivityResultContract<Intent, String> {

    @Override
    public Intent createIntent(Context context, Intent input) {
        return input;
    }

    @Override
    public String parseResult(int resultCode, Intent intent) {
        if (resultCode != Activity.RESULT_OK || intent == null) {
            return null;
        }
        return intent.getStringExtra("data");
    }
}
