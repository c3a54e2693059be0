/*
 * Host part, not app code: the start command. Starts the stand-in servers from stubs/ on 127.0.0.1,
 * points the app at them, gives the device a phone's state (position and Google account from -Dlat,
 * -Dlon, -Daccount), launches the app in Robolectric as a phone would, then prints the screen's
 * texts and writes target/start/screen.png, then the same with the drawer open (drawer.png). Run by start.sh, not by `mvn test`.
 */
package host;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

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
            show(activity, "screen");
            // Then the drawer, opened as the home button would, without its animation.
            DrawerLayout drawer = find(activity.getWindow().getDecorView(), DrawerLayout.class);
            drawer.openDrawer(Gravity.START, false);
            Device.idleUntil(() -> false, 300);
            show(activity, "drawer");
        } finally {
            servers.stop();
            firebase.stop();
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        File png = new File("target/start/" + name + ".png");
        Device.writePng(activity, png);
        StringBuilder texts = new StringBuilder();
        for (String text : Device.visibleTexts(activity)) {
            texts.append(text.replace('\n', ' ')).append('\n');
        }
        System.out.println("\n=== " + activity.getClass().getSimpleName() + ": " + name + " ===\n" + texts
                + "=== PNG: " + png.getAbsolutePath() + " ===");
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
