/*
 * Base fragment that loads the stored result row for the current profile and one content item.
 * onCreate captures the current profile and setContentId supplies the item. Each onStart then
 * looks the row up by a composite key, so subclasses can read profileResult afterwards.
 */
package com.dorvatia.content;

import android.os.Bundle;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.dorvatia.BaseActivity;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;

public class ProfileResultFragment extends RubioFragment {

    Long contentId;

    ProfileResult profileResult;

    Profile myProfile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myProfile = RubioUtils.getCurrentProfile();
    }

    @Override
    public void onStart() {
        super.onStart();
        try {
            Dao<ProfileResult, String> profileResultDao =
                    ((BaseActivity) getActivity()).getHelper().getProfileResultDao();

            QueryBuilder<ProfileResult, String> qb = profileResultDao.queryBuilder();
            Where<ProfileResult, String> where = qb.where();
            where.eq("_id",myProfile.getId()+"-"+contentId);

            // queryForFirst yields null when no row matches the key.
            profileResult = qb.queryForFirst();
        } catch (SQLException e) {
        }
    }

    protected void setContentId(Long contentId) {
        this.contentId = contentId;
    }

}
