/*
 * Runs one drawing exercise: it shows a draw's prompt text and reference image, lets the profile
 * draw over it on a DrawingView with sound, reset, colour, thickness, erase and save tools, and
 * records the exercise as done. The draw, notebook id, navigation flags, page and handler come in
 * from outside through setDraw, setPage and setNavigableHandler, and fillData binds them to the
 * views found in recoverViews. The profile's earlier drawing is read back from a file on the first
 * pre-draw pass and whenever a new draw is set while attached. OK or the next arrow saves the
 * canvas, stores a correct ProfileResult through an ORMLite DAO, updates stats, starts a sync
 * service for profiles with a positive id, and opens a CorrectDialogFragment that decides where to
 * go next.
 */
package com.dorvatia.content;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.CorrectDialogFragment;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.DrawWidgets;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.DrawingView;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Keeps the current draw, its page and notebook id, and the navigation flags as fields, so setDraw
 * can be called before or after the view exists; every view field is filled only by recoverViews.
 */
public class DrawFragment extends RubioFragment {

    /**
     * Extra pixels added to each arrow step beyond one option's width, so a tap moves the strip a
     * little past the next option.
     */
    private static final int SCROLL_MOVEMENT_EXTRA = 15;
    private DrawingView drawingView;
    private ImageView textIndicator;
    private TextView drawText;
    private ImageView drawImage;
    private HorizontalScrollView optionsScroll;
    private ImageView prevOption;
    private ImageView nextOption;
    /**
     * Largest horizontal scroll of the options strip, found as content width minus visible width
     * in the pre-draw listener; it stays 0 until that pass runs, and both arrows compare against
     * it.
     */
    private int maxScrollX;
    private ImageView soundOption;
    private ImageView resetOption;
    private ImageView colorOption;
    private ImageView thicknessOption;
    private ImageView eraseOption;
    private ImageView saveOption;
    private ImageView okOption;
    ImageView next;
    ImageView prev;
    private FrameLayout thicknessContainer;
    private FrameLayout colourPaletteContainer;
    private View semilightBlueColor;
    private View cyanColor;
    private View aquaColor;
    private View darkGreenColor;
    private View darkYellowColor;
    private View yellowColor;
    private View orangeColor;
    private View darkOrangeColor;
    private View pureOrangeColor;
    private View brightOrangeColor;
    private View pinkColor;
    private View darkPinkColor;
    private View lightVioletColor;
    private View vividPinkColor;
    private View vividRedColor;
    private View redColor;
    private View darkRedColor;
    private View lightBrownColor;
    private View brownColor;
    private View darkBrownColor;
    private View thicknessSmall;
    private View thicknessMedium;
    private View thicknessBig;
    private View grayColor;
    private View blackColor;
    private Long notebookId;
    private View darkCyanColor;
    private View blueColor;
    private View darkBlueColor;
    private View darkVioletColor;
    private View violetColor;
    /**
     * Set in onCreateView; its id names the saved drawing file, builds the result id and decides
     * whether a sync is started.
     */
    Profile myProfile;
    /**
     * Given by setDraw; the two flags decide whether the navigation arrows show, which text the
     * dialog button gets and whether that button moves to the next exercise.
     */
    boolean hasPreviousOperation;
    boolean hasNextOperation;
    private Draw draw;
    private Page page;
    /**
     * May stay null; each use checks it first, so without a handler the arrows and the dialog
     * simply do not navigate.
     */
    NavigableHandler navigableHandler;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_draw, container, false);

        // The profile must be loaded before fillData and before any listener that reads its id or
        // name can run.
        myProfile = RubioUtils.getCurrentProfile();

        // Views must be found before fillData, which writes into them; a draw given to setDraw
        // before the view existed is bound at this point.
        recoverViews(view);
        fillData();

        //Wait for the view calculate the width so the maxScrollX is accurate
        view.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {

                    // Runs on the first pre-draw pass, after layout, so the saved drawing is
                    // handed to a DrawingView that already has its size.
                    loadProfileDrawingImage();

                    // Removing the listener makes it run once; left in place it would reload the
                    // saved image and recompute the arrows on every frame.
                    getView().getViewTreeObserver().removeOnPreDrawListener(this);

                    // For example, options content 900 px wide in a 600 px viewport gives
                    // maxScrollX 300; content narrower than the viewport gives a value of 0 or
                    // less, and the right arrow then stays hidden.
                    maxScrollX = optionsScroll.getChildAt(0).getMeasuredWidth() - optionsScroll.getMeasuredWidth();

                    prevOption.setVisibility(optionsScroll.getScrollX() == 0 ? View.INVISIBLE : View.VISIBLE);
                    nextOption.setVisibility(optionsScroll.getScrollX() < maxScrollX ? View.VISIBLE : View.INVISIBLE);

                    // Returning false cancels this one draw pass, so the next frame is drawn with
                    // the arrow visibility already set.
                    return false;
                }
            });

        return view;
    }

    private void recoverViews(View view) {

        drawingView = (DrawingView) view.findViewById(R.id.drawing_view);
        textIndicator = (ImageView) view.findViewById(R.id.draw_text_indicator);
        drawText = (TextView) view.findViewById(R.id.problem_text);
        drawImage = (ImageView) view.findViewById(R.id.drawing_image);

        //Manage scroll
        optionsScroll = (HorizontalScrollView) view.findViewById(R.id.options_scroll_view);
        prevOption = (ImageView) view.findViewById(R.id.draw_options_left);
        nextOption = (ImageView) view.findViewById(R.id.draw_options_right);
        nextOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Handler is created on the UI thread during the click, so the delayed step
                // runs on the main thread 80 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Each tap moves the strip by one option width plus SCROLL_MOVEMENT_EXTRA
                        // pixels, for example 120 + 15 = 135 px, clamped to the scrollable range.
                        // The arrows follow that target, since the scroll itself is animated.
                        int target = Math.min(optionsScroll.getScrollX() + getResources().getDimensionPixelSize(R.dimen.draw_option_width) + SCROLL_MOVEMENT_EXTRA, maxScrollX);
                        optionsScroll.smoothScrollTo(target, optionsScroll.getScrollY());
                        prevOption.setVisibility(target == 0 ? View.INVISIBLE : View.VISIBLE);
                        nextOption.setVisibility(target != maxScrollX ? View.VISIBLE : View.INVISIBLE);
                    }
                }, 80);
            }
        });

        prevOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Mirror of the right arrow: from scrollX 200 a 135 px step lands at 65,
                        // while from 100 it clamps to 0 and hides the left arrow.
                        int target = Math.max(optionsScroll.getScrollX() - (getResources().getDimensionPixelSize(R.dimen.draw_option_width) + SCROLL_MOVEMENT_EXTRA), 0);
                        optionsScroll.smoothScrollTo(target, optionsScroll.getScrollY());
                        prevOption.setVisibility(target == 0 ? View.INVISIBLE : View.VISIBLE);
                        nextOption.setVisibility(target != maxScrollX ? View.VISIBLE : View.INVISIBLE);
                    }
                }, 80);
            }
        });
        // Refreshes both arrows on each touch from the scroll position before the event is
        // handled; returning false lets the scroll view still receive and process the drag.
        optionsScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                prevOption.setVisibility(optionsScroll.getScrollX() == 0 ? View.INVISIBLE : View.VISIBLE);
                nextOption.setVisibility(optionsScroll.getScrollX() < maxScrollX ? View.VISIBLE : View.INVISIBLE);
                return false;
            }
        });

        //Options menu
        soundOption = (ImageView) view.findViewById(R.id.draw_sound_option);
        // Each tool follows the same steps: clear every tool highlight, highlight itself, then
        // show or hide the colour and thickness panels.
        soundOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                soundOption.setSelected(true);
                thicknessContainer.setVisibility(View.GONE);
                colourPaletteContainer.setVisibility(View.GONE);
                // The sound file is chosen from the current draw and notebook id.
                RubioUtils.playSound(getActivity(), RubioUtils.getDrawImageSound(draw, notebookId));

            }
        });
        resetOption = (ImageView) view.findViewById(R.id.draw_reset_option);
        resetOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                resetOption.setSelected(true);
                // Only the on-screen canvas is cleared; the file written by a previous save stays
                // until the next save or OK overwrites it.
                drawingView.clearDrawing();
                thicknessContainer.setVisibility(View.GONE);
                colourPaletteContainer.setVisibility(View.GONE);
            }
        });
        colorOption = (ImageView) view.findViewById(R.id.draw_color_option);
        colorOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                colorOption.setSelected(true);
                thicknessContainer.setVisibility(View.GONE);
                // Colour and thickness panels are never open together; opening one hides the
                // other.
                colourPaletteContainer.setVisibility(View.VISIBLE);
            }
        });
        thicknessOption = (ImageView) view.findViewById(R.id.draw_thickness_option);
        thicknessOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                thicknessOption.setSelected(true);
                thicknessContainer.setVisibility(View.VISIBLE);
                colourPaletteContainer.setVisibility(View.GONE);
            }
        });
        eraseOption = (ImageView) view.findViewById(R.id.draw_erase_option);
        eraseOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                eraseOption.setSelected(true);
                drawingView.setEraseEnabled();
                thicknessContainer.setVisibility(View.GONE);
                colourPaletteContainer.setVisibility(View.GONE);
            }
        });
        saveOption = (ImageView) view.findViewById(R.id.draw_save_option);
        saveOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetAllSelections();
                thicknessContainer.setVisibility(View.GONE);
                colourPaletteContainer.setVisibility(View.GONE);
                saveOption.setSelected(true);
                // The canvas is first written to the profile's own file, then the whole board goes
                // to the gallery and a result dialog opens.
                saveProfileCanvasImage();
                saveDrawingToGallery();
            }
        });
        okOption = (ImageView) view.findViewById(R.id.draw_ok_option);
        okOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // doOkOption calls resetAllSelections right away, so this highlight is cleared
                // within the same click.
                okOption.setSelected(true);
                doOkOption();
            }
        });

        //Navigation menu
        next = (ImageView) view.findViewById(R.id.draw_next);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The next arrow does exactly what OK does; moving on happens only from the button
                // of the dialog that saveResult opens.
                doOkOption();
            }
        });
        prev = (ImageView) view.findViewById(R.id.draw_prev);
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back navigates straight away and saves neither the canvas nor a result.
                if (navigableHandler != null) {
                    navigableHandler.previous();
                }
            }
        });

        //Colour palette menu
        colourPaletteContainer = (FrameLayout) view.findViewById(R.id.draw_colors_container);
        violetColor = view.findViewById(R.id.draw_color_violet);
        // Each swatch is tied to its colour resource; the resource is turned into a colour value
        // only when the swatch is tapped.
        setColorViewClickListener(violetColor, R.color.draw_violet);
        lightVioletColor = view.findViewById(R.id.draw_color_light_violet);
        setColorViewClickListener(lightVioletColor, R.color.draw_light_violet);
        darkVioletColor = view.findViewById(R.id.draw_color_dark_violet);
        setColorViewClickListener(darkVioletColor, R.color.draw_dark_violet);
        darkBlueColor = view.findViewById(R.id.draw_color_dark_blue);
        setColorViewClickListener(darkBlueColor, R.color.draw_dark_blue);
        blueColor = view.findViewById(R.id.draw_color_blue);
        setColorViewClickListener(blueColor, R.color.draw_blue);
        semilightBlueColor = view.findViewById(R.id.draw_color_blue_semilight);
        setColorViewClickListener(semilightBlueColor, R.color.draw_blue_semilight);
        darkCyanColor = view.findViewById(R.id.draw_color_dark_cyan);
        setColorViewClickListener(darkCyanColor, R.color.draw_dark_cyan);
        cyanColor = view.findViewById(R.id.draw_color_cyan);
        setColorViewClickListener(cyanColor, R.color.draw_cyan);
        aquaColor = view.findViewById(R.id.draw_color_aqua);
        setColorViewClickListener(aquaColor, R.color.draw_aqua);
        darkGreenColor = view.findViewById(R.id.draw_color_dark_green);
        setColorViewClickListener(darkGreenColor, R.color.draw_dark_green);
        darkYellowColor = view.findViewById(R.id.draw_color_dark_yellow);
        setColorViewClickListener(darkYellowColor, R.color.draw_dark_yellow);
        yellowColor = view.findViewById(R.id.draw_color_yellow);
        setColorViewClickListener(yellowColor, R.color.draw_yellow);
        orangeColor = view.findViewById(R.id.draw_color_orange);
        setColorViewClickListener(orangeColor, R.color.draw_orange);
        darkOrangeColor = view.findViewById(R.id.draw_color_dark_orange);
        setColorViewClickListener(darkOrangeColor, R.color.draw_dark_orange);
        pureOrangeColor = view.findViewById(R.id.draw_color_pure_orange);
        setColorViewClickListener(pureOrangeColor, R.color.draw_pure_orange);
        brightOrangeColor = view.findViewById(R.id.draw_color_bright_orange);
        setColorViewClickListener(brightOrangeColor, R.color.draw_bright_orange);
        pinkColor = view.findViewById(R.id.draw_color_pink);
        setColorViewClickListener(pinkColor, R.color.draw_pink);
        darkPinkColor = view.findViewById(R.id.draw_color_dark_pink);
        setColorViewClickListener(darkPinkColor, R.color.draw_dark_pink);
        vividPinkColor = view.findViewById(R.id.draw_color_vivid_pink);
        setColorViewClickListener(vividPinkColor, R.color.draw_vivid_pink);
        vividRedColor = view.findViewById(R.id.draw_color_vivid_red);
        setColorViewClickListener(vividRedColor, R.color.draw_vivid_red);
        redColor = view.findViewById(R.id.draw_color_red);
        setColorViewClickListener(redColor, R.color.draw_red);
        darkRedColor = view.findViewById(R.id.draw_color_dark_red);
        setColorViewClickListener(darkRedColor, R.color.draw_dark_red);
        lightBrownColor = view.findViewById(R.id.draw_color_light_brown);
        setColorViewClickListener(lightBrownColor, R.color.draw_light_brown);
        brownColor = view.findViewById(R.id.draw_color_brown);
        setColorViewClickListener(brownColor, R.color.draw_brown);
        darkBrownColor = view.findViewById(R.id.draw_color_dark_brown);
        setColorViewClickListener(darkBrownColor, R.color.draw_dark_brown);
        grayColor = view.findViewById(R.id.draw_color_gray);
        setColorViewClickListener(grayColor, R.color.draw_gray);
        blackColor = view.findViewById(R.id.draw_color_black);
        setColorViewClickListener(blackColor, R.color.draw_black);

        //Thickness menu
        thicknessContainer = (FrameLayout) view.findViewById(R.id.draw_thick_container);
        // The three sizes hand stroke widths 5, 15 and 30 to DrawingView; a tap closes the panel
        // and leaves only the chosen size highlighted.
        thicknessSmall = view.findViewById(R.id.draw_thick_small);
        thicknessSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thicknessContainer.setVisibility(View.GONE);
                thicknessSmall.setSelected(true);
                thicknessMedium.setSelected(false);
                thicknessBig.setSelected(false);
                drawingView.setStrokeWidth(5);
            }
        });
        thicknessMedium = view.findViewById(R.id.draw_thick_medium);
        thicknessMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thicknessContainer.setVisibility(View.GONE);
                thicknessSmall.setSelected(false);
                thicknessMedium.setSelected(true);
                thicknessBig.setSelected(false);
                drawingView.setStrokeWidth(15);
            }
        });
        thicknessBig = view.findViewById(R.id.draw_thick_big);
        thicknessBig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thicknessContainer.setVisibility(View.GONE);
                thicknessSmall.setSelected(false);
                thicknessMedium.setSelected(false);
                thicknessBig.setSelected(true);
                drawingView.setStrokeWidth(30);
            }
        });
    }

    /**
     * The order is: close the panels, play the success sound, write the canvas to the profile
     * file, then saveResult, which writes the database row and shows the dialog.
     */
    private void doOkOption() {
        resetAllSelections();
        thicknessContainer.setVisibility(View.GONE);
        colourPaletteContainer.setVisibility(View.GONE);
        RubioUtils.playSound(getActivity(), "ejercicio_correcto" + ".mp3");
        saveDrawCanvas();
        saveResult();
    }

    private void setColorViewClickListener(final View colorView, final int resColor) {
        colorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectColor(colorView, resColor);
            }
        });
    }

    /**
     * Closes the palette, clears all swatch highlights so exactly one stays lit, and converts the
     * colour resource to an ARGB int for the DrawingView.
     */
    private void selectColor(View colorView, int resColor) {
        colourPaletteContainer.setVisibility(View.GONE);
        resetAllColorSelections();
        colorView.setSelected(true);
        drawingView.setColor(getResources().getColor(resColor));
    }

    /**
     * Must name every swatch from recoverViews; a swatch added there but not here would keep its
     * highlight after another colour is chosen.
     */
    private void resetAllColorSelections() {
        violetColor.setSelected(false);
        lightVioletColor.setSelected(false);
        darkVioletColor.setSelected(false);
        darkBlueColor.setSelected(false);
        blueColor.setSelected(false);
        semilightBlueColor.setSelected(false);
        darkCyanColor.setSelected(false);
        cyanColor.setSelected(false);
        aquaColor.setSelected(false);
        darkGreenColor.setSelected(false);
        darkYellowColor.setSelected(false);
        yellowColor.setSelected(false);
        orangeColor.setSelected(false);
        darkOrangeColor.setSelected(false);
        pureOrangeColor.setSelected(false);
        brightOrangeColor.setSelected(false);
        pinkColor.setSelected(false);
        darkPinkColor.setSelected(false);
        vividPinkColor.setSelected(false);
        vividRedColor.setSelected(false);
        redColor.setSelected(false);
        darkRedColor.setSelected(false);
        lightBrownColor.setSelected(false);
        brownColor.setSelected(false);
        darkBrownColor.setSelected(false);
        grayColor.setSelected(false);
        blackColor.setSelected(false);
    }

    /**
     * Touches only the seven tool options; swatch and thickness highlights are reset by their own
     * handlers.
     */
    private void resetAllSelections() {
        soundOption.setSelected(false);
        resetOption.setSelected(false);
        colorOption.setSelected(false);
        thicknessOption.setSelected(false);
        eraseOption.setSelected(false);
        saveOption.setSelected(false);
        okOption.setSelected(false);
    }

    /**
     * Does nothing while no draw is set; once one is, page must already be set, because the
     * analytics screen name reads the page and its notebook ids.
     */
    private void fillData() {
        if (draw != null) {
            RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_notebook_level_draw, page.getNotebook().getId(), page.getId(), draw.getId()));

            next.setVisibility(hasNextOperation ? View.VISIBLE : View.INVISIBLE);
            prev.setVisibility(hasPreviousOperation ? View.VISIBLE : View.INVISIBLE);
            drawText.setText(draw.getName());
            // The indicator is hidden for a null or empty name and shown again for a named draw.
            if (draw.getName() == null || draw.getName().isEmpty()) {
                textIndicator.setVisibility(View.INVISIBLE);
            } else {
                textIndicator.setVisibility(View.VISIBLE);
            }

            ImageLoader.getInstance().displayImage(RubioUtils.getDrawImageUrl(draw, notebookId), drawImage);

            // Without widget settings every tool keeps the visibility given in the layout; with
            // them, each tool turned off is removed with GONE so the strip closes up.
            if (draw.getWidgets() != null) {
                DrawWidgets drawWidgets = draw.getWidgets();
                soundOption.setVisibility(drawWidgets.getSound() ? View.VISIBLE : View.GONE);
                resetOption.setVisibility(drawWidgets.getRedo() ? View.VISIBLE : View.GONE);
                colorOption.setVisibility(drawWidgets.getColour() ? View.VISIBLE : View.GONE);
                thicknessOption.setVisibility(drawWidgets.getThickness() ? View.VISIBLE : View.GONE);
                eraseOption.setVisibility(drawWidgets.getDelete() ? View.VISIBLE : View.GONE);
                saveOption.setVisibility(drawWidgets.getSave() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * A null draw shows an error toast and leaves the earlier draw in place; otherwise the fields
     * are stored, and the view is refreshed at once only when the fragment is added, since before
     * that onCreateView binds them.
     */
    public void setDraw(Draw draw, Long notebookId, boolean hasPreviuos, boolean hasNext) {
        if (draw == null) {
            Toast.makeText(getActivity(), R.string.an_error_has_been_occurred, Toast.LENGTH_SHORT).show();
        } else {
            this.draw = draw;
            this.notebookId = notebookId;
            this.hasPreviousOperation = hasPreviuos;
            this.hasNextOperation = hasNext;
            if (isAdded()) {
                // The old strokes are cleared before the new draw's saved image is loaded, so
                // drawings from two exercises never mix.
                drawingView.clearDrawing();
                fillData();
                loadProfileDrawingImage();
            }
        }
    }

    public void setNavigableHandler(NavigableHandler navigableHandler) {
        this.navigableHandler = navigableHandler;
    }

    public void setPage(Page page) {
        this.page = page;
    }

    /**
     * Turns on and builds the DrawingView cache, lets saveProfileCanvasImage write it, then turns
     * the cache off here whichever branch that method took.
     */
    private void saveDrawCanvas() {
        drawingView.setDrawingCacheEnabled(true);

        drawingView.buildDrawingCache();

        saveProfileCanvasImage();

        drawingView.setDrawingCacheEnabled(false);
    }

    private void loadProfileDrawingImage() {
        if (draw != null) {
            // The file path depends on the profile id and the draw, so each profile keeps its own
            // drawing for each exercise.
            String imageName = RubioUtils.getDrawFreeDrawImageUrl(myProfile.getId(), draw);
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // as on a first visit, and the canvas is then left as it is.
            Bitmap drawnBitmap = BitmapFactory.decodeFile(imageName);
            new BitmapDrawable(getResources(), drawnBitmap);
            if (drawnBitmap != null) {
                drawingView.setDrawing(drawnBitmap);
            }
        }
    }

    /**
     * Grabs only the DrawingView's own cache, without the reference image, and writes it under a
     * name built from the profile id and draw.
     */
    private void saveProfileCanvasImage() {
        drawingView.setDrawingCacheEnabled(true);

        drawingView.buildDrawingCache();

        Bitmap imagen = drawingView.getDrawingCache();
        String imageName = RubioUtils.getDrawFreeDrawImageName(myProfile.getId(), draw);

        // When no name can be built an error message is shown and nothing is written.
        if (imageName == null) {
            RubioUtils.showErrorMessage(getActivity(), getString(R.string.an_error_has_been_occurred));
        } else {
            RubioUtils.saveFreeDrawImage(imagen, imageName);
            drawingView.setDrawingCacheEnabled(false);
        }
    }

    /**
     * Captures the whole board container, reference image plus strokes, rather than the
     * DrawingView alone, so the gallery copy shows the finished picture.
     */
    private void saveDrawingToGallery() {
        FrameLayout drawingBoard = (FrameLayout) getView().findViewById(R.id.draw_container);

        // A white background is set before capture so areas without paint come out white in the
        // saved image.
        drawingBoard.setBackgroundColor(Color.WHITE);

        drawingBoard.setDrawingCacheEnabled(true);

        drawingBoard.buildDrawingCache();

        Bitmap drawingImage = drawingBoard.getDrawingCache();

        // The file name joins profile name, the localised word for draw and the draw name, as
        // <profile>_<draw string>_<draw name>.png.
        String imageName = myProfile.getName() + "_" + getResources().getString(R.string.draw) + "_" + draw.getName() + ".png";

        String saveText;
        try {
            RubioUtils.saveImageToGallery(drawingImage, imageName);
            saveText = getResources().getString(R.string.save_ok);
        } catch (IOException e) {
            saveText = getResources().getString(R.string.save_error);
        }

        // After capture the background drawable is cleared again and the cache turned off, so the
        // board returns to having no background.
        drawingBoard.setBackgroundDrawable(null);

        drawingBoard.setDrawingCacheEnabled(false);

        //Open alert in order to show save result
        AlertDialog.Builder aviso = new AlertDialog.Builder(getActivity(), R.style.mDialog);
        aviso.setMessage(saveText);
        aviso.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        aviso.show();
    }

    private void showCorrectDialog(final Page page, final Pair<Stat, Boolean> statStatus) {
        final Stat stat = statStatus.first;
        final CorrectDialogFragment dialog = CorrectDialogFragment.newInstance();
        // More operations give the "next" text, otherwise "accept"; a true second value in
        // statStatus forces "accept" either way.
        dialog.buttonText = hasNextOperation ? getString(R.string.next_dialog) : getString(R.string.accept);
        // Integer percentage of correct operations, for example 3 of 4 gives 300 / 4 = 75; with no
        // stat it is 0.
        dialog.progressValue = stat == null ? 0 : stat.getOperationsOk() * 100 / stat.getOperationsTotal();

        if (statStatus.second) {
            dialog.buttonText = getString(R.string.accept);
        }

        dialog.setButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // A completed level is checked first, so it takes precedence over moving to a next
                // operation; with neither, the screen goes back.
                if (stat != null && stat.getOperationsOk() == stat.getOperationsTotal()) {
                    //The level has been completed
                    RubioUtils.showCompletedLevel(stat, statStatus.second, page, getActivity());
                } else if (hasNextOperation) {
                    if (navigableHandler != null) {
                        navigableHandler.next();
                    }
                } else {
                    getActivity().onBackPressed();
                }
            }
        });
        // Shown through the fragment manager under the tag "diag".
        dialog.show(getFragmentManager(), "diag");
    }

    @Override
    public void onStop() {
        // Closing both panels here means the screen never comes back with a panel left open.
        super.onStop();

        //Hide menus
        thicknessContainer.setVisibility(View.GONE);
        colourPaletteContainer.setVisibility(View.GONE);
    }

    //Save result as a correct answer
    private void saveResult() {
        // The id joins profile and draw ids, for example profile 7 and draw 42 give "7-42", so one
        // profile has at most one result row per draw.
        ProfileResult profileResult = new ProfileResult();
        profileResult.setId(myProfile.getId() + "-" + draw.getId());
        profileResult.setProfile(myProfile);
        profileResult.setContent(draw);
        profileResult.setResult("1");
        profileResult.setState(ProfileResult.CORRECT);
        // Sync false marks the row as not yet sent, for the sync service to pick up.
        profileResult.setSync(false);

        try {
            int correctOps = 0;
            Dao<ProfileResult, String> resultDao = ((BaseActivity) getActivity()).getHelper().getProfileResultDao();
            // Only the first completion writes the row and counts one correct operation; repeats
            // pass 0 to the stats but still show the dialog.
            if (!resultDao.idExists(profileResult.getId())) {
                resultDao.createOrUpdate(profileResult);
                correctOps = 1;
                // The sync service is started only for profile ids greater than 0.
                if (myProfile.getId() > 0) {
                    syncProfileResult(myProfile.getId(), profileResult.getId());
                }
            }
            // The returned pair carries the updated Stat and a flag that showCorrectDialog uses
            // for the button text and the completed-level call.
            final Pair<Stat, Boolean> statStatus = RubioUtils.addOperationOkToStats(myProfile, page, correctOps);
            showCorrectDialog(page, statStatus);
        } catch (SQLException e) {
            // On a database error the trace is printed and no dialog is shown, so the user stays
            // on this screen.
            e.printStackTrace();
        }
    }

    /**
     * Removes every '#' and turns every '$' into '.', for example "a#b$c" becomes "ab.c"; null is
     * returned as null.
     */
    private String inverseReplace(String value) {
        if (value == null) return null;
        return value.replace("#", "").replace("$", ".");
    }

    //############################### SYNC FUNCTIONS ###########################

    private void syncProfileResult(Long profileId, String resultId) {
        // Logged under the tag "Rubio" with both ids.
        Log.i("Rubio", "SYNC PROFILE RESULT DRAW: " + profileId + " RESULT: " + resultId);
        // Starts ProfileIntentService with ACTION_SYNC; the service reads which work to do from
        // the "profileOption" extra and the ids from "profileId" and "resultId".
        Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), ProfileIntentService.class);
        intent.putExtra("profileOption", ProfileIntentService.SYNC_PROFILE_RESULT);
        intent.putExtra("profileId", profileId);
        intent.putExtra("resultId", resultId);
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The DrawingView is released after the fragment's own teardown, through its destroy
        // method.
        drawingView.destroy();
    }
}
