/*
 * Base for profile screens. It replaces the action bar's profile button so that it opens
 * ProfileActivity. On every resume it shows the current profile's image in that button and stops
 * the music.
 */
package com.dorvatia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.dorvatia.entity.Profile;
import com.dorvatia.users.ProfileActivity;
import com.dorvatia.utils.RubioUtils;

public abstract class BaseProfileActivity extends BaseActivity {

    Bitmap profileBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must follow super.onCreate, where configureActionBar assigns profile; there is no null
        // check, so an action bar is required.
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!(BaseProfileActivity.this instanceof ProfileActivity)) {
                    Intent intent = new Intent(BaseProfileActivity.this, ProfileActivity.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
                }
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        Profile currentProfile = RubioUtils.getCurrentProfile();
        // With no current profile, the button keeps its previous image.
        if (currentProfile != null) {
            profileBitmap = RubioUtils.convertBytesToBitmap(currentProfile.getImageBytes(), 4);
            profile.setImageBitmap(profileBitmap);
        }
        // Runs on every resume of these screens, after BaseActivity.onResume, so profile screens
        // are silent whatever the visibility flag says.
        RubioUtils.stopMusic();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
