/*
 * Shows the stored profiles as a grid of avatars and lets the user pick, create or delete one. The
 * fragment reloads every profile from the local database in onStart and hands that list to the
 * adapter, which reads the same list for its count and its rows. While fewer than three entries
 * exist, a placeholder entry named CREATOR_NAME sits at the front of the list. Tapping the
 * placeholder opens ProfileCreatorActivity, and tapping a real profile saves it as current, syncs
 * it behind a dialog and then opens CollectionsActivity. Deleting a profile changes that shared
 * list in place, and only after the local delete succeeds.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.collections.CollectionsActivity;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.Stat;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.events.AcceptCancelHandler;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.service.ProfileSync;
import com.dorvatia.service.RestService;
import com.dorvatia.utils.RubioUtils;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import retrofit.Callback;
import retrofit.RetrofitError;

public class ProfilesActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_users);
    }
    /**
     * Supplies the fragment that BaseActivity shows; each call builds a new UsersFragment.
     */
    @Override
    protected RubioFragment getInsideFragment() {
        return UsersFragment.create();
    }


    public static class UsersFragment extends RubioFragment {


        /**
         * Marker name for the placeholder entry. The random suffix is drawn once, when the class
         * loads, so the value stays fixed for the process. The click handler, the adapter and
         * addProfileCreator all compare against it by value.
         */
        protected static final String CREATOR_NAME = "CREATOR_NAME_UNIQUE_"+new Random().nextInt();

        public static UsersFragment create(){
            return new UsersFragment();
        }

        private GridViewWithHeaderAndFooter userGridView;
        private ProfilesAdapter adapter;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.users_fragment, container,false);
            // The adapter is created in recoverViews, and onStart runs after onCreateView and
            // writes to it, so this call must stay here.
            recoverViews(rootView);
            return rootView;
        }

        private void recoverViews(View view) {
            userGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.user_gridview);
            userGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The entry comes from the adapter's own list, which holds the placeholder as
                    // well as stored profiles.
                    Profile profile = adapter.profiles.get(position);
                    // The placeholder only opens the creator screen; it is never saved or synced.
                    if(CREATOR_NAME.equals(profile.getName())){
                        Intent i = new Intent(getActivity(),ProfileCreatorActivity.class);
                        getActivity().startActivity(i);
                        getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                    }else{
                        RubioUtils.saveCurrentProfile(profile);
                        syncProfile(profile);

                    }
                }
            });
            adapter = new ProfilesAdapter(getActivity());
            View title = LayoutInflater.from(getActivity()).inflate(R.layout.users_title_layout, null);
            // The false third argument makes the title header not selectable.
            userGridView.addHeaderView(title, null, false);
            userGridView.setAdapter(adapter);
        }

        /**
         * The finish handler is set before execute, so it is in place whenever the sync completes.
         * Navigation to CollectionsActivity happens only in that callback, and the dialog is
         * dismissed first if it is still showing.
         */
        private void syncProfile(Profile profile) {
            final Dialog dialog= RubioUtils.createDialog(getActivity());
            ProfileSync profileSync = new ProfileSync(getActivity(),profile.getId());
            profileSync.setFinishHandler(new FinishProcessHandler() {
                @Override
                public void onFinishProcess() {
                    if(dialog!=null && dialog.isShowing()){
                        dialog.dismiss();

                    }
                    getActivity().startActivity(new Intent(getActivity(), CollectionsActivity.class));
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                }
            });
            profileSync.execute();
        }

        @Override
        public void onStart() {
            super.onStart();
            try {
                Dao<Profile,Long> dao = ((BaseActivity)getActivity()).getHelper().getProfileDao();


                // Reading on every start makes a profile added in ProfileCreatorActivity appear
                // when the user comes back to this screen.
                List<Profile> profiles = dao.queryForAll();
                addProfileCreator(profiles);
                if(profiles != null){
                    // The adapter's list is replaced by reference, and the click handler and
                    // deleteProfile work on this same list from now on.
                    this.adapter.profiles = profiles;
                    this.adapter.notifyDataSetChanged();
                }
            } catch (SQLException e) {
                // On a database error the adapter keeps its previous list, which is empty on the
                // first start.
                e.printStackTrace();
            }
        }

        /**
         * Adds the placeholder only while the list holds fewer than three entries, counting the
         * placeholder itself, and only when it is not already first. Example: deleting B from [A,
         * B, C] leaves [A, C], size 2, with A not the marker, so it becomes [marker, A, C]. By
         * contrast, [marker, A, B] has size 3 and is left alone. The list is changed in place, so
         * it must be mutable.
         */
        protected static void addProfileCreator(List<Profile> profiles) {
            if(profiles.size() < 3){
                if(profiles.size() > 0 && profiles.get(0).getName().equals(CREATOR_NAME)){
                    // Do nothing, is already added
                }else{
                    Profile creator = new Profile();
                    creator.setName(CREATOR_NAME);
                    profiles.add(0, creator);
                }

            }
        }

        @Override
        public void onResume() {
            super.onResume();
            ((BaseActivity)getActivity()).setProfileVisible(false);

        }
    }

    /**
     * Gives ArrayAdapter no items and keeps its own profiles list, which getCount and getView
     * read. The fragment and deleteProfile change that list and then call notifyDataSetChanged.
     * userAvatars caches decoded avatars by profile id for the adapter's lifetime.
     */
    private static class ProfilesAdapter extends ArrayAdapter<Profile> {
        private LayoutInflater inflater;
        List<Profile> profiles;
        Map<Long,Bitmap> userAvatars;

        public ProfilesAdapter(Context context) {
            super(context, 0);
            inflater= LayoutInflater.from(context);
            profiles = new ArrayList<Profile>();
            userAvatars = new HashMap<Long, Bitmap>();
        }

        @Override
        public int getCount() {
            // Overridden because ArrayAdapter's own item list stays empty.
            return profiles.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A cell is inflated only when there is none to recycle; its child views are looked up
            // once and kept in the tag.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.users_avatar_layout, parent, false);
                holder = new ViewHolder();
                holder.userImage = (ImageView) convertView
                        .findViewById(R.id.user_image);
                holder.userName = (TextView) convertView
                        .findViewById(R.id.user_name);
                holder.userDelete = (ImageView) convertView
                        .findViewById(R.id.user_delete);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Profile profile = profiles.get(position);
            if(profile != null){
                // The placeholder row shows a fixed image and label and hides the delete button,
                // so it cannot be deleted.
                if(UsersFragment.CREATOR_NAME.equals(profile.getName())){
                    holder.userImage.setImageResource(R.mipmap.new_user);
                    holder.userName.setText(R.string.new_adventurer);
                    holder.userDelete.setVisibility(View.GONE);
                }else{
                    // Cleared first, so a recycled cell never shows the previous row's avatar when
                    // this profile has none or its bytes fail to decode.
                    holder.userImage.setImageResource(android.R.color.transparent);
                    Bitmap userImg = userAvatars.get(profile.getId());
                    // A null decode result is stored as well, so get returns null again next time
                    // and the bytes are decoded on every bind.
                    if(userImg == null){
                        userImg = RubioUtils.convertBytesToBitmap(profile.getImageBytes(),1);
                        userAvatars.put(profile.getId(),userImg);
                    }
                    if(userImg!=null){
                        holder.userImage.setImageBitmap(userImg);
                    }

                    holder.userName.setText(profile.getName());
                    // Visibility and listener are set again on every bind, because the cell may
                    // have shown the placeholder or another profile before. The listener captures
                    // this row's profile.
                    holder.userDelete.setVisibility(View.VISIBLE);

                    holder.userDelete.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            QuestionDialogFragment diag = QuestionDialogFragment.newInstance();
                            diag.setTexts(getContext().getString(R.string.warn),
                                    getContext().getString(R.string.are_you_sure_delete_profile));
                            diag.setAcceptCancelHandler(new AcceptCancelHandler() {
                                @Override
                                public void onAccept() {
                                    // Deletion runs only on accept; cancel leaves everything as it
                                    // is.
                                    deleteProfile(profile);
                                }

                                @Override
                                public void onCancel() {

                                }
                            });
                            // The cast needs the adapter's context to be an Activity, which holds
                            // because the fragment builds the adapter with getActivity().
                            diag.show(((Activity)getContext()).getFragmentManager(),"diag");
                        }
                    });
                }
            }
            return convertView;
        }

        /**
         * Takes one of three paths by id and connectivity. A negative id is deleted only locally,
         * and a non-negative id needs a connection and goes to the server first. With no
         * connection, only an error message is shown and nothing is deleted.
         */
        private void deleteProfile(final Profile profile) {
            if(profile != null){
                if(profile.getId() < 0 ){
                    // Profile not on the server, only delete locally
                    if(deleteProfileFromLocal(profile.getId())){
                        // Removing the entry and rerunning addProfileCreator keeps the grid in
                        // step with the database. For example, going from three profiles to two
                        // brings the placeholder back.
                        profiles.remove(profile);
                        UsersFragment.addProfileCreator(profiles);
                        notifyDataSetChanged();
                    }
                }else if(RubioUtils.isInternetEnabled()){
                    // Delete on the server first, then locally
                    RestService.deleteProfile(profile.getId(),new Callback<Response>() {
                        @Override
                        public void success(Response response, retrofit.client.Response rawResponse) {
                            String error = "";
                            if(response != null && response.getMeta() != null){
                                // A meta error code of 0 counts as success; any other code shows
                                // the server's message.
                                if(response.getMeta().getError() == 0){
                                    if(deleteProfileFromLocal(profile.getId())){
                                        profiles.remove(profile);
                                        UsersFragment.addProfileCreator(profiles);
                                        notifyDataSetChanged();
                                    }
                                    // The success message is shown after the local step whatever
                                    // deleteProfileFromLocal returned, and the return skips the
                                    // error message below.
                                    RubioUtils.showMessage(getContext().getString(R.string.profile_delete_sucess));
                                    return;
                                }else{
                                    error = response.getMeta().getMessage();
                                }
                            }
                            // Reached with an empty error when the response or its meta is null,
                            // or with the server message, appended after a space, when meta
                            // reports an error.
                            RubioUtils.showErrorMessage(getContext(),getContext().getString(R.string.an_error_has_been_occurred)+
                                    " "+error);
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            // Falls back to an empty string when there is no error object or no
                            // message, so the text then ends with the generic message and ". ".
                            String error = retrofitError!=null && retrofitError.getMessage()!=null?retrofitError.getMessage():"";
                            RubioUtils.showErrorMessage(getContext(),getContext().getString(R.string.an_error_has_been_occurred)+
                                    ". "+error);
                        }
                    });
                }else{
                    RubioUtils.showErrorMessage(getContext(),getContext().getString(R.string.internet_connection_is_not_enabled));
                }
            }
        }

        /**
         * Deletes ProfileResult and Stat rows by profile_id before the profile row itself. The
         * steps run without a transaction, so if one throws, the earlier deletes stay and the
         * method returns false. It returns true only when all three complete. A new helper is
         * created on each call and closed at its end.
         */
        private boolean deleteProfileFromLocal(Long idProfile) {
            boolean success = false;
            DataBaseHelper helper = RubioApplication.createDatabaseHelper();
            try {
                Dao<Profile,Long> profileDao = helper.getProfileDao();
                Dao<ProfileResult,String> profileResultDao = helper.getProfileResultDao();
                Dao<Stat,Long> statDao = helper.getStatDao();

                DeleteBuilder<ProfileResult,String> builder = profileResultDao.deleteBuilder();
                builder.where().eq("profile_id", idProfile);
                builder.delete();

                DeleteBuilder<Stat,Long> deleteBuilderStat = statDao.deleteBuilder();
                deleteBuilderStat.where().eq("profile_id", idProfile);
                deleteBuilderStat.delete();

                profileDao.deleteById(idProfile);

                success=true;
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                helper.close();
            }
            return success;
        }

        /**
         * Holds the three child views found once per inflated cell and stored as its tag, so
         * rebinding skips findViewById.
         */
        private class ViewHolder {
            ImageView userImage;
            TextView userName;
            ImageView userDelete;
        }
    }

}
