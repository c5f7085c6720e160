/*
 * Shows one notebook's pages as a grid of levels under a coloured header with name, description
 * and a done/total counter. onCreateView reads the notebook id from the intent and builds the
 * views and an empty adapter. onStart clears the shared current page, loads the notebook, colours
 * the header, sums the current profile's page stats into the counter and fills the adapter with
 * pages and stats. Tapping a level stores its position in the static RubioUtils.currentNumPage and
 * opens PageActivity with the notebook id, so page selection travels through that shared field.
 */
package com.dorvatia.collections;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Page;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.Stat;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Hosts CuadernoFragment through getInsideFragment; its own onCreate only sets the layout.
 */
public class CuadernoActivity extends BaseProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuaderno);
	}

	@Override
	protected RubioFragment getInsideFragment() {
		return CuadernoFragment.create();
	}

    // -------------------------------------------------------------------------
    // Fragment part
    // -------------------------------------------------------------------------

	public static class CuadernoFragment extends RubioFragment {

		/**
		 * Id of the notebook to show, taken from the "intentNotebook" extra; null when the intent
		 * has no extras, and then onStart does nothing.
		 */
		private Long idNotebook;

		public static CuadernoFragment create() {
			return new CuadernoFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_cuaderno_levels, container, false);

			if (getActivity().getIntent().getExtras() != null) {
				idNotebook = getActivity().getIntent().getExtras().getLong("intentNotebook");
			}

			recoverViews(rootView);

			return rootView;
		}

		private View headerLayout;
		private ImageView iconHeader;
		private TextView title;
		private TextView subTitle;
		private TextView progress;
		private GridView grid;
		private CuadernoLevelsAdapter adapter;

		private void recoverViews(View view) {
			headerLayout = view.findViewById(R.id.cuaderno_header_layout);
			iconHeader = (ImageView) view.findViewById(R.id.cuaderno_icon);
			title = (TextView) view.findViewById(R.id.cuaderno_title);
			subTitle = (TextView) view.findViewById(R.id.cuaderno_subtitle);
			progress = (TextView) view.findViewById(R.id.cuaderno_progress);
			grid = (GridView) view.findViewById(R.id.cuaderno_grid);

			// Crear listener
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only the notebook id goes into the intent; the tapped position is passed
					// through the static RubioUtils.currentNumPage.
					RubioUtils.currentNumPage = position;

					Intent intent = new Intent(getActivity(), PageActivity.class);
					intent.putExtra("intentNotebook", idNotebook);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				}
			});

			// Crear adapter
			adapter = new CuadernoLevelsAdapter(getActivity());
			grid.setAdapter(adapter);
		}

		@Override
		public void onStart() {
			super.onStart();

			if (idNotebook != null) {
				RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_notebook, idNotebook));

				// The shared current page is cleared on every start, before the notebook is
				// loaded.
				RubioUtils.setCurrentPage(null);
				Notebook notebook = getNotebook();
				ImageLoader.getInstance().displayImage(RubioUtils.getNotebookImageUrl(notebook), iconHeader);
				if (notebook.getColor() != null) {
					headerLayout.setBackgroundColor(Color.parseColor(notebook.getColor()));
					// Only six-digit white, in any letter case, switches the three texts to green
					// so they stay readable; any other colour keeps the layout's text colour.
					if (notebook.getColor().equalsIgnoreCase("#FFFFFF")) {
						title.setTextColor(getResources().getColor(R.color.green_text));
						subTitle.setTextColor(getResources().getColor(R.color.green_text));
						progress.setTextColor(getResources().getColor(R.color.green_text));
					}
				}
				title.setText(notebook.getName());
				subTitle.setText(notebook.getShortDesc());

				if (notebook.getPages() != null) {
					List<Stat> stats = getStatsPerPageAndProfile(notebook.getPages());
					// Sums every returned stat, so pages at 3/5 and 2/4 make the label read 5/9;
					// with no stats at all the placeholder stat makes it read 0/N.
					int totalOps = 0;
					int doneOps = 0;
					for (Stat stat : stats) {
						totalOps += stat.getOperationsTotal();
						doneOps += stat.getOperationsOk();
					}
					progress.setText(doneOps + "/" + totalOps);

					// The pages are copied into a list because the adapter looks them up by
					// position.
					adapter.pages = new ArrayList<Page>(notebook.getPages());
					adapter.stats = stats;
					adapter.notifyDataSetChanged();
				}
			}
		}

        private Notebook getNotebook() {
			Notebook notebook = null;

			try {
                Dao<Notebook, Long> dao = ((BaseActivity) getActivity()).getHelper().getNotebookDao();
                notebook = dao.queryForId(idNotebook);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}

            return notebook;
		}

        /**
         * Queries the current profile's stats for the given pages; null or empty input returns an
         * empty list without a query.
         */
        private List<Stat> getStatsPerPageAndProfile(Collection<Page> pages) {
			List<Stat> stats = null;

			if (pages == null || pages.size() == 0) {
				stats = new ArrayList<Stat>();
			}
			else {
				try {
					Profile profile = RubioUtils.getCurrentProfile();

					Dao<Stat, Long> dao = ((BaseActivity) getActivity()).getHelper().getStatDao();

					QueryBuilder<Stat, Long> statQuery = dao.queryBuilder();
					statQuery.where().in("page_id", pages).and().eq("profile_id", profile.getId());

					stats = statQuery.query();
					
					// No hay resultados?
					if (stats == null || stats.size() <= 0) {
						int totalOps = 0;
						for (Page page : pages) {
							totalOps += page.getElements().size();
						}
						Stat dummyStat = new Stat();
						dummyStat.setOperationsOk(0);
						dummyStat.setOperationsTotal(totalOps);
						stats = Arrays.asList(dummyStat);
					}
				}
				catch (SQLException e) {
					e.printStackTrace();
				}
			}

            return stats;
		}

		// -------------------------------------------------------------------------
		// Adapter part
		// -------------------------------------------------------------------------

		class CuadernoLevelsAdapter extends ArrayAdapter<Page> {

			private LayoutInflater inflater;
			/**
			 * Package-private so the fragment can swap both lists in before calling
			 * notifyDataSetChanged.
			 */
			List<Page> pages;
			List<Stat> stats;

			public CuadernoLevelsAdapter(Context context) {
				super(context, 0);
				inflater = LayoutInflater.from(context);
				pages = new ArrayList<Page>();
				stats = new ArrayList<Stat>();
			}

			@Override
		    public int getCount() {
		        return pages.size();
		    }

		    @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				// A new cell gets a ViewHolder stored as its tag; a recycled cell reuses that
				// holder and skips the findViewById lookups.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.level_in_cuaderno_item, parent, false);
					holder = new ViewHolder();
					holder.layout = (RelativeLayout) convertView.findViewById(R.id.level_cuaderno_layout);
					holder.subtitle = (TextView) convertView.findViewById(R.id.level_subtitle);
					holder.tab = (ImageView) convertView.findViewById(R.id.level_tab);
					holder.star1 = (ImageView) convertView.findViewById(R.id.level_star1);
					holder.star2 = (ImageView) convertView.findViewById(R.id.level_star2);
					holder.star3 = (ImageView) convertView.findViewById(R.id.level_star3);
					holder.star4 = (ImageView) convertView.findViewById(R.id.level_star4);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				Page page = pages.get(position);

				if (page != null) {
					// The cell label is the page's pos value, not its grid position.
					holder.subtitle.setText(String.valueOf(page.getPos()));
					int progress = getProgress(page);
					// The tab shows only once some progress exists; 3 of 4 operations done gives
					// 75, which shows the tab and lights three stars.
					holder.tab.setVisibility(progress > 0 ? View.VISIBLE : View.INVISIBLE);
					holder.star1.setImageResource(progress >= 25 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star2.setImageResource(progress >= 50 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star3.setImageResource(progress >= 75 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star4.setImageResource(progress >= 100 ? R.mipmap.star_selected : R.mipmap.star);
				}

				return convertView;
			}

			/**
			 * Uses the first stat whose page id equals this page's id; stats without a page or id
			 * are skipped, a zero total gives 0, and integer division truncates, so 2 of 3 gives
			 * 66.
			 */
			private int getProgress(Page page) {
				for (Stat stat : stats) {
					if (stat.getPage() != null && stat.getPage().getId() != null && stat.getPage().getId().equals(page.getId())) {
						int totalOps = stat.getOperationsTotal();
						int doneOps = stat.getOperationsOk();
						return (totalOps == 0) ? 0 : (int) Math.ceil((doneOps * 100) / totalOps);
					}
				}
				return 0;
			}

			private class ViewHolder {
				ImageView tab;
				TextView subtitle;
				RelativeLayout layout;
				ImageView star1;
				ImageView star2;
				ImageView star3;
				ImageView star4;
			}

		}

	}

}
