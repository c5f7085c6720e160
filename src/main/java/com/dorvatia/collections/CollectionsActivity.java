/*
 * Lists every stored collection in a grid framed by blank header and footer spacers. onCreateView
 * builds the grid, spacers and an empty adapter; onStart queries all collections and swaps them
 * into the adapter on each start. Tapping a cell opens CollectionCuadernosActivity and passes the
 * collection id as the "intentCollection" extra, which that screen's fragment reads to choose what
 * it shows.
 */
package com.dorvatia.collections;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.entity.Collection;
import com.dorvatia.utils.RubioConstants;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts CollectionsFragment through getInsideFragment; its own onCreate only sets the layout.
 */
public class CollectionsActivity extends BaseProfileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collections);
	}

	@Override
	protected RubioFragment getInsideFragment() {
		return CollectionsFragment.create();
	}

    // -------------------------------------------------------------------------
    // Adapter part
    // -------------------------------------------------------------------------

	private static class CollectionsAdapter extends ArrayAdapter<Collection> {

		private LayoutInflater inflater;
		/**
		 * Replaced as a whole by the fragment in onStart; getCount, getItem and getView read this
		 * list, not ArrayAdapter's own storage.
		 */
		private List<Collection> collections;

		public CollectionsAdapter(Context context) {
			// Resource id 0 is passed because getView inflates its own cell layout.
			super(context, 0);
			inflater = LayoutInflater.from(context);
			collections = new ArrayList<Collection>();
		}

		@Override
		public int getCount() {
			return collections.size();
		}

		@Override
		public Collection getItem(int position) {
			return collections.get(position);
		}

	    @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A new cell gets a ViewHolder stored as its tag; a recycled cell reuses that holder
			// and skips the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.collection_item, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.collection_image);
				holder.title = (TextView) convertView.findViewById(R.id.collection_name);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			Collection collection = collections.get(position);

			if (collection != null) {
				// The stored image path is appended to RubioConstants.MEDIA_URL to form the
				// address the image loader fetches.
				ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + collection.getImage(), holder.image);
				holder.title.setText(collection.getName());
			}

			return convertView;
		}

		private class ViewHolder {
			ImageView image;
			TextView title;
		}

	}

    // -------------------------------------------------------------------------
    // Fragment part
    // -------------------------------------------------------------------------

	public static class CollectionsFragment extends RubioFragment {

		public static CollectionsFragment create() {
			return new CollectionsFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_collections, container, false);
			recoverViews(rootView);
			return rootView;
		}

		private GridViewWithHeaderAndFooter grid;
		private CollectionsAdapter adapter;

		private void recoverViews(View view) {
			grid = (GridViewWithHeaderAndFooter) view.findViewById(R.id.collection_grid);

			// Añadir listener
			grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Collection collection = adapter.getItem(position);
					Intent intent = new Intent(getActivity(), CollectionCuadernosActivity.class);
					// CollectionCuadernosFragment reads this id back in onCreateView and loads the
					// collection by it.
					intent.putExtra("intentCollection", collection.getId());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				}
			});

			// Crear adapter
			adapter = new CollectionsAdapter(getActivity());

			// Crear cabeceras y pies...
			View headerView = new View(getActivity());
			// The header and footer are blank views whose heights come from dimension resources,
			// giving top and bottom spacing that scrolls with the grid; the false flag keeps them
			// from being selectable.
			headerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.collections_margin_top)));
			grid.addHeaderView(headerView, null, false);

			View footerView = new View(getActivity());
			footerView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.collections_margin_bottom)));
			grid.addFooterView(footerView, null, false);

			grid.setAdapter(adapter);
		}

		/**
		 * Queries every collection on each start and swaps the list into the adapter; on
		 * SQLException the previous list and grid stay as they were.
		 */
		@Override
		public void onStart() {
			super.onStart();

			RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_collections));

			try {
				Dao<Collection, Long> dao = ((BaseActivity) getActivity()).getHelper().getCollectionDao();
                List<Collection> collections = dao.queryForAll();
				adapter.collections = collections;
				adapter.notifyDataSetChanged();
			}
			catch (SQLException e) {
				e.printStackTrace();
			}
		}

	}

}
