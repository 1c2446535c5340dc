package start;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (tools/start.sh, see the README): launches the app on the Robolectric phone of {@link Device}, then
 * carries out the actions listed one a line in target/start/actions.txt, then runs on for two seconds. Screenshots
 * and screens.txt go to target/start. Its name keeps it out of the test suite; it runs when named with -Dtest.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = Device.PipWindow.class)
public class AppStart {
    @Test
    public void run() throws Exception {
        File out = new File("target/start");
        File actions = new File(out, "actions.txt");
        List<String> list = actions.exists() ? Files.readAllLines(actions.toPath()) : Collections.emptyList();
        try (Device device = new Device(out, 18443)) {
            device.launch();
            for (String action : list) {
                if (!action.isBlank()) device.act(action.trim());
            }
            device.run(2000);
        }
    }
}
