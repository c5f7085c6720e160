/*
 * Supplies the six onboarding pages shown in a ViewPager. The adapter builds each page as an
 * OnBoardContentFragment, storing its index in the fragment arguments and passing it the adapter's
 * NavigableHandler, which the page's previous and next arrows call to move the pager. Each page
 * chooses its title, text, image and highlighted indicator from its index. The last page shows a
 * start button that records the walkthrough as visited and opens HomeActivity. Pages receive
 * whatever handler the adapter holds when getItem or instantiateItem runs for them.
 */
package com.dorvatia.walkthrought;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.events.NavigableHandler;
import com.dorvatia.utils.RubioUtils;

public class WalkthroughtViewAdapter extends FragmentStatePagerAdapter {

	/**
	 * Drives getCount and the last-page checks: index MAX_PAGES - 1 (5) shows the start button and
	 * hides the next arrow. The switches and the six indicators spell out indices 0 to 5, so
	 * changing this count means changing them too.
	 */
	static final int MAX_PAGES = 6;

	private final Context mContext;
	private final ViewPager mViewPager;
	private NavigableHandler handler;	

	public static class OnBoardContentFragment extends Fragment {

		/**
		 * Stays 0 when the fragment has no arguments, so such a page renders as the first one.
		 */
		private int position = 0;

		private ImageView next;
		private ImageView prev;

		private TextView titleTextView;
		private TextView textTextView;
		private TextView startButton;

		private ImageView icon;
		private ImageView bigIcon;

		private ImageView indicator0;
		private ImageView indicator1;
		private ImageView indicator2;
		private ImageView indicator3;
		private ImageView indicator4;
		private ImageView indicator5;

		/**
		 * Not saved with the fragment. The adapter hands it again to a page rebuilt from saved
		 * state, in instantiateItem.
		 */
		private NavigableHandler handler;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View rootView = inflater.inflate(
					R.layout.fragment_walkthrought_layout, container, false);
			if (getArguments() != null) {
				// The key matches the one getItem writes. Arguments are kept when a fragment is
				// rebuilt from saved state, so the page index survives that.
				position = getArguments().getInt("extraPosition", 0);
			}

			// The order matters. position must be read first, because recoverViews uses it for the
			// start button. recoverViews must then run before fillData, which uses the views it
			// looks up.
			recoverViews(rootView);
			fillData();

			return rootView;
		}

		public void setHandler(NavigableHandler handler) {
			this.handler = handler;
		}

