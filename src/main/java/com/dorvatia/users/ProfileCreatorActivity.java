/*
 * Lets the user build an avatar from stacked image layers and save it with a name and age as a
 * Profile row. When the fragment attaches, a worker thread copies the avatar assets, optionally
 * loads an existing profile, and reads profile.json to build the strip of option buttons on the UI
 * thread. Tapping an option lists its sub-options. Tapping a sub-option draws its large image into
 * the matching layer and records it in myAvatarListItem. Save runs createProfile on a worker
 * thread, which snapshots the avatar on the UI thread and stores the row through ORMLite; when the
 * user is logged in, it also starts the sync services, whose result closes the screen.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dorvatia.BaseActivity;
import com.dorvatia.ModalActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.dto.AvatarItem;
import com.dorvatia.entity.dto.AvatarSubItem;
import com.dorvatia.service.Jackson;
import com.dorvatia.service.NotebookIntentService;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.service.ServiceResultReceiver;
import com.dorvatia.utils.FileUtils;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class ProfileCreatorActivity extends ModalActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_avatar_creator);
    }

    @Override
    protected RubioFragment getInsideFragment() {
        // Each call returns a new fragment with no arguments; the profile id comes from the
        // activity intent in onAttach instead.
        return AvatarCreatorFragment.create();
    }

    public static class AvatarCreatorFragment extends RubioFragment {

        /**
         * Minimum number of recorded sub-items a save accepts; with fewer, createProfile shows an
         * error and saves nothing.
         */
        private static final int NUM_AVATAR_ITEMS = 5;

        /**
         * The option button currently highlighted, or null before the first tap; select compares
         * against it to decide whether the sub-option strip must be rebuilt.
         */
        private ImageView selectedOption;

        //AVATAR ITEMS
        private ImageView background;
        private ImageView hair;
        private ImageView body;
        private ImageView dress;
        private ImageView face;

        //TEXT VIEWS
        private EditText nameText;
        private EditText ageText;
        private TextView chooseBtn;

        //CONTAINERS
        private LinearLayout avatarCreatorOptions;
        private LinearLayout subOptionsLayout;
        private HorizontalScrollView scrollSubOption;
        private FrameLayout avatarContainer;

        /**
         * The sub-items chosen so far, serialized to JSON as the profile's avatar description; it
         * is filled both from a loaded profile and from sub-option taps.
         */
        private List<AvatarSubItem> myAvatarListItem = new ArrayList<AvatarSubItem>();

        /**
         * Null means a new profile is being created; a value means that row is loaded and then
         * overwritten on save.
         */
        Long idProfile;

        public static AvatarCreatorFragment create(){
            return new AvatarCreatorFragment();
        }

        @Override
        public void onStart() {
            super.onStart();

            // The analytics visit and the Save action are added on every start, not only on the
            // first creation.
            RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_profile_editor));
            printToolbar();
        }

        private void printToolbar() {

            ((ModalActivity)getActivity()).addExtraOption(getString(R.string.save), new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    final Dialog dialog = RubioUtils.createDialog(getActivity());
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            boolean created = createProfile(dialog);
                            // Logged in, the upload's status goes back and dismisses the dialog.
                            if(created && RubioUtils.isLoggedIn()){
                                return;
                            }
                            // Only a save that is not logged in closes the screen here, and it
                            // posts back to the UI thread first; the empty catch absorbs failures
                            // such as the fragment no longer having an activity.
                            if(created){
                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            getActivity().onBackPressed();
                                        }
                                    });
                                } catch (Exception e) {
                                }
                            }
                            // Reached on failed saves and on offline saves, so the dialog is never
                            // left open on this path.
                            dialog.dismiss();
                        }
                    });
                    thread.start();
                }
            });
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_avatar_creator, container, false);

            recoverViews(rootView);

            return rootView;
        }

        private void recoverViews(View rootView) {
            nameText = (EditText) rootView.findViewById(R.id.avatar_creator_name);
            ageText = (EditText) rootView.findViewById(R.id.avatar_creator_age);
            avatarCreatorOptions = (LinearLayout) rootView.findViewById(R.id.avatar_options_container);
            chooseBtn = (TextView) rootView.findViewById(R.id.avatar_creator_choose);
            chooseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The choose button only leaves the screen; nothing typed or selected is saved
                    // through it.
                    getActivity().onBackPressed();
                }
            });

            subOptionsLayout = (LinearLayout) rootView.findViewById(R.id.avatar_options_layout);
            scrollSubOption = (HorizontalScrollView) rootView.findViewById(R.id.avatar_options_scroll);
            avatarContainer = (FrameLayout) rootView.findViewById(R.id.avatar_container);

            hair = (ImageView) rootView.findViewById(R.id.avatar_hair);
            body = (ImageView) rootView.findViewById(R.id.avatar_body);
            background = (ImageView) rootView.findViewById(R.id.avatar_background);
            dress = (ImageView) rootView.findViewById(R.id.avatar_dress);
            face = (ImageView) rootView.findViewById(R.id.avatar_face);
        }

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // Read before the loader thread starts, which checks it. If extras exist but have no
            // "idProfile" key, getLong returns 0 rather than null. The profile is then saved with
            // id 0 instead of a random new id.
            if(activity.getIntent().getExtras()!=null){
                idProfile = activity.getIntent().getExtras().getLong("idProfile");
            }
            // Started from onAttach, so loading begins as soon as the fragment is attached rather
            // than waiting for its views to be created.
            fillImages();
        }

        /**
         * Fills all the options that exists on this activity. Parses the json and creates the obj
         */
        private void fillImages() {
            final Dialog dialog = RubioUtils.createDialog(getActivity());
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Runs first because every image below is loaded from RUBIO_AVATAR_OPTIONS_DIR
                    // and must already be on disk.
                    RubioUtils.copyAvatarAssets(getActivity());
                    if(idProfile != null) {
                        // The profile is loaded before the option strip is filled; both post their
                        // view updates to the UI thread in that same order.
                        loadProfile();
                    }
                    fillOptions();
                    dialog.dismiss();
                }
            });
            thread.start();
        }

        /**
         * Moves the highlight to the tapped option. The sub-option strip is rebuilt only when a
         * different option is tapped, so tapping the same one again keeps the strip and its scroll
         * position.
         */
        private void select(ImageView imgOption, AvatarItem avatarItem){
            if(selectedOption != null){
                selectedOption.setSelected(false);
            }
            imgOption.setSelected(true);
            if(!imgOption.equals(selectedOption)){
                showSubOptions(avatarItem);
            }
            selectedOption = imgOption;
        }

        /**
         * Runs on the loader thread. It queries by id and then posts to the UI thread both the
         * missing-row error and the field updates.
         */
        private void loadProfile(){
            Log.i("Rubio", "loadProfile: " + idProfile);
            try {
                Dao<Profile, Long> profileDao = ((BaseActivity)getActivity()).getHelper().getProfileDao();
                final Profile profile = profileDao.queryForId(idProfile);
                if(profile == null){
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RubioUtils.showErrorMessage(getActivity(),getString(R.string.unable_to_load_profile));
                        }
                    });
                }else{
                    String profileJson = profile.getJson();
                    // A null or empty JSON column yields no items, so only the name and age are
                    // filled and the avatar stays blank.
                    final List<AvatarSubItem> items = (profileJson!=null && !profileJson.isEmpty())?Jackson.getAvatarSubItems(profile.getJson()):null;
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            nameText.setText(profile.getName());
                            ageText.setText(String.valueOf(profile.getAge()));
                            if(items !=null && items.size()!=0){
                                for(AvatarSubItem item:items){
                                    // Each stored item is drawn into the layer named by its key
                                    // and added back to the list, so an unchanged loaded avatar
                                    // still passes the five-item check on save.
                                    printOption(item.getKey(), item.getImage_big());
                                    myAvatarListItem.add(item);
                                }
                            }
                        }
                    });
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads the option catalogue from profile.json in the assets folder. On an IOException the
         * trace is printed and the strip stays empty; a null parse result also adds nothing.
         */
        private void fillOptions(){
            String jsonPath = RubioConstants.RUBIO_AVATAR_OPTIONS_DIR+"/profile.json";
            try {
                String json = FileUtils.getJsonFromFile(jsonPath);
                final List<AvatarItem> items = Jackson.getAvatarItems(json);

                if (items != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // One option button is built per catalogue entry, in file order, on
                            // the UI thread because it adds views.
                            for (AvatarItem item : items) {
                                createOptionImg(item);
                            }
                        }
                    });
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The thumbnail comes from the item's image file in the options folder, loaded
         * asynchronously by the image loader.
         */
        private void createOptionImg(final AvatarItem item) {
            final ImageView img = new ImageView(getActivity());
            img.setPadding(7, 0, 7, 0);
            img.setBackgroundResource(R.drawable.avatar_creator_option_bg);

            ImageLoader.getInstance().displayImage("file://" + RubioConstants.RUBIO_AVATAR_OPTIONS_DIR + "/" + item.getImage(), img);
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(img, item);
                }
            });

            // Each button has the fixed avatar_creator_option_width, fills the strip's height and
            // is centred in it.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.avatar_creator_option_width), LinearLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            avatarCreatorOptions.addView(img, params);
        }

        /**
         * The strip is cleared and scrolled back to the start before anything else, so a null item
         * or null sub-item list leaves it empty rather than showing the previous option's entries.
         */
        private void showSubOptions(final AvatarItem item) {
            subOptionsLayout.removeAllViews();
            scrollSubOption.scrollTo(0, 0);
            if(item==null || item.getSubitems()==null){
                return;
            }
            File folder = new File(RubioConstants.RUBIO_AVATAR_OPTIONS_DIR);
            // If the assets folder does not exist, no sub-options are shown at all.
            if(folder.exists()){
                for(final AvatarSubItem subItem:item.getSubitems()){
                    ImageView img = new ImageView(getActivity());
                    img.setPadding(5, 2, 5, 2);
                    ImageLoader.getInstance().displayImage("file://" + RubioConstants.RUBIO_AVATAR_OPTIONS_DIR + "/" + subItem.getImage_small(), img);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The parent option's name is the layer key. The sub-item is drawn
                            // with its large image, while the strip shows its small one.
                            printOption(item.getName(), subItem.getImage_big());
                            addSubItemToMyAvatarProfile(item.getName(), subItem);
                        }
                    });

                    int subOptionWidth = getResources().getDimensionPixelSize(R.dimen.avatar_suboption_width);
                    subOptionsLayout.addView(img, subOptionWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
                }
            }
        }

        /**
         * Keeps one entry per key from this path: any earlier choice under the same key is removed
         * before the tagged sub-item is added. The order is stored with it.
         */
        private void addSubItemToMyAvatarProfile(AvatarItem.AvatarItemNames key,AvatarSubItem subItem) {
            removeMyAvatarSubItem(key);
            subItem.setKey(key);
            subItem.setOrder(getOrderByKey(key));
            myAvatarListItem.add(subItem);
        }

        /**
         * Maps a layer key to a stacking number, for example face gives 3 and hair gives 4. The
         * back key and any key not listed fall through with the initial 0.
         */
        private int getOrderByKey(AvatarItem.AvatarItemNames key){
            int order = 0;
            switch(key){
                case body:
                    order = 1;
                    break;
                case dress:
                    order = 2;
                    break;
                case face:
                    order = 3;
                    break;
                case hair:
                    order = 4;
                    break;
            }
            return order;
        }

        /**
         * Removes only the first entry whose key matches; when no entry matches, idx stays -1 and
         * the list is unchanged.
         */
        private void removeMyAvatarSubItem(AvatarItem.AvatarItemNames key){
            int idx = -1;
            for(int i = 0; i< myAvatarListItem.size(); i++){
                AvatarSubItem item = myAvatarListItem.get(i);
                if(key.equals(item.getKey())){
                    idx = i;
                    break;
                }
            }
            if(idx > -1){
                myAvatarListItem.remove(idx);
            }
        }

        /**
         * A null image draws nothing. Keys outside the five layer cases also leave every layer as
         * it was.
         */
        private void printOption(AvatarItem.AvatarItemNames key,String image) {
            if (image != null) {

                String imagePath = "file://" + RubioConstants.RUBIO_AVATAR_OPTIONS_DIR + "/" + image;
                switch(key) {
                    case hair:
                        ImageLoader.getInstance().displayImage(imagePath, hair);
                        break;
                    case body:
                        ImageLoader.getInstance().displayImage(imagePath, body);
                        break;
                    case back:
                        ImageLoader.getInstance().displayImage(imagePath, background);
                        break;
                    case dress:
                        ImageLoader.getInstance().displayImage(imagePath, dress);
                        break;
                    case face:
                        ImageLoader.getInstance().displayImage(imagePath, face);
                        break;
                }
            }
        }

        /**
         * Runs on a worker thread and returns true only after the row is written. Each validation
         * failure posts its own error message to the UI thread and returns false. The checks run
         * in a fixed order: empty name or age first, then too few sub-items, then empty JSON.
         */
        private boolean createProfile(Dialog dialog) {
            boolean result = false;

            if (nameText.getText().toString().isEmpty() || ageText.getText().toString().isEmpty()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RubioUtils.showErrorMessage(getActivity(), getString(R.string.all_fields_are_required));
                    }
                });
            } else {
                if (myAvatarListItem.size() < NUM_AVATAR_ITEMS) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            RubioUtils.showErrorMessage(getActivity(), getString(R.string.avatar_must_be_completed));
                        }
                    });
                } else {
                    String myAvatarListItemJson = RubioUtils.convertToJson(myAvatarListItem);
                    if (myAvatarListItemJson!=null && !myAvatarListItemJson.isEmpty()){
                        Profile profile = new Profile();
                        if(idProfile == null) {
                            Random rand = new Random();
                            // New profiles get a non-positive id. For example, nextLong giving 123
                            // becomes abs 123 and then -123. This sets them apart from the
                            // positive ids that syncProfile and the current-profile check treat
                            // specially.
                            profile.setId(Math.abs(rand.nextLong())* -1);
                        } else {
                            profile.setId(idProfile);
                        }
                        profile.setName(nameText.getText().toString());
                        profile.setAge(Integer.parseInt(ageText.getText().toString()));
                        profile.setJson(myAvatarListItemJson);
                        profile.setSync(false);
                        // The avatar view is measured and drawn on the UI thread, which also lays
                        // it out; this worker waits for the bytes.
                        FutureTask<byte[]> snapshot = new FutureTask<byte[]>(new Callable<byte[]>() {
                            @Override
                            public byte[] call() {
                                return createAvatarImageBytes();
                            }
                        });
                        getActivity().runOnUiThread(snapshot);
                        byte[] avatarByteArray = null;
                        try {
                            // get blocks this worker until the UI thread has run the snapshot. An
                            // interrupt or a failure inside it leaves the bytes null, and then
                            // nothing is saved.
                            avatarByteArray = snapshot.get();
                        } catch (InterruptedException | ExecutionException e) {
                            e.printStackTrace();
                        }
                        if(avatarByteArray != null) {
                            profile.setImageBytes(avatarByteArray);
                            try {
                                Dao<Profile, Long> profileDao = ((BaseActivity)getActivity()).getHelper().getProfileDao();
                                // createOrUpdate inserts a new id or overwrites the existing row
                                // for an edited profile.
                                profileDao.createOrUpdate(profile);
                                // When logged in, the profile becomes the current one only if its
                                // id is already positive. When logged out, it always becomes the
                                // current one.
                                if(RubioUtils.isLoggedIn()){
                                    syncProfile(profile.getId(), dialog);
                                    if(profile.getId() > 0){
                                        RubioUtils.saveCurrentProfile(profile);
                                    }
                                }else{
                                    RubioUtils.saveCurrentProfile(profile);
                                }
                                // Clears ORMLite's object cache for this DAO, so later reads of
                                // the profile come from the database rather than a cached
                                // instance.
                                profileDao.clearObjectCache();
                                result = true;
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        }
                    }else{
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                RubioUtils.showErrorMessage(getActivity(), getString(R.string.the_avatar_is_empty));
                            }
                        });
                    }
                }
            }
            return result;
        }

        /**
         * Must run on the UI thread, since it measures and draws the container view. It returns
         * null after posting an error when no cached bitmap can be built.
         */
        private byte[] createAvatarImageBytes() {
            byte[] byteArray = null;

            avatarContainer.setDrawingCacheEnabled(true);
            // The container is measured at exactly 256 by 256 pixels, which fixes the size of the
            // saved image.
            avatarContainer.measure(View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(256, View.MeasureSpec.EXACTLY));
            avatarContainer.buildDrawingCache();
            Bitmap bitmap = avatarContainer.getDrawingCache();
            if(bitmap == null){
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        RubioUtils.showErrorMessage(getActivity(), getString(R.string.save_error));
                    }
                });
            }else {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // PNG is lossless, so Android ignores the 90 quality value here.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

                byteArray = stream.toByteArray();
                avatarContainer.setDrawingCacheEnabled(false);
            }
            return byteArray;
        }

        /**
         * Starts the profile sync service with the id and a result receiver. Because its Handler
         * is bound to the main looper, the callback runs on the UI thread and can dismiss the
         * dialog and go back.
         */
        private void syncProfile(Long idProfile, final Dialog dialog){
            Log.i("Rubio","SYNC PROFILE : "+ idProfile);
            Intent service = new Intent(Intent.ACTION_SYNC, null, getActivity(), ProfileIntentService.class);
            ServiceResultReceiver receiver = new ServiceResultReceiver(new Handler(Looper.getMainLooper()));
            receiver.setReceiver(new ServiceResultReceiver.Receiver() {
                @Override
                public void onReceiveResult(int resultCode, Bundle resultData) {
                    // The service may report more than once; the first report goes back, so the
                    // profiles list reads the row under its server id.
                    if(dialog.isShowing()){
                        dialog.dismiss();
                        getActivity().onBackPressed();
                    }
                }
            });
            service.putExtra("profileOption", ProfileIntentService.SYNC_PROFILE);
            service.putExtra("profileId", idProfile);
            service.putExtra("receiver", receiver);
            getActivity().startService(service);
            // Notebook results are downloaded only for positive ids, so a newly created local
            // profile with a negative id skips this second service.
            if(idProfile > 0){
                Intent serviceSubjects = new Intent(Intent.ACTION_SYNC, null, getActivity(), NotebookIntentService.class);
                serviceSubjects.putExtra("notebookOption", NotebookIntentService.DOWNLOAD_NOTEBOOK_RESULTS);
                serviceSubjects.putExtra("profileId", idProfile);
                getActivity().startService(serviceSubjects);
            }
        }

    }
}
