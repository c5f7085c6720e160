/*
 * Fills a vertical LinearLayout with the contents of one level: each consecutive run of
 * operations, problems or draws becomes a block of child views. Building waits for a one-shot
 * pre-draw listener, so the layout's measured width is known when the operation grid sizes its
 * columns. Tapping a problem or draw row opens a ProblemFragment or DrawFragment in R.id.container
 * through a back-stacked transaction. Each fragment gets a NavigableHandler that steps by index
 * through the same list. The current profile, read in the constructors, keys the stored results
 * and the saved drawing files.
 */
package com.dorvatia.utils.view;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.content.DrawFragment;
import com.dorvatia.content.ProblemFragment;
import com.dorvatia.dialogs.InfoDialogFragment;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.utils.MutableFinalObject;
import com.dorvatia.utils.RubioUtils;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Carga todos los elementos de un nivel (operaciones, problemas y dibujo libre) todos están en una vista que va hijo de la vista principal
 */
public class LevelElementsLayout extends LinearLayout {

    /**
     * Left null when the view is created in the layout editor; otherwise its id keys result
     * queries and saved drawing paths.
     */
    Profile myProfile;
    /**
     * Evaluated once per addLevelContents call and used only to pick the lock icon and
     * clickability of secret problems; problem navigation checks the rights again on each step.
     */
    boolean canViewSecrets;
    /**
     * Holds the last non-null list passed to addLevelContents.
     */
    List<PageContent> levelContents;


    public LevelElementsLayout(Context context) {
        super(context);

        // Skipped in the layout editor, so the profile lookup runs only on a device.
        if (!isInEditMode())
            myProfile = RubioUtils.getCurrentProfile();
    }

