/*
 * Base for modal screens. It replaces BaseActivity's action bar with a modal layout that holds an
 * initially hidden unlogin button, a back button, and two text and two icon option slots, which
 * subclasses fill through the add methods. Only back is shared with the base class. BaseActivity's
 * profile, coins and extraOption fields therefore stay null here, so setProfileVisible,
 * setCoinsVisible and setExtraOption do nothing, and addExtraOption is the working counterpart.
 * Fragment and lifecycle handling are still those of BaseActivity.
 */
package com.dorvatia;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorvatia.users.LoginActivity;

public abstract class ModalActivity extends BaseActivity {

    private ImageView unlogin;
    /**
     * Hides BaseActivity's field of the same name, which stays null in this class; the add methods
     * below use this one.
     */
    private TextView extraOption;
    private TextView extraOption2;
    private ImageView iconExtraOption;
    private ImageView iconExtraOption2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate calls configureActionBar by dynamic dispatch, so the override below is
        // what builds the bar.
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void configureActionBar() {
        ActionBar actionBar = getActionBar();
        if(actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            View customActionBar = getLayoutInflater().inflate(R.layout.action_bar_modal_layout, null);
            unlogin = (ImageView) customActionBar.findViewById(R.id.actionbar_unlogin);
            // Hidden until showUnloginButton is called.
            unlogin.setVisibility(View.GONE);
            unlogin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LoginActivity.unlogin(ModalActivity.this);
                }
            });
            // Assigned to the inherited field, so setBackVisible and back navigation work as in
            // BaseActivity.
            back = (ImageView) customActionBar.findViewById(R.id.actionbar_back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            extraOption = (TextView) customActionBar.findViewById(R.id.actionbar_extra_option);
            extraOption2 = (TextView) customActionBar.findViewById(R.id.action_bar_second_extra_option);
            iconExtraOption = (ImageView) customActionBar.findViewById(R.id.action_bar_extra_icon);
            iconExtraOption2 = (ImageView) customActionBar.findViewById(R.id.action_bar_second_extra_icon);

            // setCustomView without params gives the view default layout params, and the next
            // lines widen them to MATCH_PARENT so the bar fills the width.
            actionBar.setCustomView(customActionBar);

            View v = getActionBar().getCustomView();
            ViewGroup.LayoutParams lp = v.getLayoutParams();
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            v.setLayoutParams(lp);
        }
    }

    public void showUnloginButton(){
        if (unlogin != null){
            unlogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like the other add methods, it only shows and rebinds the slot; calling it twice replaces
     * the text and the listener.
     */
    public void addExtraOption(String text, View.OnClickListener clickListener){
        if (extraOption != null){
            extraOption.setVisibility(View.VISIBLE);
            extraOption.setText(text);
            extraOption.setOnClickListener(clickListener);
        }
    }

    public void addSecondExtraOption(String text, View.OnClickListener clickListener){
        if (extraOption2 != null){
            extraOption2.setVisibility(View.VISIBLE);
            extraOption2.setText(text);
            extraOption2.setOnClickListener(clickListener);
        }
    }

    /**
     * iconRes is a drawable resource id passed to setImageResource.
     */
    public void addExtraIconOption(int iconRes, View.OnClickListener clickListener){
        if (iconExtraOption != null){
            iconExtraOption.setVisibility(View.VISIBLE);
            iconExtraOption.setImageResource(iconRes);
            iconExtraOption.setOnClickListener(clickListener);
        }
    }

    public void addSecondExtraIconOption(int iconRes, View.OnClickListener clickListener){
        if (iconExtraOption2 != null){
            iconExtraOption2.setVisibility(View.VISIBLE);
            iconExtraOption2.setImageResource(iconRes);
            iconExtraOption2.setOnClickListener(clickListener);
        }
    }

}
