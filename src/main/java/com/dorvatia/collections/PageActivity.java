/*
 * Shows one page of a notebook as a scrolling list under a LevelHeader. The activity supplies
 * PageFragment as its inner fragment. The fragment reads the notebook id from the launching intent
 * and loads that notebook's pages ordered by position. It keeps the index of the shown page in the
 * static RubioUtils.currentNumPage, which the header arrows move. Each shown page is turned by
 * createLevelElements into a list of rows: grouped operations, problems and drawings. The fragment
 * sets these, with the profile and the secret-viewing flag, on fields of LevelAdapter. The adapter
 * then renders them with three row view types, querying saved results and drawn images per row.
 */
package com.dorvatia.collections;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;
import com.dorvatia.BaseActivity;
import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.content.ProfileResultFragment;
import com.dorvatia.entity.Draw;
import com.dorvatia.entity.Operation;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.PageContent;
import com.dorvatia.entity.PageContentType;
import com.dorvatia.entity.Problem;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.utils.RubioUtils;
import com.dorvatia.utils.view.ContentViewUtils;
import com.dorvatia.utils.view.LevelElement;
import com.dorvatia.utils.view.OperationGridContainer;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class PageActivity extends BaseProfileActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page);

    }

    @Override
    protected RubioFragment getInsideFragment() {
        return PageFragment.create();
    }


    public static class PageFragment extends ProfileResultFragment {

        private ListView listView;

        private LevelHeader header;

        private LevelAdapter adapter;

        private List<Page> pages;

        private Long notebookId;

        private NavigableHandler navigableHandler;

        private int total_width;

        public static PageFragment create() {
            return new PageFragment();
        }


        Profile profile;

        @Override
        public View onCreateView(LayoutInflater inflater,
                                 ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_level, container, false);

            // Bundle.getLong gives 0 when the extras lack this key. Without any extras, notebookId
            // stays null.
            if (getActivity().getIntent().getExtras() != null) {
                notebookId = getActivity().getIntent().getExtras().getLong("intentNotebook");
            }

            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            // The screen width is kept only to size the operation grids in the adapter.
            total_width = size.x;

            profile = RubioUtils.getCurrentProfile();

            recoverViews(view);
            initializePages();

            return view;
        }


        private void recoverViews(View view) {
            listView = (ListView) view.findViewById(R.id.level_listview);

            header = new LevelHeader(getActivity());
            // Both directions move the shared index first, then recompute the arrow flags from it.
            // With 3 pages, pressing next at index 1 gives index 2, and 2 < 2 is false, so the
            // right arrow is hidden.
            header.setNavigableHandler(new NavigableHandler() {
                @Override
                public void next() {
                    RubioUtils.currentNumPage++;
                    setPage(pages.get(RubioUtils.currentNumPage),
                            RubioUtils.currentNumPage > 0,
                            RubioUtils.currentNumPage < (pages.size() - 1)
                    );
                }

                @Override
                public void previous() {
                    RubioUtils.currentNumPage--;
                    setPage(pages.get(RubioUtils.currentNumPage),
                            RubioUtils.currentNumPage > 0,
                            RubioUtils.currentNumPage < (pages.size() - 1)
                    );
                }
            });
            // The header is added before setAdapter, which older ListView versions require.
            // Passing false keeps it from being selectable as a list item.
            listView.addHeaderView(header, null, false);

            adapter = new LevelAdapter(getActivity());
            adapter.profile = profile;
            // Grids get the screen width minus both horizontal margins, e.g. 1080 - 2 * 48 = 984
            // pixels.
            adapter.totalWidth = total_width - 2*getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
            listView.setAdapter(adapter);
        }

        private void initializePages() {
            try {
                Dao<Page, Long> dao = ((BaseActivity) getActivity()).getHelper().getPageDao();
                QueryBuilder<Page, Long> builder = dao.queryBuilder();
                builder.where().eq("notebook_id", notebookId);
                builder.orderBy("pos", true);

                pages = builder.query();
                // The stored index may come from another notebook, so it is clamped to the last
                // page, e.g. 6 becomes 3 for four pages. With no pages it becomes -1, and the next
                // check then shows nothing.
                if (RubioUtils.currentNumPage >= pages.size()) {
                    RubioUtils.currentNumPage = pages.size()-1;
                }

                if (RubioUtils.currentNumPage >= 0) {
                    Page page = pages.get(RubioUtils.currentNumPage);
                    RubioUtils.setCurrentPage(page);
                    setPage(page, RubioUtils.currentNumPage > 0, RubioUtils.currentNumPage < (pages.size() - 1));
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }


        /**
         * The current page and the analytics visit are recorded even when the fragment is not
         * attached. The views are only rebuilt while isAdded is true.
         */
        public void setPage(Page page, boolean hasPrevious, boolean hasNext) {
            RubioUtils.setCurrentPage(page);
            RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_notebook_level, notebookId,
                    page.getId()));
            if (isAdded()) {
                clear();
                fillPage(page, hasPrevious, hasNext);
            }
        }


        /**
         * Rows are removed first, so a page with no elements ends up with an empty list rather
         * than the previous page's rows.
         */
        private void clear() {
            adapter.levelElements.clear();
            adapter.notifyDataSetChanged();
        }


        private void fillPage(Page page, boolean hasPrevious, boolean hasNext) {

            if (page != null) {
                header.fillHeader(page, hasPrevious, hasNext);

                if (!(page.getElements() == null || page.getElements().size() == 0)) {
                    // The elements are copied into a new list so grouping never iterates the
                    // page's own collection.
                    List<PageContent> contents = new ArrayList<PageContent>(page.getElements());

                    adapter.page = page;
                    adapter.levelElements.addAll(createLevelElements(contents));
                    // Secret-viewing permission is queried again on every page fill, so a change
                    // since the last page is picked up.
                    adapter.canViewSecrets = RubioUtils.canViewSecrets(profile, ((BaseActivity)getActivity()).getHelper());
                    adapter.notifyDataSetChanged();
                }
            }
        }


        // Consecutive operations are grouped into a single element; problems and draws get one element each.
        private List<LevelElement> createLevelElements(List<PageContent> contents) {
            List<LevelElement> levelElements = new ArrayList<LevelElement>();
            boolean firstDraw = true;
            PageContentType lastContent = null;
            List<Operation> operationList = new ArrayList<Operation>();

            // Worked example: operation, operation, problem, operation, draw, draw yields
            // operations(2), problem, operations(1), draw marked first, draw.
            for (PageContent element : contents) {

                if (element.getType().equals(PageContentType.operation)) {

                    // A fresh list is started only when the previous element was not an operation.
                    // Otherwise the operation joins the current group.
                    if (!(PageContentType.operation.equals(lastContent))) {
                        operationList = new ArrayList<Operation>();
                    }
                    lastContent = element.getType();
                    operationList.add(element.getOperation());
                } else {
                    // A non-operation element closes a pending operation group by emitting it
                    // before the element's own row.
                    if (PageContentType.operation.equals(lastContent)) {
                        LevelElement levelElement = new LevelElement();
                        levelElement.setType(LevelElement.OPERATION_TYPE);
                        levelElement.setOperations(operationList);
                        levelElements.add(levelElement);
                    }

                    if (element.getType().equals(PageContentType.problem)) {
                        // Resetting lastContent means the group emitted above is not emitted
                        // again. The next operation then starts a new list.
                        lastContent = null;
                        LevelElement levelElement = new LevelElement();
                        levelElement.setType(LevelElement.PROBLEM_TYPE);
                        levelElement.setProblem(element.getProblem());
                        levelElements.add(levelElement);
                    } else if (element.getType().equals(PageContentType.draw)) {
                        // Likewise, operations after a draw start a new grid.
                        lastContent = null;
                        LevelElement levelElement = new LevelElement();
                        levelElement.setType(LevelElement.DRAW_TYPE);
                        levelElement.setDraw(element.getDraw());
                        // Only the first drawing on a page is flagged, which the adapter uses to
                        // show the drawing caption once.
                        levelElement.setFirst(firstDraw);
                        levelElements.add(levelElement);
                        firstDraw = false;
                    }
                }
            }

            // The loop emits a group only when a non-operation follows it, so a trailing run of
            // operations is emitted here.
            if (lastContent != null) {
                switch (lastContent) {
                    case operation:
                        LevelElement levelElement = new LevelElement();
                        levelElement.setType(LevelElement.OPERATION_TYPE);
                        levelElement.setOperations(operationList);
                        levelElements.add(levelElement);
                        break;
                    default:
                        break;
                }
            }

            return levelElements;
        }
    }

    /**
     * Rows live in the levelElements list that the fragment fills directly. getCount and getItem
     * read that list rather than ArrayAdapter's own storage, and the fragment calls
     * notifyDataSetChanged after each change.
     */
    private static class LevelAdapter extends ArrayAdapter<LevelElement> {

        private LayoutInflater inflater;

        int totalWidth;

        boolean canViewSecrets;

        Page page;

        Profile profile;

        public LevelAdapter(Context context) {
            super(context, 0);
            inflater = LayoutInflater.from(context);
            levelElements = new ArrayList<LevelElement>();
        }

        List<LevelElement> levelElements;

        @Override
        public int getCount() {
            return levelElements.size();
        }

        /**
         * Reporting non-empty keeps the ListView from swapping in an empty view, so the header
         * stays visible on pages with no rows.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        @Override
        public LevelElement getItem(int position) {
            return levelElements.get(position);
        }


        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each element's type doubles as the view type, so recycled views are only reused for rows
         * of the same kind. The types must lie between 0 and getViewTypeCount() - 1.
         */
        @Override
        public int getItemViewType(int position) {
            return levelElements.get(position).getType();
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        private class ViewHolder {

            View problemContainer;
            TextView problemText;
            TextView problemSolution;
            ImageView problemSecret;

            View drawTextContainer;
            ImageView drawUserImage;
            ImageView drawImage;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final int type = getItemViewType(position);

            ViewHolder holder;
            System.out.println("getView " + position + " " + convertView + " type = " + type);
            // A new row view gets a holder for its kind. Operation grids are bound through the
            // view itself, so their holder stays empty.
            if (convertView == null) {

                holder = new ViewHolder();
                switch (type) {
                    case LevelElement.OPERATION_TYPE:
                        convertView = new OperationGridContainer(getContext());
                        break;
                    case LevelElement.PROBLEM_TYPE:
                        convertView = inflater.inflate(R.layout.problem_visualization_layout, null);
                        holder.problemText = (TextView) convertView.findViewById(R.id.problem_title);
                        holder.problemSolution = (TextView) convertView.findViewById(R.id.problem_solution);
                        holder.problemSecret = (ImageView) convertView.findViewById(R.id.problem_secret);
                        holder.problemContainer = convertView.findViewById(R.id.problem_container);
                        break;
                    case LevelElement.DRAW_TYPE:
                        convertView = inflater.inflate(R.layout.draw_visualization_layout, null);
                        holder.drawTextContainer = convertView.findViewById(R.id.draw_visualization_text_container);
                        holder.drawUserImage = (ImageView) convertView.findViewById(R.id.draw_user);
                        holder.drawImage = (ImageView) convertView.findViewById(R.id.draw_image);
                        break;
                    default:
                        break;
                }
                // The holder is stored as the tag so a recycled view skips the findViewById
                // lookups.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            final LevelElement levelElement = levelElements.get(position);
            if (levelElement != null) {
                if (levelElement.getType() == LevelElement.OPERATION_TYPE) {

                    List<Operation> operations = levelElement.getOperations();

                    if (operations != null) {
                        Log.i("Rubio", "hay : " + operations.size() + " operations");
                        ((OperationGridContainer) convertView).setPage(page);
                        ((OperationGridContainer) convertView).setOperations(operations, totalWidth);
                    }
                } else if (levelElement.getType() == LevelElement.PROBLEM_TYPE) {
                    final Problem problem = levelElement.getProblem();

                    // Non-secret problems show their text and any saved answer. Secret ones hide
                    // the content and show a lock icon, open or closed by canViewSecrets.
                    if (!problem.getSecret()) {
                        holder.problemContainer.setVisibility(View.VISIBLE);
                        holder.problemSecret.setVisibility(View.GONE);

                        // A saved result shows the answer, coloured green when its state is
                        // CORRECT and in the wrong-result colour otherwise. Without one, only the
                        // unit word is shown, after two spaces.
                        ProfileResult profileResult = getProfileResult(profile.getId(), problem.getId());
                        if (profileResult != null) {
                            holder.problemSolution.setText(profileResult.getResult() + " " + problem.getPalabra());
                            holder.problemSolution.setTextColor(getContext().getResources().getColor(
                                    profileResult.getState() == ProfileResult.CORRECT ? R.color.green_text : R.color.wrong_result
                            ));
                        } else {
                            holder.problemSolution.setText("  " + problem.getPalabra());
                        }
                        holder.problemText.setText(problem.getTexto());
                    } else {
                        holder.problemContainer.setVisibility(View.GONE);
                        holder.problemSecret.setVisibility(View.VISIBLE);
                        holder.problemSecret.setImageResource(canViewSecrets ? R.mipmap.private_open : R.mipmap.private_closed);
                    }

                    // The click listener is set on both the secret and the non-secret branch, so
                    // every problem row opens its problem with the current page.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ContentViewUtils.changeProblemFragment(getContext(), problem, page, true);
                        }
                    });
                } else {
                    final Draw draw = levelElement.getDraw();

                    if (draw != null) {

                        // The caption area appears only on the row flagged first by
                        // createLevelElements.
                        holder.drawTextContainer.setVisibility(levelElement.getFirst() ? View.VISIBLE : View.GONE);

                        String saveDraw = RubioUtils.getDrawFreeDrawImageUrl(profile.getId(), draw);
                        File f = new File(saveDraw);
                        if (f.exists()) {
                            // The user's drawing file can be rewritten at the same path, so its
                            // cached bitmap is dropped first to make the loader read the current
                            // file.
                            MemoryCacheUtils.removeFromCache("file://" + saveDraw, ImageLoader.getInstance().getMemoryCache());
                            ImageLoader.getInstance().displayImage("file://" + saveDraw, holder.drawUserImage);
                        } else {
                            // The image is cleared so a recycled row does not keep another
                            // drawing's user image.
                            holder.drawUserImage.setImageDrawable(null);
                        }

                        // The base drawing image URL depends on the page's notebook id, so the
                        // page's notebook must be set.
                        ImageLoader.getInstance().displayImage(RubioUtils.getDrawImageUrl(draw, page.getNotebook().getId()), holder.drawImage);

                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ContentViewUtils.changeDrawFragment(getContext(), draw, page, true);
                            }
                        });
                    }
                }
            }

            return convertView;
        }


        /**
         * Returns null when no row matches or the query throws.
         */
        private ProfileResult getProfileResult(Long profileId, Long problemId) {

            ProfileResult profileResult = null;

            try {

                QueryBuilder<ProfileResult, String> qb = ((BaseActivity) getContext()).getHelper().getProfileResultDao().queryBuilder();
                // Result ids combine profile and problem, e.g. profile 5 and problem 12 give
                // "5-12".
                qb.where().eq("_id", profileId + "-" + problemId);
                profileResult = qb.queryForFirst();
            } catch (SQLException e) {
                e.printStackTrace();
            }

            return profileResult;
        }

    }


}
