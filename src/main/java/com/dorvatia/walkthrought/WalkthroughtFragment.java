package com.dorvatia.walkthrought;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorvatia.R;
import com.dorvatia.events.NavigableHandler;

/**
 * Walkthrought Fragment with the pager adapter
 *
 */
public class WalkthroughtFragment extends Fragment {

	private WalkthroughtViewAdapter framesAdapter;
	private ViewPager pager;


	/**
	 * Use this factory method to create a new instance of WalkthroughtFragment
	 */
	public static WalkthroughtFragment newInstance() {
		return new WalkthroughtFragment();
	}

	/**
	 * Default constructor
	 */
	public WalkthroughtFragment() {

	}

	/**
	 * Inflates the layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_walkthrought,
				container, false);
		recoverViews(rootView);
		return rootView;
	}

	/**
	 * Recover Views in the XML and set the Listeners
	 */
	private void recoverViews(View view) {
		pager = (ViewPager) view.findViewById(R.id.walkthrought_pager);
		framesAdapter = new WalkthroughtViewAdapter( (FragmentActivity) getActivity(), pager);
		// The handler must be set before pages are built, because getItem copies it into each new
		// page.
		framesAdapter.setHandler(new NavigableHandler() {
			
			@Override
			public void next() {
				// ViewPager clamps the index to 0..count-1, so next on the last page or previous
				// on the first leaves the page unchanged.
				pager.setCurrentItem(pager.getCurrentItem() + 1);		
			}
			
			@Override
			public void previous() {
				pager.setCurrentItem(pager.getCurrentItem() - 1);
			}
		});
		pager.setAdapter(framesAdapter);	
	}
}
