/*
 * Host part, not app code: the start command. Starts the stand-in servers from stubs/ on 127.0.0.1,
 * points the app at them, gives the device a phone's state (position and Google account from -Dlat,
 * -Dlon, -Daccount), launches the app in Robolectric as a phone would, then prints the screen's
 * texts and writes target/start/screen.png. Run by start.sh, not by `mvn test`.
 */
package host;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubserver.FirebaseServer;
import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StubServers servers = StubServers.start(0, 0);
        FirebaseServer firebase = FirebaseServer.start();
        try {
            servers.pointAppHere();
            firebase.pointAppHere();
            Device.prepare(Double.parseDouble(System.getProperty("lat", "59.9127")),
                    Double.parseDouble(System.getProperty("lon", "10.7461")),
                    System.getProperty("account", "ola.nordmann@gmail.com"));
            Activity activity = Device.launch();
            Device.idleUntil(Device::settled, 30000);
            Device.idleUntil(() -> false, 500);
            File png = new File("target/start/screen.png");
            Device.writePng(activity, png);
            StringBuilder screen = new StringBuilder();
            for (String text : Device.visibleTexts(activity)) {
                screen.append(text.replace('\n', ' ')).append('\n');
            }
            System.out.println("\n=== " + activity.getClass().getSimpleName() + " ===\n" + screen
                    + "=== PNG: " + png.getAbsolutePath() + " ===");
        } finally {
            servers.stop();
            firebase.stop();
        }
    }
}
