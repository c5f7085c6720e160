/*
 * Shows the current user's profile screen. The activity sets its layout and adds an edit option
 * that opens ProfileCreatorActivity. It hands ProfileFragment to the base class as its inner
 * content. Each time the fragment resumes, it reads the current profile and fills in the name and
 * counters. It then fetches badges over REST in the background and reads per-notebook stats from
 * the local database. Each result replaces the list field of its adapter, and notifyDataSetChanged
 * then redraws the view; two buttons switch between the badge grid and the stats list.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.BaseProfileActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.collections.CuadernoActivity;
import com.dorvatia.entity.Badge;
import com.dorvatia.entity.Notebook;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.BadgesResponse;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit.client.Response;

public class ProfileActivity extends BaseProfileActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_profile);
    // The profile is read when the button is clicked, not when the activity is created, so a later
    // change of profile is picked up. With no current profile the click does nothing.
    setExtraOption(getString(R.string.edit), new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Profile profile = RubioUtils.getCurrentProfile();
        if (profile != null) {

          Intent i = new Intent(ProfileActivity.this, ProfileCreatorActivity.class);
          i.putExtra("idProfile", profile.getId());
          startActivity(i);
          overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
        }
      }
    });


    syncProfile();
  }

  private void syncProfile(){
  }

  @Override
  protected RubioFragment getInsideFragment() {
    // Returns a new fragment on every call rather than a cached one.
    return ProfileActivity.ProfileFragment.create();
  }


  /**
   * getCount is overridden to read the stats field instead of ArrayAdapter's own storage. Rows
   * must therefore be supplied by assigning stats and calling notifyDataSetChanged, as
   * recoverStats does. Calls such as add() would not change what is shown.
   */
  private static class StatsAdapter extends ArrayAdapter<Stat> {

    List<Stat> stats;
    private LayoutInflater inflater;

    public StatsAdapter(Context context) {
      super(context, 0);
      inflater = LayoutInflater.from(context);
      stats = new ArrayList<Stat>();
    }

    @Override
    public int getCount() {
      return stats.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      StatsViewHolder holder;

      // A recycled row reuses the child views cached in its tag, so findViewById runs only once
      // per inflated row.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.cuaderno_in_stats, null);
        holder = new StatsViewHolder();
        holder.img = (ImageView) convertView.findViewById(R.id.cuaderno_item_cover);
        holder.title = (TextView) convertView.findViewById(R.id.cuaderno_item_title_text);
        holder.level = (TextView) convertView.findViewById(R.id.cuaderno_item_level_text);
        holder.corrects = (TextView) convertView.findViewById(R.id.cuaderno_item_mistakes_text);
        holder.gotoButton = (TextView) convertView.findViewById(R.id.cuaderno_goto_button);
        convertView.setTag(holder);
      } else {
        holder = (StatsViewHolder) convertView.getTag();

      }

      // Even positions (0, 2, 4…) get the lighted background and odd ones are transparent. This is
      // set on every bind because a recycled view may still carry the other parity's background.
      if (position % 2 == 0) {
        convertView.setBackgroundResource(R.mipmap.row_lighted);
      } else {
        convertView.setBackgroundResource(android.R.color.transparent);
      }
      Stat stat = stats.get(position);
      if (stat != null) {
        final Notebook notebook = stat.getNotebook();

        // If the stat or its notebook is null, the row is left as it was. A recycled view then
        // keeps the image, texts and click listener of its previous row.
        if (notebook != null) {
          ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + notebook.getImage(), holder.img);
          holder.title.setText(getContext().getResources().getString(R.string.title_colon) + notebook.getName());
          holder.level.setText(getContext().getResources().getString(R.string.level_colon) + stat.getMaxPage());
          holder.corrects.setText(getContext().getResources().getString(R.string.corrects_colon) + String.valueOf(stat.getOperationsOk()));

          // A new listener is set on each bind so that it captures this row's notebook rather than
          // a recycled one. The cast to Activity below requires the adapter's context to be an
          // Activity; the fragment passes getActivity().
          holder.gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

              Intent intent = new Intent(getContext(), CuadernoActivity.class);
              intent.putExtra("intentNotebook", notebook.getId());
              getContext().startActivity(intent);
              ((Activity) getContext()).overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
            }
          });
        }
      }


      return convertView;
    }

    private class StatsViewHolder {
      TextView gotoButton;
      ImageView img;
      TextView title;
      TextView level;
      TextView corrects;
    }
  }


  /**
   * Fills the profile screen and keeps both adapters. onCreateView must have run recoverViews
   * before onResume uses the view fields.
   */
  public static class ProfileFragment extends RubioFragment {

    /**
     * Refreshed on every resume. completeProfileData, getBadges and recoverStats all dereference
     * it and are only called once it is non-null.
     */
    Profile profile;

    private FrameLayout statsContainer;
    private ImageView badgesButton;
    private ImageView statsButton;
    private TextView nameText;
    private TextView operationsDone;
    private TextView drawsDone;


    private GridView badgesGridView;
    private BadgesAdapter badgesAdapter;

    private ListView statsListView;
    private StatsAdapter statsAdapter;
    private View statsDataContainer;

    public static ProfileFragment create() {
      return new ProfileFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

      View rootView = inflater.inflate(R.layout.fragment_profile, container, false);
      recoverViews(rootView);
      return rootView;
    }


    private void recoverViews(View view) {
      nameText = (TextView) view.findViewById(R.id.profile_name);
      operationsDone = (TextView) view.findViewById(R.id.profile_operations_value);
      drawsDone = (TextView) view.findViewById(R.id.profile_draws_value);

      badgesGridView = (GridView) view.findViewById(R.id.profile_gridview);
      badgesGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view,
                                final int position, final long id) {
        }
      });

      badgesAdapter = new BadgesAdapter(getActivity());
      badgesGridView.setAdapter(badgesAdapter);

      badgesButton = (ImageView) view.findViewById(R.id.profile_badge_button);
      // Badges mode sets the stats button to half alpha and hides the stats header and list. These
      // listeners use statsButton, statsDataContainer and statsListView, which are only assigned
      // further down. They work because clicks can only arrive after recoverViews has returned.
      badgesButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          statsButton.setAlpha(0.5f);
          badgesButton.setAlpha(1.0f);
          statsDataContainer.setVisibility(View.GONE);
          badgesGridView.setVisibility(View.VISIBLE);
          statsListView.setVisibility(View.GONE);
        }
      });

      statsButton = (ImageView) view.findViewById(R.id.profile_stats_button);
      statsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {

          badgesButton.setAlpha(0.5f);
          statsButton.setAlpha(1.0f);
          statsDataContainer.setVisibility(View.VISIBLE);
          badgesGridView.setVisibility(View.GONE);
          statsListView.setVisibility(View.VISIBLE);


        }
      });

      // No starting visibility or alpha is set here, so the initial tab comes from the layout.
      statsContainer = (FrameLayout) view.findViewById(R.id.profile_stats_container);
      statsDataContainer = view.findViewById(R.id.profile_stats_data_container);
      statsListView = (ListView) view.findViewById(R.id.profile_stats_grid);

      statsAdapter = new StatsAdapter(getActivity());
      statsListView.setAdapter(statsAdapter);


    }

    @Override
    public void onStart() {
      super.onStart();
      // Logs a screen visit on every start, including returns from other activities.
      RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_stats));
    }

    @Override
    public void onResume() {
      super.onResume();

      // The profile is read again on every resume. If it is null, nothing is filled in and no
      // badges or stats are loaded.
      profile = RubioUtils.getCurrentProfile();
      if (profile != null) {
        completeProfileData();

        getBadges();
        recoverStats();
      }
    }

    private void completeProfileData() {


      // If the bytes give no bitmap, the image view keeps whatever the layout or an earlier resume
      // put there.
      Bitmap image = RubioUtils.convertBytesToBitmap(profile.getImageBytes(), 1);

      if (image != null) {
        ImageView profileImage = (ImageView) getView().findViewById(R.id.profile_image);
        profileImage.setImageBitmap(image);
      }

      // For a name "Ana" and age 7 the text is "Ana  7 " followed by the years_old string. Note
      // the two spaces after the name.
      nameText.setText(profile.getName() + "  " + profile.getAge() + " " + getString(R.string.years_old));
      operationsDone.setText(String.valueOf(profile.getNoDibujo()));
      drawsDone.setText(String.valueOf(profile.getDibujo()));
    }

    private void getBadges() {
      // The callback arrives later and may land after the fragment has changed state. Only success
      // is handled here.
      RestService.getBadges(profile.getId(), new RetrofitCallback<BadgesResponse>() {

        @Override
        public void success(BadgesResponse badgesResponse, Response response) {
          // Data is applied only when meta reports error 0 and the list is non-null. In every
          // other case the grid keeps its previous badges.
          if (badgesResponse != null && badgesResponse.getMeta() != null && badgesResponse.getMeta().getError() == 0) {

            List<Badge> badges = badgesResponse.getData();
            if (badges != null) {

              // Replaces the adapter's list reference outright; getCount and getView read this
              // field directly.
              badgesAdapter.badges = badges;
              badgesAdapter.notifyDataSetChanged();
            }
          }
        }
      });
    }

    private void recoverStats() {
      try {

        // Requires the host activity to extend BaseActivity, or the cast throws.
        Dao<Stat, Long> dao = ((BaseActivity) getActivity()).getHelper().getStatDao();
        QueryBuilder<Stat, Long> builder = dao.queryBuilder();
        // Only this profile's rows with a notebook, and grouping by notebook_id yields at most one
        // row per notebook.
        builder.where().isNotNull("notebook_id").and().eq("profile_id", new SelectArg(profile.getId()));
        // Because rows are grouped by notebook_id, a notebook with several stat rows shows up as
        // one row in the list.
        builder.groupBy("notebook_id");
        List<Stat> stats = builder.query();

        if (stats != null) {

          statsAdapter.stats = stats;
          statsAdapter.notifyDataSetChanged();
        }
      } catch (SQLException e) {
        // A query failure is only printed, and the list keeps its previous stats.
        e.printStackTrace();
      }
    }
  }


  /**
   * Like StatsAdapter, it overrides getCount to use its own badges field, which the fragment
   * assigns after a successful REST reply.
   */
  private static class BadgesAdapter extends ArrayAdapter<Badge> {

    List<Badge> badges;
    private LayoutInflater inflater;

    public BadgesAdapter(Context context) {
      super(context, 0);
      inflater = LayoutInflater.from(context);
      badges = new ArrayList<Badge>();
    }

    @Override
    public int getCount() {
      return badges.size();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;

      if (convertView == null) {
        convertView = inflater.inflate(R.layout.badge_item, null);
        holder = new ViewHolder();
        holder.img = (ImageView) convertView.findViewById(R.id.badge_img);
        convertView.setTag(holder);
      } else {
        holder = (ViewHolder) convertView.getTag();
      }

      Badge badge = badges.get(position);
      if (badge != null) {
        ImageLoader.getInstance().displayImage(RubioConstants.MEDIA_URL + badge.getImage(), holder.img);
        // Badges not yet acquired are drawn at half opacity. The alpha is set on every bind so
        // that recycled image views do not keep the previous badge's value.
        holder.img.setAlpha(badge.isAcquired() ? 1f : 0.5f);
      }
      return convertView;
    }

    private class ViewHolder {

      ImageView img;
    }
  }
}
