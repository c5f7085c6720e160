/*
 * Home screen and its fragment. On creation it hides the back button, creates the app directory
 * and starts RegistrationIntentService. It also shows a dialog if the launching intent carries a
 * notificationMessage extra, and onNewIntent repeats that check for intents delivered to an
 * existing instance. Each onStart plays music, clears the current profile and starts a HomeSync; a
 * result code of 200 from the notebook recovery request starts another sync. PlaceholderFragment
 * picks a seasonal day or night background from the current date and hour, swaps the shop and
 * notebook images by language, and opens profiles from the desk and the shop from the bookcase.
 */
package com.dorvatia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.InfoDialogFragment;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.service.HomeSync;
import com.dorvatia.service.gcm.RegistrationIntentService;
import com.dorvatia.shop.GooglePlayNotebookRetrieveActivity;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.users.ProfilesActivity;
import com.dorvatia.utils.RubioUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class HomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        RubioUtils.evictMediaScan();
        // Home is where the logo click in BaseActivity leads, so the back button is hidden here.
        setBackVisible(false);

        // Creating the directory where all the project will be saved.
        RubioUtils.createRubioDirectory();

        // Explicit intent to RegistrationIntentService with ACTION_SYNC and no data URI.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, this, RegistrationIntentService.class);
        startService(intent);

        checkNotificationMessage(getIntent());
    }

    // Method used to show the dialog when the app is opened from a notification coming from the server.
    private void checkNotificationMessage(Intent intent){
        // Get extras
        Bundle extras = getIntent().getExtras();
        // Reads getIntent(), not the parameter; onNewIntent calls setIntent first, so both refer
        // to the same intent. Nothing is shown unless the notificationMessage string extra is
        // present.
        if (extras != null) {
            String notificationMsg = extras.getString("notificationMessage");
            if (notificationMsg != null) {
                InfoDialogFragment dialog = InfoDialogFragment.newInstance();
                dialog.setInfo(getString(R.string.warn), notificationMsg);
                dialog.show(getFragmentManager(), "diag");
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent() would still return the launch intent, so
        // checkNotificationMessage would show its old message again and miss the new one.
        setIntent(intent);
        checkNotificationMessage(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with BaseActivity.onStop, which stops the music only when the app leaves the
        // foreground.
        RubioUtils.playMusic();
        // We don't want a current profile in the home need to clear it.
        RubioUtils.clearCurrentProfile();
        // Syncronizing the app.
        syncronizeApp();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode){
            case GooglePlayNotebookRetrieveActivity.RECOVER_NOTEBOOKS_REQUEST_CODE:
                // Only a result code of 200 triggers a new sync; any other code for this request
                // is ignored.
                if (resultCode == 200){
                    syncronizeApp();
                }
                break;
        }


    }

    // Synchronizing the app.
    private void syncronizeApp(){
        // A new HomeSync is built on each call, with an empty finish handler.
        HomeSync homeSync = new HomeSync(this);
        homeSync.setFinishHandler(new FinishProcessHandler() {
            @Override
            public void onFinishProcess() {
            }
        });
        homeSync.execute();
    }

    @Override
    protected RubioFragment getInsideFragment() {
        // BaseActivity calls this only when there is no saved state, so a new fragment is created
        // just once per fresh activity.
        return PlaceholderFragment.create();
    }

    public static class PlaceholderFragment extends RubioFragment{

        ImageView homeBg;
        ImageView myNotebooksImage;
        View deskView;
        ImageView bookcaseView;

        public static PlaceholderFragment create(){
            return new PlaceholderFragment();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container.
            View rootView = inflater.inflate(R.layout.fragment_home, container, false);
            recoverViews(rootView);
            return rootView;
        }

        private void recoverViews(View v){
            homeBg = (ImageView) v.findViewById(R.id.home_bg);
            myNotebooksImage = (ImageView) v.findViewById(R.id.home_my_notebooks_img);
            // Desk
            deskView = v.findViewById(R.id.home_desk);

            bookcaseView = (ImageView) v.findViewById(R.id.home_bookcase);

            // Setting the onCLickListeners.
            deskView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ProfilesActivity.class);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                }
            });

            bookcaseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), ShopActivity.class);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                }
            });
        }

        @Override
        public void onStart() {
            super.onStart();
            // Runs on each start, so the background and images follow any change of hour, season
            // or language since the last visit.
            RubioApplication.setAnalyticsScreenVisit(getString(R.string.analytics_home));
            setBgImage();
            String lang = RubioUtils.getSelectedLanguage();
            // Language codes are matched case-insensitively; any code other than es or ca gets the
            // English images.
            if (lang.equalsIgnoreCase("es")){
                bookcaseView.setImageResource(R.mipmap.home_shop_es);
                myNotebooksImage.setImageResource(R.mipmap.mynotebooks_es);
            } else if (lang.equalsIgnoreCase("ca")){
                bookcaseView.setImageResource(R.mipmap.home_shop_cat);
                myNotebooksImage.setImageResource(R.mipmap.mynotebooks_ca);
            } else {
                bookcaseView.setImageResource(R.mipmap.home_shop_en);
                myNotebooksImage.setImageResource(R.mipmap.mynotebooks_en);
            }
        }

        private void setBgImage(){
            Date today = new Date();

            Calendar calTodayDate = GregorianCalendar.getInstance();
            calTodayDate.setTime(today);
            // HOUR_OF_DAY runs from 0 to 23, and the day images below cover 7 through 19. So 19:59
            // is day, while 20:00 and 6:59 are night.
            int currentHour = calTodayDate.get(Calendar.HOUR_OF_DAY);
            int currentYear = calTodayDate.get(Calendar.YEAR);

            // Each boundary is midnight at the start of its date in the current year, and
            // compareTo compares instants. So 21 March at 10:00 is already past the winter bound
            // and gets spring, 1 July falls into the summer branch, and anything after 22 December
            // 00:00 reaches the final branch.
            Calendar endCalendarSummer = new GregorianCalendar(currentYear, Calendar.DECEMBER, 22);
            Calendar endCalendarWinter = new GregorianCalendar(currentYear, Calendar.MARCH, 21);
            Calendar endCalendarSpring = new GregorianCalendar(calTodayDate.get(Calendar.YEAR), Calendar.JUNE, 21);

            int imageRes;
            // Winter
            if (calTodayDate.compareTo(endCalendarWinter) <= 0){
                if (currentHour < 20 && currentHour >= 7){
                    imageRes = R.mipmap.home_winter;
                } else {
                    imageRes = R.mipmap.home_night_winter;
                }
            // Spring
            } else if (calTodayDate.compareTo(endCalendarSpring) <= 0){
                if (currentHour < 20 && currentHour >= 7){
                    imageRes = R.mipmap.home_spring;
                } else {
                    imageRes = R.mipmap.home_night_spring;
                }
            // Summer
            } else if (calTodayDate.compareTo(endCalendarSummer) <= 0){
                if (currentHour < 20 && currentHour >= 7){
                    imageRes = R.mipmap.home_summer;
                } else {
                    imageRes = R.mipmap.home_night;
                }
            } else {
                // Late December reuses the winter images, so the cycle continues into the next
                // January.
                if (currentHour < 20 && currentHour >= 7){
                    imageRes = R.mipmap.home_winter;
                } else {
                    imageRes = R.mipmap.home_night_winter;
                }
            }

            homeBg.setImageResource(imageRes);
        }

    }


}
