/*
 * Shows one collection's notebooks as a grid with a header of image, name and description.
 * onCreateView reads the collection id from the launching intent and builds the views and an empty
 * adapter. onStart then loads the collection, keeps only notebooks with a positive zip, queries
 * the current profile's stats for them, and hands both lists to the adapter. The adapter turns
 * each notebook's stat into a percentage shown as four stars. Tapping a cell opens
 * CuadernoActivity with that notebook's id, and the buy button opens ShopActivity.
 */
package com.dorvatia.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.entity.Collection;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.Stat;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts CollectionCuadernosFragment through getInsideFragment; its own onCreate only sets the
 * layout.
 */
public class CollectionCuadernosActivity extends BaseProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_cuadernos);
	}

	@Override
	protected RubioFragment getInsideFragment() {
		return CollectionCuadernosFragment.create();
	}

    // -------------------------------------------------------------------------
    // Fragment part
    // -------------------------------------------------------------------------

	public static class CollectionCuadernosFragment extends RubioFragment {

		/**
		 * Id of the collection to show, taken from the "intentCollection" extra; it stays null
		 * when the intent has no extras, and onStart then leaves the header and grid empty.
		 */
		private Long idCollection;

		public static CollectionCuadernosFragment create() {
			return new CollectionCuadernosFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_cuadernos, container, false);

			if (getActivity().getIntent().getExtras() != null) {
				// Bundle.getLong returns 0 when the key is absent, so extras without this key give
				// an id of 0 rather than null.
				idCollection = getActivity().getIntent().getExtras().getLong("intentCollection");
			}

			recoverViews(rootView);

			return rootView;
		}

		private GridView grid;
		private CuadernosAdapter adapter;
		private ImageView iconHeader;
		private TextView title;
		private TextView subTitle;
		private TextView buyButton;

		/**
		 * Binds the header views, buy button and grid, and creates the adapter; onStart relies on
		 * the adapter and header views already being set here.
		 */
		private void recoverViews(View view) {
			iconHeader = (ImageView) view.findViewById(R.id.collection_icon);
			title = (TextView) view.findViewById(R.id.collection_title);
			subTitle = (TextView) view.findViewById(R.id.collection_subtitle);
			buyButton = (TextView) view.findViewById(R.id.collection_buy_button);

			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(getActivity(), ShopActivity.class));
					getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				}
			});

			grid = (GridView) view.findViewById(R.id.collection_grid);

			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Intent intent = new Intent(getActivity(), CuadernoActivity.class);
					// The adapter's item id is the notebook's database id, which CuadernoActivity
					// reads back from the "intentNotebook" extra.
					intent.putExtra("intentNotebook", adapter.getItemId(position));
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				}
			});

			adapter = new CuadernosAdapter(getActivity());
			grid.setAdapter(adapter);
		}

		/**
		 * Runs on every start, so the collection and its stats are queried again when the user
		 * comes back from a notebook and the stars reflect newer progress.
		 */
		@Override
		public void onStart() {
			super.onStart();
			RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_notebooks));

			if (idCollection != null) {
				Collection collection = getCollection();
				
				if (collection != null) {
					ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + collection.getImage(), iconHeader);
					title.setText(collection.getName());
					subTitle.setText(collection.getDescription());

					// Load only available notebooks (with zip > 0) and their stats
					java.util.Collection<Notebook> notebooks = new ArrayList<Notebook>();
					if (collection.getNotebooks() != null) {
						for (Notebook notebook : collection.getNotebooks()) {
							// A zip of 0 or less leaves the notebook out of the grid; if every
							// notebook fails this, the grid is empty and the stats query is
							// skipped.
							if (notebook.getZip() > 0L) {
								notebooks.add(notebook);
							}
						}
					}
					List<Stat> stats = getStatsPerNotebookAndProfile(notebooks);

					// Adapter
					adapter.notebooks = new ArrayList<Notebook>(notebooks);
					adapter.stats = stats;
					adapter.notifyDataSetChanged();
				}
			}
		}

        /**
         * Returns null both when no row has this id and when the query throws, and onStart treats
         * either as nothing to show.
         */
        private Collection getCollection() {
			Collection collection = null;

			try {
                Dao<Collection, Long> dao = ((BaseActivity) getActivity()).getHelper().getCollectionDao();
                collection = dao.queryForId(idCollection);
			}
			catch (SQLException e) {
				e.printStackTrace();
			}

            return collection;
		}

        /**
         * Returns the current profile's stats for the given notebooks. Empty input returns an
         * empty list without querying, so no IN clause without values is built. A query error
         * returns an empty list too, so the grid shows no progress instead of failing.
         */
        private List<Stat> getStatsPerNotebookAndProfile(java.util.Collection<Notebook> notebooks) {
			List<Stat> stats = null;

			if (notebooks == null || notebooks.size() == 0) {
				stats = new ArrayList<Stat>();
			}
			else {
				try {
					Profile profile = RubioUtils.getCurrentProfile();

					Dao<Stat, Long> dao = ((BaseActivity) getActivity()).getHelper().getStatDao();

					QueryBuilder<Stat, Long> statQuery = dao.queryBuilder();
					// Limits the stats to these notebooks and the current profile, so another
					// profile's progress never reaches the grid.
					statQuery.where().in("notebook_id", notebooks).and().eq("profile_id", profile.getId());

					stats = statQuery.query();
				}
				catch (SQLException e) {
					e.printStackTrace();
					stats = new ArrayList<Stat>();
				}
			}

            return stats;
		}

		// -------------------------------------------------------------------------
		// Adapter part
		// -------------------------------------------------------------------------

		private static class CuadernosAdapter extends ArrayAdapter<Notebook> {

			private LayoutInflater inflater;
			/**
			 * Both lists are package-private so the fragment can swap them in before calling
			 * notifyDataSetChanged; getCount, getItem, getItemId and getView all read these lists
			 * instead of ArrayAdapter's own storage.
			 */
			List<Notebook> notebooks;
			List<Stat> stats;

			public CuadernosAdapter(Context context) {
				// Resource id 0 is passed because getView inflates its own row layout.
				super(context, 0);
				inflater = LayoutInflater.from(context);
				notebooks = new ArrayList<Notebook>();
				stats = new ArrayList<Stat>();
			}

			@Override
		    public int getCount() {
		        return notebooks.size();
		    }

		    @Override
		    public Notebook getItem(int position) {
		        return notebooks.get(position);
		    }

		    @Override
			public long getItemId(int position) {
				return notebooks.get(position).getId();
			}

		    @Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;

				// A new row gets a ViewHolder stored as its tag; a recycled row reuses that holder
				// and skips the findViewById lookups.
				if (convertView == null) {
					convertView = inflater.inflate(R.layout.cuaderno_in_coleccion_item, parent, false);
					holder = new ViewHolder();
					holder.image = (ImageView) convertView.findViewById(R.id.cuaderno_item_cover);
					holder.title = (TextView) convertView.findViewById(R.id.cuaderno_item_title);
					holder.subtitle = (TextView) convertView.findViewById(R.id.cuaderno_item_subtitle);
					holder.star1 = (ImageView) convertView.findViewById(R.id.cuaderno_item_star1);
					holder.star2 = (ImageView) convertView.findViewById(R.id.cuaderno_item_star2);
					holder.star3 = (ImageView) convertView.findViewById(R.id.cuaderno_item_star3);
					holder.star4 = (ImageView) convertView.findViewById(R.id.cuaderno_item_star4);
					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				Notebook cuaderno = notebooks.get(position);

				if (cuaderno != null) {
					String imgFile = RubioUtils.getNotebookImageUrl(cuaderno);
					ImageLoader.getInstance().displayImage(imgFile, holder.image);
					holder.title.setText(cuaderno.getName());
					holder.subtitle.setText(cuaderno.getShortDesc());
					
					// Stars light at quarter steps of 25, 50, 75 and 100 percent, so a progress of
					// 60 lights the first two.
					int progress = getProgress(cuaderno);

					holder.star1.setImageResource(progress >= 25 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star2.setImageResource(progress >= 50 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star3.setImageResource(progress >= 75 ? R.mipmap.star_selected : R.mipmap.star);
					holder.star4.setImageResource(progress >= 100 ? R.mipmap.star_selected : R.mipmap.star);
				}

				return convertView;
			}
			
			/**
			 * Uses the first stat whose notebook id equals this notebook's id; stats without a
			 * notebook or id are skipped, and no match or a zero total gives 0.
			 */
			private int getProgress(Notebook notebook) {
				int progress = 0;

				for (Stat stat : stats) {
					if (stat.getNotebook() != null && stat.getNotebook().getId() != null && stat.getNotebook().getId().equals(notebook.getId())) {
						int totalOps = stat.getOperationsTotal();
						int doneOps = stat.getOperationsOk();
						// The division is integer division, so 2 of 3 operations done gives 200 /
						// 3 = 66, which lights two stars.
						progress = (totalOps == 0) ? 0 : (int) Math.ceil((doneOps * 100) / totalOps);
						break;
					}
				}

				return progress;
			}

			private class ViewHolder {
				ImageView image;
				TextView title;
				TextView subtitle;
				ImageView star1;
				ImageView star2;
				ImageView star3;
				ImageView star4;
			}

		}

	}

}
