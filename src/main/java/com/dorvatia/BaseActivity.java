/*
 * Base for the app's screens. onCreate builds a custom action bar whose buttons go to home,
 * profiles, shop or settings. Then, on first creation only, it adds the fragment a subclass
 * returns from getInsideFragment into R.id.container. The lifecycle callbacks share the static
 * RubioApplication.isAppVisible flag: onStart sets it, onPause clears it, and onStop stops the
 * music only if it is still false. Android starts the next activity before stopping the previous
 * one, so moving between screens that extend this class leaves the flag true and the music
 * playing. An ORMLite helper is taken lazily by getHelper and released in onDestroy.
 */
package com.dorvatia;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.dialogs.SettingsDialogFragment;
import com.dorvatia.service.gcm.RubioNotificationBroadcastReceiver;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.users.ProfilesActivity;
import com.dorvatia.utils.RubioUtils;

public abstract class BaseActivity extends Activity {

    /**
     * Null until getHelper is first called, and null again after onDestroy releases it; the null
     * check in onDestroy keeps each acquire paired with one release.
     */
    private DataBaseHelper mDBHelper;
    /**
     * Filled by configureActionBar. They stay null when the activity has no action bar, which is
     * why the setters below check for null. ModalActivity assigns only back among these.
     */
    ImageView back;
    ImageView profile;
    ImageView settings;
    ImageView world;
    ImageView cart;
    ImageView coins;
    TextView extraOption;

    /**
     * Registered in onResume and unregistered in onPause, so it receives the notificationService
     * broadcast only while this activity is in the foreground.
     */
    private RubioNotificationBroadcastReceiver notificationReceiver = new RubioNotificationBroadcastReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the fragment is added. ModalActivity overrides it to inflate a different
        // bar.
        configureActionBar();

        // On recreation the fragment manager restores the saved fragment itself; adding another
        // here would stack a second copy in the container.
        if (savedInstanceState == null) {
            Fragment fragment = getInsideFragment();
            // A subclass returning null leaves the container without an inner fragment.
            if (fragment != null){
                getFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_left_fragment, R.anim.slide_left_out_fragment)
                        .add(R.id.container, fragment, "fragment")
                        .commit();
            }
        }
    }

    protected void configureActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            // Inflated without a parent; the layout params passed to setCustomView below make the
            // bar span the full width.
            View customActionBar = getLayoutInflater().inflate(R.layout.action_bar_layout, null);
            back = (ImageView) customActionBar.findViewById(R.id.actionbar_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            customActionBar.findViewById(R.id.rubio_text).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On the home screen this does nothing. Elsewhere CLEAR_TOP removes the
                    // activities above an existing home instance and this one is finished, so back
                    // from home does not return here.
                    if (!(BaseActivity.this instanceof HomeActivity)){
                        Intent i = new Intent(BaseActivity.this, HomeActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();
                        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
                    }                }
            });

            settings = (ImageView) customActionBar.findViewById(R.id.actionbar_settings);
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SettingsDialogFragment dialog = SettingsDialogFragment.newInstance();
                    dialog.show(getFragmentManager(), "diag");
                }
            });

            world = (ImageView) customActionBar.findViewById(R.id.actionbar_world);
            world.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            profile = (ImageView) customActionBar.findViewById(R.id.actionbar_profile);
            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // BaseProfileActivity replaces this listener after onCreate, so its screens
                    // open ProfileActivity instead.
                    if (!(BaseActivity.this instanceof ProfilesActivity)) {
                        Intent intent = new Intent(BaseActivity.this, ProfilesActivity.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                    }
                }
            });


            cart = (ImageView) customActionBar.findViewById(R.id.actionbar_cart);
            cart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!(BaseActivity.this instanceof ShopActivity)){
                        Intent i = new Intent(BaseActivity.this, ShopActivity.class);
                        startActivity(i);
                        overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                    }
                }
            });

            coins = (ImageView) customActionBar.findViewById(R.id.actionbar_coins);
            coins.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            extraOption = (TextView) customActionBar.findViewById(R.id.actionbar_extra_option);


            // Hide the buttons that are not used.
            world.setVisibility(View.INVISIBLE);
            // The coins icon is hidden with GONE through setCoinsVisible, so it takes no space,
            // while world is INVISIBLE and keeps its slot.
            setCoinsVisible(false);

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);
            actionBar.setCustomView(customActionBar, lp);
        }
    }

    protected abstract RubioFragment getInsideFragment();

    public void setProfileVisible(boolean visible){
        if (profile != null){
            profile.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Back uses INVISIBLE rather than GONE, so hiding it keeps its space and the other icons do
     * not shift.
     */
    public void setBackVisible(boolean visible){
        if (back != null){
            back.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void setCoinsVisible(boolean visible){
        if (coins != null){
            coins.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only ever shows the option; nothing in this class hides it again. Without an action bar the
     * call does nothing.
     */
    public void setExtraOption(String text, View.OnClickListener l){
        if (extraOption != null){
            extraOption.setText(text);
            extraOption.setOnClickListener(l);
            extraOption.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes to the same extraOption view as setExtraOption but without a null check, so it needs
     * configureActionBar to have found an action bar.
     */
    public void setSecondExtraOption(String text, View.OnClickListener l){
        extraOption.setText(text);
        extraOption.setOnClickListener(l);
        extraOption.setVisibility(View.VISIBLE);
    }

    /**
     * Returns the ORMLite helper, taken once per activity, so that the single release in
     * onDestroy matches it. onDestroy releases it only if this method was called at least once.
     */
    public DataBaseHelper getHelper() {
        if (mDBHelper == null) {
            mDBHelper = OpenHelperManager.getHelper(this, DataBaseHelper.class);
        }
        return mDBHelper;
    }

    @Override
    protected void onStart() {
        super.onStart();
        RubioApplication.isAppVisible = true;
    }

    @Override
    protected void onResume() {
        // The app language is reapplied on every resume, before super.onResume runs.
        RubioUtils.changeAppLanguage(getBaseContext());
        registerReceiver(notificationReceiver, new IntentFilter("notificationService"));
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Cleared here and set again by the next activity's onStart; onStop reads the result.
        RubioApplication.isAppVisible = false;
        unregisterReceiver(notificationReceiver);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // True here means another activity of the app started after this one paused, so the music
        // keeps playing; false means the app left the foreground.
        if (!RubioApplication.isAppVisible){
            RubioUtils.stopMusic();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-right transition mirrors the slide-left used when screens are opened.
        overridePendingTransition(R.anim.slide_right, R.anim.slide_right_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Release only what getHelper took, keeping OpenHelperManager's acquire and release counts
        // matched.
        if (mDBHelper != null) {
            OpenHelperManager.releaseHelper();
            mDBHelper = null;
        }
    }
}
