// The start command (README: mvn -B test -Dtest=StartApp): Robolectric hosts the app, as a device
// would. It starts the stub server, opens the launcher, follows it to the main screen, and for each
// of the three tabs prints the texts shown and leaves a screenshot in target/start-tab-N.png.
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.xk.span.zutuan.ui.activity.LauncherActivity;
import com.xk.span.zutuan.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private static void run(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" | ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    @Test
    public void start() throws Exception {
        StubServer server = StubServer.start();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        for (int i = 0; i < 200 && shadowOf(launcher).peekNextStartedActivity() == null; i++) {
            run(50);
        }
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("the launcher did not open the main screen");
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        View root = main.getWindow().getDecorView();
        for (int tab = 0; tab < 3; tab++) {
            main.viewPager.setCurrentItem(tab);
            run(3000);
            StringBuilder texts = new StringBuilder();
            collectTexts(main.viewPager.getChildAt(tab), texts);
            System.out.println("Tab " + tab + " (" + main.viewPager.getAdapter().getPageTitle(tab) + "):" + texts);
            // A device draws the window frame after frame; the host draws nothing until asked. One draw
            // starts Glide's fade from the placeholder to each picture, the wait lets it finish (300 ms).
            Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            run(400);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/start-tab-" + tab + ".png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        server.stop();
    }
}
