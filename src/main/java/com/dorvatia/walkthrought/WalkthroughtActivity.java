package com.dorvatia.walkthrought;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.util.Log;

import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.utils.RubioUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Walkthrought Main Activity class to control the walkthrought behaviour
 *
 */
public class WalkthroughtActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The layout is inflated even when the walkthrough is skipped, because the redirect check
		// runs last.
		setContentView(R.layout.activity_walkthrought);

		// Change app language
		RubioUtils.changeAppLanguage(getBaseContext());
		try {
			// Logs a Base64 SHA digest of each signing certificate of com.dorvatia under the tag
			// KeyHash:.
			PackageInfo info = getPackageManager().getPackageInfo(
					"com.dorvatia", PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:",
						Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (PackageManager.NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		}
		getActionBar().hide();

		// Redirects to the Home Activity if the walkthrought is already
		// visited
		if (RubioUtils.hasBeenWalktroughtVisited()) {
			// Finishing keeps back navigation from returning here; the transition override follows
			// startActivity and finish so the slide applies to this switch.
			Intent intent = new Intent(this, HomeActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
		}
	}

}
