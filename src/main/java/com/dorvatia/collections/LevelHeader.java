/*
 * Shows a header for one notebook page: a "level" title with the page position, arrows to step to
 * the previous or next page, the current profile's picture, and a percentage of correct operations
 * drawn both as text and on a progress wheel. Construction inflates the layout and finds the child
 * views only when a current profile exists. A host then installs a NavigableHandler, which the
 * arrows call, and calls fillHeader for each page shown. fillHeader sets arrow visibility and the
 * title, then looks up the profile's Stat row for that page to compute the progress.
 */
package com.dorvatia.collections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.Stat;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.utils.ProgressWheel;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.List;

public class LevelHeader extends FrameLayout {

    private TextView title;

    private ImageView levelPrev;

    private ImageView levelNext;

    private ProgressWheel progressWheel;

    private TextView progressText;

    View headerView;

    Profile myProfile;

    private ImageLoader imageLoader;

    private ImageView profileImage;

    private List<Page> pages;

    private int currentPage;

    private Long notebookId;

    private NavigableHandler navigableHandler;

    public LevelHeader(Context context) {
        super(context);
        // The layout editor's preview runs without the app's profile and database, so init is
        // skipped there.
        if (!isInEditMode()) {
            init();
        }
    }

    public LevelHeader(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init();
        }
    }

    public LevelHeader(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init();
        }
    }

    /**
     * Without a current profile nothing is inflated, so the child views, the image loader and the
     * picture stay unset.
     */
    private void init() {

        myProfile = RubioUtils.getCurrentProfile();
        if (myProfile != null) {

            imageLoader = ImageLoader.getInstance();

            // Passing this with attachToRoot true puts the inflated layout inside this
            // FrameLayout, and the returned view is this header itself.
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.level_header, this, true);
            recoverViews(headerView);


            byte[] imageBytes = myProfile.getImageBytes();
            // A profile with no stored image bytes keeps whatever image the layout declares.
            if (imageBytes != null) {
                Bitmap userImg = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                profileImage.setImageBitmap(userImg);
            }

        }
    }

    private void recoverViews(View view) {
        title = (TextView) view.findViewById(R.id.level_title);
        levelPrev = (ImageView) view.findViewById(R.id.level_arrow_left);
        // Each arrow only forwards to the handler, so clicks before setNavigableHandler do
        // nothing. Bounds are left to the handler and to the arrow visibility set in fillHeader.
        levelPrev.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigableHandler != null) {
                    navigableHandler.previous();
                }
            }
        });
        levelNext = (ImageView) view.findViewById(R.id.level_arrow_right);
        levelNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (navigableHandler != null) {
                    navigableHandler.next();
                }
            }
        });
        progressWheel = (ProgressWheel) view.findViewById(R.id.level_progress_wheel);
        // The wheel is turned half a turn, so its arc starts on the opposite side from its
        // default.
        progressWheel.setRotation(-180);

        profileImage = (ImageView) view.findViewById(R.id.level_profile_image);

        progressText = (TextView) view.findViewById(R.id.level_progress_text);

    }

    public void setNotebookId(Long notebookId) {
        this.notebookId = notebookId;
    }


    public void fillHeader(Page page, boolean hasPrevious, boolean hasNext) {
        if (page != null) {
            // INVISIBLE rather than GONE keeps the arrows' space, so the title does not shift
            // between the first, middle and last pages.
            levelPrev.setVisibility(hasPrevious ? View.VISIBLE : View.INVISIBLE);
            levelNext.setVisibility(hasNext ? View.VISIBLE : View.INVISIBLE);
            title.setText(getResources().getString(R.string.level) + " " + page.getPos());
            configurePageStats(page);

            if (page.getElements() != null && page.getElements().size() == 0) {
            }
        }
    }


    /**
     * Progress is the share of the profile's correct operations on this page, from its first
     * matching Stat row. With no page id, no Stat row, a zero total or a query error, it stays 0.
     */
    private void configurePageStats(Page page) {
        int progress = 0;
        if (page != null && page.getId() != null) {
            try {
                Dao<Stat, Long> dao = ((BaseActivity) getContext()).getHelper().getStatDao();
                QueryBuilder<Stat, Long> builder = dao.queryBuilder();
                builder.where().eq("page_id", page.getId()).and().eq("profile_id", myProfile.getId());
                Stat stat = builder.queryForFirst();
                if (stat == null) {
                    progress = 0;
                } else if (stat.getOperationsTotal() > 0) {
                    // Worked example: 7 correct of 9 gives 700 / 9 = 77 in integer arithmetic,
                    // which ceil keeps at 77. min caps the result at 100.
                    progress = Math.min((int) Math.ceil((stat.getOperationsOk() * 100) / stat.getOperationsTotal()), 100);
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        progressText.setText(progress + "%");
        // The percentage is scaled to degrees for the wheel, e.g. 77% gives 77 * 360 / 100 = 277.
        int progressWheelValue = (progress * 360 / 100);
        progressWheel.setProgress(progressWheelValue);
    }


    public void setNavigableHandler(NavigableHandler navigableHandler) {
        this.navigableHandler = navigableHandler;
    }

}
