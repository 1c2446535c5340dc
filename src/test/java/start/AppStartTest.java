package start;

import static org.junit.Assert.*;

import androidx.fragment.app.Fragment;

import com.miterio.idexpert_c.controller.MainActivity;
import com.miterio.idexpert_c.controller.PermissionActivity;
import com.miterio.idexpert_c.controller.RegisterActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.otp.OtpDetailFragment;
import app.otp.PushVerifyFragment;
import app.otp.ScanFragment;
import app.otp.SettingsFragment;
import testsupport.Phone;
import testsupport.ProfileDb;

/** The README's start: from the launcher, past the splash, to the main screen whose four tabs open their pages. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Each test gets its own folder for screens.txt and the screenshots, removed afterwards.
     */
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private static List<Class<?>> shown(Device device) {
        List<Class<?>> types = new ArrayList<>();
        for (Fragment f : device.fragments()) types.add(f.getClass());
        return types;
    }

    @Test
    public void launcherOpensMainWithTheOtpTabAndEachTabItsPage() throws Exception {
        try (Device device = new Device(folder.getRoot(), 0)) {
            // The app starts with just the token added here, so the launch goes straight to the
            // main screen.
            ProfileDb.emptyDbMode(device.app);
            Phone.addToken(device.app, "A000000001");
            device.launch();
            assertTrue(device.top() instanceof MainActivity);
            assertEquals(List.of(OtpDetailFragment.class), shown(device));
            String[] tabs = {"Push", "Scan", "Settings", "OTP"};
            Class<?>[] pages = {PushVerifyFragment.class, ScanFragment.class, SettingsFragment.class, OtpDetailFragment.class};
            // tabs and pages are read in step, and the last tap goes back to the OTP tab.
            for (int i = 0; i < tabs.length; i++) {
                device.act("tap:" + tabs[i]);
                assertTrue(tabs[i], shown(device).contains(pages[i]));
            }
        }
    }

    @Test
    public void withoutATokenTheStartLeadsToRegistration() throws Exception {
        try (Device device = new Device(folder.getRoot(), 0)) {
            device.launch();
            assertTrue(device.top() instanceof PermissionActivity);
            // Each act runs the phone for a second afterwards, which gives the tap time to open
            // the next activity.
            device.act("tap:Allow notifications");
            assertTrue(device.top() instanceof RegisterActivity);
        }
    }
}
