/*
 * Changes settings from Home's action bar and checks that they stick. The sound and music switches
 * stay off when the dialog is reopened. Choosing a language changes the saved choice, the app's
 * locale and Home's localized images. The contact link in the advice text starts a mail chooser.
 * chooseLanguage selects by the spinner's text, closes the dialog and runs Home from pause back to
 * resume so it reloads in the new language.
 */
package com.dorvatia.dialogs;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvatia.AppTestSupport;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.shop.ShopActivityTest;
import com.dorvatia.utils.RubioUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsDialogFragmentTest {

    /**
     * Kept so chooseLanguage can replay Home's lifecycle after a language change.
     */
    private ActivityController<HomeActivity> controller;
    private HomeActivity home;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.backend();
        controller = Robolectric.buildActivity(HomeActivity.class).setup();
        home = controller.get();
    }

    private View openSettings() {
        home.getActionBar().getCustomView().findViewById(R.id.actionbar_settings).performClick();
        return ShopActivityTest.dialog(home).getView();
    }

    private View dialog() {
        // Looked up on every call, because the dialog reopens after a language change.
        return ShopActivityTest.dialog(home).getView();
    }

    /** The language spinner set to the language shown as text, and Home shown again. */
    private void chooseLanguage(String text) {
        Spinner spinner = (Spinner) dialog().findViewById(R.id.settings_lang_spinner);
        // If several items match the text, the last one is selected; if none matches, the
        // selection is unchanged and the check below fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(text)) {
                spinner.setSelection(i);
            }
        }
        // Idling lets the work posted by the selection run before the dialog is read again.
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog reopens with the chosen language first.
        assertEquals(text, ((Spinner) dialog().findViewById(R.id.settings_lang_spinner)).getItemAtPosition(0));
        dialog().findViewById(R.id.close).performClick();
        // Stopping and restarting Home makes it load its images again under the new locale before
        // they are checked.
        controller.pause().stop().restart().start().resume();
    }

    private int homeImage(int id) {
        // Returns the resource id that the image view's drawable was created from, for comparison
        // with the language-specific mipmaps.
        return shadowOf(((ImageView) home.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void keepsSoundAndMusicAndChangesTheLanguage() throws Exception {
        // One tap on each switch turns both off; after closing and reopening the dialog they must
        // still be off.
        openSettings().findViewById(R.id.settings_sound_switch).performClick();
        dialog().findViewById(R.id.settings_music_switch).performClick();
        assertFalse(RubioUtils.areSoundsEnabled());
        assertFalse(RubioUtils.isMusicEnabled());
        dialog().findViewById(R.id.close).performClick();
        View again = openSettings();
        assertFalse(((ToggleButton) again.findViewById(R.id.settings_sound_switch)).isChecked());
        assertFalse(((ToggleButton) again.findViewById(R.id.settings_music_switch)).isChecked());

        chooseLanguage("Español");
        assertEquals("es", RubioUtils.getSelectedLanguage());
        // Both the saved choice and the application context's configuration must switch to es.
        assertEquals("es", RubioApplication.getContext().getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.mipmap.home_shop_es, homeImage(R.id.home_bookcase));
        assertEquals(R.mipmap.mynotebooks_es, homeImage(R.id.home_my_notebooks_img));

        openSettings();
        chooseLanguage("Català");
        // Catalan is checked through Home's own resources; its images use different suffixes,
        // home_shop_cat and mynotebooks_ca.
        assertEquals("ca", home.getResources().getConfiguration().locale.getLanguage());
        assertEquals(R.mipmap.home_shop_cat, homeImage(R.id.home_bookcase));
        assertEquals(R.mipmap.mynotebooks_ca, homeImage(R.id.home_my_notebooks_img));

        openSettings();
        chooseLanguage("English");
        assertEquals(R.mipmap.home_shop_en, homeImage(R.id.home_bookcase));
        assertEquals(R.mipmap.mynotebooks_en, homeImage(R.id.home_my_notebooks_img));
    }

    @Test
    public void contactLinkWritesAMail() throws Exception {
        TextView advice = (TextView) openSettings().findViewById(R.id.settings_advice);
        Spanned text = (Spanned) advice.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // The advice text holds exactly one clickable span, and it covers the contact address.
        assertEquals(1, links.length);
        assertEquals(home.getString(R.string.email_contact),
                text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        // Clicking the span starts a chooser whose wrapped intent carries a mailto: URI for that
        // address.
        links[0].onClick(advice);
        Intent chooser = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:" + home.getString(R.string.email_contact), mail.getDataString());
    }
}
