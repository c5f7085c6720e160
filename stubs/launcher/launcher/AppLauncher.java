// Host stand-in: starts the app the way a device's launcher would, under Robolectric, against the backend replacement.
package launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Run with: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.home=true]
 * With launcher.home it goes through the walkthrough (next up to the last page, then start) to Home.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        System.out.println("Backend replacement at " + AppTestSupport.backend());
        // Robolectric has created RubioApplication; the launcher intent comes from the manifest.
        Application app = RuntimeEnvironment.getApplication();
        AppTestSupport.device();
        Activity activity = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        if (Boolean.getBoolean("launcher.home") && activity.findViewById(com.dorvatia.R.id.walkthrought_start_button) != null) {
            for (int i = 0; i < 5; i++) {
                visible(activity, com.dorvatia.R.id.walkthrought_next).performClick();
                idle(activity);
            }
            visible(activity, com.dorvatia.R.id.walkthrought_start_button).performClick();
            activity = start(shadowOf(app).getNextStartedActivity());
        }

        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screen = dialog.getWindow().getDecorView();
        }
        System.out.println("Screen of " + activity.getClass().getName() + ":");
        printTexts(activity.getWindow().getDecorView());
        if (screen != activity.getWindow().getDecorView()) {
            System.out.println("Dialog on top:");
            printTexts(screen);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (screen != root) {
            canvas.translate((root.getWidth() - screen.getWidth()) / 2f, (root.getHeight() - screen.getHeight()) / 2f);
            canvas.drawColor(0x80000000);
            screen.draw(canvas);
        }
        File png = new File("target/app-start.png");
        png.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved to " + png.getAbsolutePath());
    }

    /** Creates and shows the activity the intent names, follows the activities it starts at once, then idles. */
    private Activity start(Intent intent) throws Exception {
        Activity activity = null;
        while (intent != null) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, intent).setup().get();
            idle(activity);
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return activity;
    }

    /** Runs the started services and the main looper until nothing happens for a second. */
    private void idle(Activity activity) throws Exception {
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 1000) {
            boolean busy = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            AppTestSupport.runStartedServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // A frame drawn, as a display does: scrolls and animations move on in draw.
            View screen = activity.getWindow().getDecorView();
            screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
            if (busy) {
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
        }
    }

    /** The view with this id that is on screen (of the pager's pages, the one shown). */
    private View visible(Activity activity, int id) {
        for (View view : shown(activity.getWindow().getDecorView(), new ArrayList<View>())) {
            if (view.getId() == id) {
                return view;
            }
        }
        return null;
    }

    private void printTexts(View root) {
        for (View view : shown(root, new ArrayList<View>())) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
        }
    }

    /** The views drawn on screen, in drawing order. */
    private List<View> shown(View view, List<View> found) {
        if (view.isShown() && view.getGlobalVisibleRect(new Rect())) {
            found.add(view);
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                shown(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
