/*
 * Tests the free-drawing screen that level 2 of notebook 11 opens for draw 110203: the toolbar
 * options, sound playback, saving to app storage and the gallery, marking the draw correct, and
 * the saved image back on the page. A second test checks a draw with no name and two-finger input.
 * setUp stores the notebooks, makes a profile current and sets currentNumPage to 1. openTheDraw
 * then clicks the draw row, and the screen is the view of the fragment tagged "fgmOp". idle and
 * dialog are shared with OperationFragmentTest.
 */
package com.dorvatia.content;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvatia.AppTestSupport;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.collections.PageActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.DrawingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static com.dorvatia.content.OperationFragmentTest.dialog;
import static com.dorvatia.content.OperationFragmentTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawFragmentTest {

    private Profile profile;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        AppTestSupport.downloadNotebooks();
        profile = AppTestSupport.newCurrentProfile("Ana");
        // Index 1 is level 2, the level whose fourth row is the draw.
        RubioUtils.currentNumPage = 1;
    }

    /**
     * One line from (10,10) to (60,40): down, move and up, 10 ms apart, sharing one down time.
     */
    private static void stroke(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    @Test
    public void drawsWithTheOptionsSavesAndShowsTheDrawingOnThePage() throws Exception {
        // Records every data source the MediaPlayer shadow is asked about and reports a 100 ms
        // duration with no preparation delay.
        final List<DataSource> played = new ArrayList<DataSource>();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                played.add(source);
                return new ShadowMediaPlayer.MediaInfo(100, 0);
            }
        });
        PageActivity activity = openTheDraw();
        View screen = activity.getFragmentManager().findFragmentByTag("fgmOp").getView();
        DrawingView canvas = (DrawingView) screen.findViewById(R.id.drawing_view);

        // the draw's widgets enable every option
        for (int option : new int[]{R.id.draw_sound_option, R.id.draw_reset_option, R.id.draw_color_option,
                R.id.draw_thickness_option, R.id.draw_erase_option, R.id.draw_save_option}) {
            assertEquals(View.VISIBLE, screen.findViewById(option).getVisibility());
        }
        screen.findViewById(R.id.draw_sound_option).performClick();
        idle();
        // The sound was unzipped under the notebook's folder during download; the first source
        // played must be that file.
        String sound = RubioConstants.RUBIO_UNZIP_DIR + "/11/d110203.wav";
        assertTrue(new File(sound).isFile());
        assertEquals(DataSource.toDataSource(sound), played.get(0));

        // The colour panel opens on the option and closes once red is picked; the canvas then
        // paints in R.color.draw_red.
        screen.findViewById(R.id.draw_color_option).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.draw_colors_container).getVisibility());
        screen.findViewById(R.id.draw_color_red).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.draw_colors_container).getVisibility());
        assertEquals(activity.getResources().getColor(R.color.draw_red), canvas.getColor());
        screen.findViewById(R.id.draw_thickness_option).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.draw_thick_container).getVisibility());
        // The big thickness sets the stroke width to 30.
        screen.findViewById(R.id.draw_thick_big).performClick();
        assertEquals(30f, canvas.getStrokeWidth(), 0f);
        stroke(canvas);
        // Erase and reset are only checked for their selected state; black is then picked and a
        // second stroke drawn.
        screen.findViewById(R.id.draw_erase_option).performClick();
        assertTrue(screen.findViewById(R.id.draw_erase_option).isSelected());
        screen.findViewById(R.id.draw_reset_option).performClick();
        assertTrue(screen.findViewById(R.id.draw_reset_option).isSelected());
        screen.findViewById(R.id.draw_color_black).performClick();
        stroke(canvas);

        // Saving writes the image to the path from getDrawFreeDrawImageUrl for this profile and
        // draw, and a PNG in public Pictures named from the profile name, "drawing" and the draw
        // name, then shows an alert.
        screen.findViewById(R.id.draw_save_option).performClick();
        idle();
        final File drawing = new File(RubioUtils.getDrawFreeDrawImageUrl(profile.getId(), drawOf(activity)));
        assertTrue(drawing.isFile());
        File gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Ana_drawing_The box.png");
        assertTrue(gallery.isFile());
        assertEquals("Saved to the gallery.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        screen.findViewById(R.id.draw_ok_option).performClick();
        idle();
        assertTrue(dialog(activity) instanceof CorrectDialogFragment);
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        // The result key is profile id, a dash and draw id; a profile id of -2 gives "-2-110203".
        // Result "1" marks the draw correct.
        ProfileResult result = helper.getProfileResultDao().queryForId(profile.getId() + "-110203");
        assertEquals("1", result.getResult());
        helper.close();
        ((CorrectDialogFragment) dialog(activity)).dismiss();

        // back on the page, the row shows the saved drawing
        activity.getFragmentManager().popBackStackImmediate();
        idle();
        final ImageView user = (ImageView) ((ListView) activity.findViewById(R.id.level_listview)).getChildAt(3)
                .findViewById(R.id.draw_user);
        AppTestSupport.await(new Callable<Boolean>() {
            public Boolean call() {
                return user.getDrawable() != null;
            }
        });
    }

    /** A touch event with one pointer per (x, y) pair, the pointer ids 0, 1, ... */
    private static MotionEvent touch(int action, float... xy) {
        // Integer division pairs the values, so a trailing odd value is ignored.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Arguments after the coordinates: meta state 0, button state 0, precision 1 by 1, device
        // 0, edge flags 0, source 0, flags 0.
        return MotionEvent.obtain(t, t, action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDrawWithoutANameOpensAndASecondFingerDraws() throws Exception {
        DataBaseHelper helper = RubioApplication.createDatabaseHelper();
        com.dorvatia.entity.Draw draw = helper.getDrawDao().queryForId(110203L);
        // A null name must leave the problem text empty rather than break the screen.
        draw.setName(null);
        helper.getDrawDao().update(draw);
        helper.close();
        View screen = openTheDraw().getFragmentManager().findFragmentByTag("fgmOp").getView();
        assertEquals("", ((TextView) screen.findViewById(R.id.problem_text)).getText().toString());

        // The first finger's dot is dropped; the second finger's stroke is kept when it lifts.
        DrawingView canvas = (DrawingView) screen.findViewById(R.id.drawing_view);
        // Pointer index 1 shifted into the action bits, so POINTER_DOWN | second means the second
        // finger went down.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // The first finger stays at (5,5) throughout; the second goes from (40,40) to (60,60) and
        // lifts before the first. (45,45) lies on its line, so it must be black, while (5,5) must
        // not be.
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 5, 5));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 5, 5, 40, 40));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 5, 5, 60, 60));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 5, 5, 60, 60));
        canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 5, 5));
        // A bitmap the size of the view; draw renders the strokes kept so far.
        Bitmap shot = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        canvas.draw(new Canvas(shot));
        assertEquals(Color.BLACK, shot.getPixel(45, 45));
        assertNotEquals(Color.BLACK, shot.getPixel(5, 5));
    }

    /**
     * Opens notebook 11 on the level held in currentNumPage and clicks row 3, the draw.
     */
    private static PageActivity openTheDraw() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PageActivity.class).putExtra("intentNotebook", 11L);
        PageActivity activity = Robolectric.buildActivity(PageActivity.class, intent).setup().get();
        idle();
        ((ListView) activity.findViewById(R.id.level_listview)).getChildAt(3).performClick();
        idle();
        return activity;
    }

    /**
     * Reads the draw through the activity's own helper; its data feeds getDrawFreeDrawImageUrl.
     */
    private static com.dorvatia.entity.Draw drawOf(PageActivity activity) throws Exception {
        return activity.getHelper().getDrawDao().queryForId(110203L);
    }
}