		private void recoverViews(View view) {

			prev = (ImageView) view.findViewById(R.id.walkthrought_prev);
			prev.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The handler is null if the adapter had none when this page was handed out; a
					// tap then does nothing.
					if (handler != null)
						handler.previous();
				}
			});

			next = (ImageView) view.findViewById(R.id.walkthrought_next);
			next.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (handler != null)
						handler.next();
				}
			});

			icon = (ImageView) view.findViewById(R.id.walkthrought_img);
			bigIcon = (ImageView) view.findViewById(R.id.walkthrought_big_img);
			titleTextView = (TextView) view
					.findViewById(R.id.walkthrought_title);
			textTextView = (TextView) view.findViewById(R.id.walkthrought_text);

			startButton = (TextView) view
					.findViewById(R.id.walkthrought_start_button);
			// Hidden by default. Only the last page makes it visible, below.
			startButton.setVisibility(View.INVISIBLE);
			indicator0 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_one);
			indicator1 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_two);
			indicator2 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_three);
			indicator3 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_four);
			indicator4 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_five);
			indicator5 = (ImageView) view
					.findViewById(R.id.walkthrought_indicator_six);

			// With MAX_PAGES = 6, only position 5 matches, so only the sixth page gets a working
			// start button.
			if (position == MAX_PAGES - 1) {
				startButton.setVisibility(View.VISIBLE);
				startButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// WalkthroughtActivity checks RubioUtils.hasBeenWalktroughtVisited to go
						// straight to HomeActivity, so the visited flag is set before leaving.
						RubioUtils.setWalktroughtVisited();
						Intent intent = new Intent(getActivity(),
								HomeActivity.class);
						getActivity().startActivity(intent);
						// Finishing removes the walkthrough from the back stack.
						// overridePendingTransition comes after startActivity and finish so that
						// it applies to this switch.
						getActivity().finish();
						getActivity().overridePendingTransition(
								R.anim.slide_left, R.anim.slide_left_out);

					}
				});
			}
		}

		private void fillData() {

			String title = getTitleByPosition();
			String text = getTextByPosition();

			// INVISIBLE rather than GONE keeps the arrow's space, so the layout does not shift
			// between pages. Example: position 0 hides prev; position 5 hides next.
			prev.setVisibility(position == 0 ? View.INVISIBLE : View.VISIBLE);
			next.setVisibility(position == MAX_PAGES - 1 ? View.INVISIBLE
					: View.VISIBLE);

			int iconResource = getIconByPosition();
			// The last two pages hide the title and small icon and show the big image instead.
			// Their title text is still set below, but it is not visible.
			if (position == 4 || position == 5) {
				titleTextView.setVisibility(View.GONE);
				icon.setVisibility(View.GONE);
				bigIcon.setVisibility(View.VISIBLE);
				bigIcon.setImageResource(iconResource);
			} else {
				icon.setImageResource(iconResource);
			}

			titleTextView.setText(title);
			textTextView.setText(text);

			// Exactly one indicator is white for any position from 0 to 5, and the rest use the
			// lighted colour.
			indicator0
					.setImageResource(position == 0 ? R.color.white
							: R.color.lighted);
			indicator1
					.setImageResource(position == 1 ? R.color.white
							: R.color.lighted);
			indicator2
					.setImageResource(position == 2 ? R.color.white
							: R.color.lighted);
			indicator3
					.setImageResource(position == 3 ? R.color.white
							: R.color.lighted);
			indicator4
					.setImageResource(position == 4 ? R.color.white
							: R.color.lighted);
			indicator5
					.setImageResource(position == 5 ? R.color.white
							: R.color.lighted);

		}

		/**
		 * Returns null for a position outside 0 to 5.
		 */
		private String getTitleByPosition() {
			String title = null;
			switch (position) {
			case 0:
				title = getString(R.string.walkthrought_first_title);
				break;
			case 1:
				title = getString(R.string.walkthrought_second_title);
				break;
			case 2:
				title = getString(R.string.walkthrought_third_title);
				break;
			case 3:
				title = getString(R.string.walkthrought_fourth_title);
				break;
			case 4:
				title = getString(R.string.walkthrought_fifth_title);
				break;
			case 5:
				title = getString(R.string.walkthrought_sixth_title);
			}
			return title;
		}

		private String getTextByPosition() {
			String text = null;
			switch (position) {
			case 0:
				text = getString(R.string.walkthrought_first_text);
				break;
			case 1:
				text = getString(R.string.walkthrought_second_text);
				break;
			case 2:
				text = getString(R.string.walkthrought_third_text);
				break;
			case 3:
				text = getString(R.string.walkthrought_fourth_text);
				break;
			case 4:
				text = getString(R.string.walkthrought_fifth_text);
				break;
			case 5:
				text = getString(R.string.walkthrought_sixth_text);
			}
			return text;
		}

		private int getIconByPosition() {
			// Stays -1 when position is outside 0 to 5.
			int imageResource = -1;
			switch (position) {
			case 0:
				imageResource = R.mipmap.walkthrought_1;
				break;
			case 1:
				imageResource = R.mipmap.settings_walkthrougth;
				break;
			case 2:
				imageResource = R.mipmap.walkthrought_3;
				break;
			case 3:
				imageResource = R.mipmap.walkthrought_4;
				break;
			case 4:
				imageResource = R.mipmap.notepad_walkthrough;
				break;
			case 5:
				imageResource = R.mipmap.keyboard_walkthrough;
				break;
			}
			return imageResource;
		}

	}

	public WalkthroughtViewAdapter(FragmentActivity activity, ViewPager pager) {
		// FragmentStatePagerAdapter saves and destroys page fragments as they leave the pager's
		// retained range, so pages may be rebuilt from saved state later.
		super(activity.getSupportFragmentManager());
		mContext = activity;
		mViewPager = pager;
		mViewPager.setAdapter(this);
	}

	public void setHandler(NavigableHandler handler) {
		this.handler = handler;		
	}

	@Override
	public int getCount() {
		return MAX_PAGES;
	}

	@Override
	public Fragment getItem(int position) {
		// A new fragment is created for each request. Its position travels in the arguments, so it
		// is restored along with the fragment.
		OnBoardContentFragment fragment = new OnBoardContentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("extraPosition", position);
		fragment.setArguments(bundle);
		fragment.setHandler(handler);
		return fragment;
	}

	/**
	 * Pages rebuilt from saved state skip getItem, so each page gets the current handler here.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		OnBoardContentFragment fragment = (OnBoardContentFragment) super.instantiateItem(container, position);
		// The handler is not part of saved fragment state, so it is set again here on every
		// instantiation, new or restored.
		fragment.setHandler(handler);
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// POSITION_NONE makes the pager treat every page as changed when notifyDataSetChanged is
		// called, so all pages are recreated.
		return POSITION_NONE;
	}
}