    public LevelElementsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode())
            myProfile = RubioUtils.getCurrentProfile();
    }

    public LevelElementsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (!isInEditMode())
            myProfile = RubioUtils.getCurrentProfile();
    }

    /**
     *
     * @param contents
     *             los contenidos del nivel
     */
    public void addLevelContents(final List<PageContent> contents) {
        // A null list adds nothing and leaves the previous contents and the secrets flag as they
        // were.
        if (contents != null) {
            levelContents = contents;
            // Assumes the hosting context is a BaseActivity, because its database helper is
            // needed; the other queries and dialogs in this class rely on the same cast.
            canViewSecrets = RubioUtils.canViewSecrets(myProfile, ((BaseActivity) getContext()).getHelper());
            //Para poder realizar lo de maxWidth y que quede bien es necesario utilizar esto para obtener ciertos datos de la vista
            getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    // Removing the listener first makes the build run once, on the first draw pass
                    // after this call, when getMeasuredWidth already has a value.
                    getViewTreeObserver().removeOnPreDrawListener(this);

                    PageContentType lastContent = null;
                    List<Operation> operationList = new ArrayList<>();
                    List<Problem> problemList = new ArrayList<>();
                    List<Draw> drawList = new ArrayList<>();

                    // Groups consecutive elements of the same type. For types operation,
                    // operation, problem, operation the loop produces a grid of two, a problem
                    // block of one and a grid of one, in that order.
                    for (PageContent element : contents) {
                        // On a change of type, the finished run is rendered before the current
                        // element starts the next run; the page passed with the finished run comes
                        // from the current element.
                        if (lastContent != null && !lastContent.equals(element.getType())) {
                            switch (lastContent) {
                                case operation:
                                    createOperationsGrid(operationList, element.getPage());
                                    operationList = new ArrayList<>();
                                    break;
                                case problem:
                                    createProblemLayout(problemList, element.getPage());
                                    // A new list is used instead of clearing this one, because the
                                    // row click listeners built from it keep the list for
                                    // navigation.
                                    problemList = new ArrayList<>();
                                    break;
                                case draw:
                                    createDrawLayout(drawList, element.getPage().getNotebook().getId(), element.getPage());
                                    drawList = new ArrayList<>();
                                    break;
                            }
                            switch (element.getType()) {
                                case operation:
                                    operationList.add(element.getOperation());
                                    break;
                                case problem:
                                    problemList.add(element.getProblem());
                                    break;
                                case draw:
                                    drawList.add(element.getDraw());
                                    break;
                            }
                            lastContent = element.getType();
                        } else {
                            switch (element.getType()) {
                                case operation:
                                    operationList.add(element.getOperation());
                                    break;
                                case problem:
                                    problemList.add(element.getProblem());
                                    break;
                                case draw:
                                    drawList.add(element.getDraw());
                                    break;
                            }
                            lastContent = element.getType();
                        }
                    }

                    // Renders the last run, which the loop never closes. A null type here means
                    // the list was empty, so nothing is added. The page for this run comes from
                    // the first element of the whole list.
                    if (lastContent != null)
                        switch (lastContent) {
                            case operation:
                                createOperationsGrid(operationList, contents.get(0).getPage());
                                break;
                            case problem:
                                createProblemLayout(problemList, contents.get(0).getPage());
                                break;
                            case draw:
                                createDrawLayout(drawList, contents.get(0).getPage().getNotebook().getId(), contents.get(0).getPage());
                                break;
                        }

                    // Returning false cancels this draw pass, so the views just added are laid out
                    // before anything is drawn.
                    return false;
                }
            });
        }
    }

    /**
     *
     * @param operations
     *      lista de operaciones que se van a mostrar
     */
    private void createOperationsGrid(final List<Operation> operations, final Page page) {
        // The width is this layout's own measurement, which is why the grid is only built from the
        // pre-draw listener. An unmeasured layout gives 0, and the grid then falls back to one
        // column.
        if (operations != null) {
            final int parentWidth = getMeasuredWidth();
            OperationGridContainer operationContainer = new OperationGridContainer(getContext());
            operationContainer.setPage(page);
            operationContainer.setOperations(operations, parentWidth);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL;
            params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.level_item_separation));
            addView(operationContainer, params);
        }
    }



    /**
     * Adds one row per problem in list order, so each row's index matches the list index used for
     * navigation. A visible problem gets an inflated card with its title and this profile's stored
     * answer. A secret problem gets only a lock image, open or closed depending on canViewSecrets.
     */
    private void createProblemLayout(final List<Problem> problems, final Page page) {
        View container = null;
        if (problems != null && problems.size() != 0) {
            for (int i = 0; i < problems.size(); i++) {
                final Problem problem = problems.get(i);
                if (!problem.getSecret()) {
                    container = LayoutInflater.from(getContext()).inflate(R.layout.problem_visualization_layout, null);
                    try {
                        Dao<ProfileResult, String> dao = ((BaseActivity) getContext()).getHelper().getProfileResultDao();
                        QueryBuilder<ProfileResult, String> builder = dao.queryBuilder();
                        // The result key is the profile id and the problem id joined by a hyphen;
                        // profile 3 and problem 17 give 3-17.
                        builder.where().eq("_id", myProfile.getId() + "-" + problem.getId());
                        ProfileResult profileResult = builder.queryForFirst();
                        // Without a stored result, only the getPalabra text is shown, after two
                        // leading spaces.
                        if (profileResult != null) {
                            TextView textView = (TextView) container.findViewById(R.id.problem_solution);
                            textView.setText(profileResult.getResult() + " " + problem.getPalabra());
                            // Green for a result in the CORRECT state, the wrong-result colour for
                            // any other state.
                            textView.setTextColor(getResources().getColor(profileResult.getState() == ProfileResult.CORRECT ? R.color.green_text : R.color.wrong_result));
                        } else
                            ((TextView) container.findViewById(R.id.problem_solution))
                                    .setText("  " + problem.getPalabra());
                    } catch (SQLException e) {
                        // After a database error the title is still set and the row is still
                        // added, only without solution text.
                        e.printStackTrace();
                    }
                    ((TextView) container.findViewById(R.id.problem_title)).setText(problem.getTexto());
                } else {
                    container = new ImageView(getContext());
                    ((ImageView) container).setImageResource((canViewSecrets ? R.mipmap.private_open : R.mipmap.private_closed));
                }

                // Copied into a final local so each listener captures its own row index.
                final int position = i;
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeProblemFragment(problem, page, position, problems);
                    }
                });

                // This must come after setOnClickListener, which makes the view clickable again; a
                // locked secret row then ignores taps.
                if (problem.getSecret() && !canViewSecrets)
                    container.setClickable(false);

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.level_item_separation));
                addView(container, params);
            }
        }
    }

    /**
     * Opens the tapped problem and lets the fragment move through the same list. The two flags
     * passed to setProblem say whether a previous and a next item exist: with three problems,
     * index 0 gives false and true, and index 2 gives true and false.
     */
    private void changeProblemFragment(final Problem problem, final Page page, int position, final List<Problem> problems) {
        // Keeps the current index in a final holder, so both handler methods can read and change
        // it.
        final MutableFinalObject<Integer> positionMutable = new MutableFinalObject<>();
        positionMutable.value = position;
        final ProblemFragment f = new ProblemFragment();
        f.setProblem(problem, position > 0, position < problems.size() - 1);
        f.setPage(page);
        f.setNavigableHandler(new NavigableHandler() {
            @Override
            public void next() {
                // The index moves before the checks; a refused secret problem undoes the step, so
                // the fragment stays on the problem it already shows.
                positionMutable.value = positionMutable.value + 1;
                final Problem problem = problems.get(positionMutable.value);
                if (problem.getSecret()) {
                    // Rights are read from the database again on every step instead of using
                    // canViewSecrets, so a change made after the rows were built takes effect
                    // here.
                    if (RubioUtils.canViewSecrets(myProfile, ((BaseActivity) getContext()).getHelper()))
                        f.setProblem(problem, positionMutable.value > 0, positionMutable.value < problems.size() - 1);
                    else {
                        positionMutable.value--;
                        InfoDialogFragment dialog = InfoDialogFragment.newInstance();
                        dialog.setInfo(null, getContext().getResources().getString(R.string.is_secret_problem_complete_other));
                        dialog.show(((BaseActivity) getContext()).getFragmentManager(), "diag");
                    }
                } else
                    f.setProblem(problem, positionMutable.value > 0, positionMutable.value < problems.size() - 1);
            }

            @Override
            public void previous() {
                positionMutable.value = positionMutable.value - 1;
                final Problem problem = problems.get(positionMutable.value);
                // The same rights check as next: a locked secret is refused and the index steps
                // forward again.
                if (problem.getSecret() && !RubioUtils.canViewSecrets(myProfile, ((BaseActivity) getContext()).getHelper())) {
                    positionMutable.value++;
                    InfoDialogFragment dialog = InfoDialogFragment.newInstance();
                    dialog.setInfo(null, getContext().getResources().getString(R.string.is_secret_problem_complete_other));
                    dialog.show(((BaseActivity) getContext()).getFragmentManager(), "diag");
                } else
                    f.setProblem(problem, positionMutable.value > 0, positionMutable.value < problems.size() - 1);
            }
        });
        FragmentManager cfm = ((Activity) getContext()).getFragmentManager();

        FragmentTransaction ft = cfm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_fragment, R.anim.slide_left_out_fragment);
        // Added to the back stack under the tag fgmOp, so Back returns to the level view; draws
        // use the same tag.
        ft.addToBackStack("fgmOp");
        ft.replace(R.id.container, f, "fgmOp");
        ft.commit();
    }

    /**
     * Adds one row per draw, and only the first row shows the text header. Each row shows the
     * draw's image and, if this profile has a saved drawing file for it, that file in the user
     * image view.
     */
    private void createDrawLayout(final List<Draw> draws, Long notebookId, final Page page) {
        View container;
        if (draws != null && draws.size() != 0) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < draws.size(); i++) {
                final Draw draw = draws.get(i);
                container = inflater.inflate(R.layout.draw_visualization_layout, null);
                if (i == 0)
                    container.findViewById(R.id.draw_visualization_text_container).setVisibility(View.VISIBLE);
                ImageView drawImage = (ImageView) container.findViewById(R.id.draw_user);
                ImageView imgView = (ImageView) container.findViewById(R.id.draw_image);
                String saveDraw = RubioUtils.getDrawFreeDrawImageUrl(myProfile.getId(), draw);
                File f = new File(saveDraw);
                if (f.exists()) {
                    // The cached bitmap for this file URI is dropped first, so a file rewritten at
                    // the same path is loaded again instead of being served from the memory cache.
                    MemoryCacheUtils.removeFromCache("file://" + saveDraw, ImageLoader.getInstance().getMemoryCache());
                    ImageLoader.getInstance().displayImage("file://" + saveDraw, drawImage);
                }
                ImageLoader.getInstance().displayImage(RubioUtils.getDrawImageUrl(draw, notebookId), imgView);

                final int position = i;
                final Long finalNotebookId = notebookId;
                container.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeDrawFragment(position, draws, finalNotebookId, page);
                    }
                });
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                p.setMargins(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.level_item_separation));

                addView(container, p);
            }
        }
    }

    /**
     * Sets the list's height so all its rows fit. Each row is built through the adapter and
     * measured with unspecified size. The total is the sum of row heights plus one divider between
     * each pair of rows: three 100 px rows with a 2 px divider give 304. An empty adapter gives
     * height 0, and a missing adapter changes nothing.
     */
    public void justifyListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        ViewGroup vg = listView;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, vg);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        Log.i("Rubio", "Total height : " + totalHeight);
        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }


    /**
     * Works the same way as problem navigation but has no secret check. Each call moves the index
     * by one, and the two flags tell the fragment whether a previous and a next draw exist.
     */
    private void changeDrawFragment(int position, final List<Draw> draws, final Long notebookId, final Page page) {
        final MutableFinalObject<Integer> positionMutable = new MutableFinalObject<>();
        positionMutable.value = position;
        final DrawFragment f = new DrawFragment();
        f.setPage(page);
        f.setDraw(draws.get(position), notebookId, position > 0, position < draws.size() - 1);
        f.setNavigableHandler(new NavigableHandler() {
            @Override
            public void next() {
                positionMutable.value = positionMutable.value + 1;
                f.setDraw(draws.get(positionMutable.value), notebookId, positionMutable.value > 0, positionMutable.value < draws.size() - 1);
            }

            @Override
            public void previous() {
                positionMutable.value = positionMutable.value - 1;
                f.setDraw(draws.get(positionMutable.value), notebookId, positionMutable.value > 0, positionMutable.value < draws.size() - 1);
            }
        });
        FragmentManager cfm = ((Activity) getContext()).getFragmentManager();

        FragmentTransaction ft = cfm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_fragment, R.anim.slide_left_out_fragment);
        ft.addToBackStack("fgmOp");
        ft.replace(R.id.container, f, "fgmOp");
        ft.commit();
    }

    /**
     * Adapter backed by its own draws list instead of the ArrayAdapter item storage; getCount
     * reports the size of that list. Rows reuse the draw layout through a ViewHolder that holds
     * the image view.
     */
    private static class DrawsAdapter extends ArrayAdapter<Notebook> {

        private LayoutInflater inflater;
        List<Draw> draws;
        Long notebookId;
        private ImageLoader imageLoader;

        public DrawsAdapter(final Context context) {
            super(context, 0);

            this.inflater = LayoutInflater.from(context);
            draws = new ArrayList<>();
            imageLoader = ImageLoader.getInstance();


        }

        @Override
        public int getCount() {
            return draws.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.draw_visualization_layout, parent, false);
                holder = new ViewHolder();
                holder.image = (ImageView) convertView.findViewById(R.id.draw_image);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Draw draw = draws.get(position);
            Log.i("Rubio", "En el getView");
            // For a null entry no image is requested, so a recycled view keeps the image it showed
            // before.
            if (draw != null)
                ImageLoader.getInstance().displayImage(RubioUtils.getDrawImageUrl(draw, notebookId), holder.image);
            Log.i("Rubio", "convertView :::: " + convertView.getMeasuredHeight());
            return convertView;
        }

        private class ViewHolder {
            ImageView image;
        }
    }
}
