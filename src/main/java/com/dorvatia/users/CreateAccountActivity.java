/*
 * Runs the account-creation screen. getInsideFragment returns a new CreateAccountFragment, whose
 * arrows and titles reveal the normal or school form. The normal form is validated and sent as a
 * UserRequest through RestService.addUser. On a response whose meta error is 0, the returned User
 * is written with the activity's ORMLite DAO, ProfileIntentService is started to sync profiles,
 * and LoginActivity.doLogin signs in toward ShopActivity. The dialog field is shared across these
 * steps: it is created just before the request and dismissed by hideProgressDialog when the server
 * reports an error or the sync service answers.
 */
package com.dorvatia.users;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j256.ormlite.dao.Dao;
import com.dorvatia.BaseActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.NotebookLegalNotesDialogFragment;
import com.dorvatia.entity.User;
import com.dorvatia.entity.dto.UserRequest;
import com.dorvatia.entity.dto.UserResponse;
import com.dorvatia.service.ProfileIntentService;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.service.ServiceResultReceiver;
import com.dorvatia.shop.ShopActivity;
import com.dorvatia.utils.RubioLoadingDialog;
import com.dorvatia.utils.RubioUtils;

import java.sql.SQLException;

import retrofit.client.Response;

public class CreateAccountActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_create_accounts);
		
	}

	/**
	 * Each call builds a new fragment instance through CreateAccountFragment.create.
	 */
	@Override
	protected RubioFragment getInsideFragment() {
		return CreateAccountFragment.create();
	}

	public static class CreateAccountFragment extends RubioFragment {

		ImageView arrowNormalAccount;
		ImageView arrowSchoolAccount;
		
		TextView normalAccountTitle;
		TextView schoolAccountTitle;
		
		EditText normalAccountName;
		EditText normalAccountMail;
		EditText normalAccountPassword;
		TextView normalAccountButton;
		TextView createAccountLegal;
		
		
		LinearLayout normalAccountContainer;
		LinearLayout schoolAccountContainer;
		
		/**
		 * Set by createNormalAccount just before the request and cleared by hideProgressDialog;
		 * null means there is nothing to dismiss.
		 */
		RubioLoadingDialog		dialog;
		
		public static CreateAccountFragment create() {
			return new CreateAccountFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_create_accounts, container, false);
			recoverViews(rootView);
			return rootView;
		}

		/**
		 * The click listeners below read normalAccountContainer and schoolAccountContainer, which
		 * are assigned further down. This works because clicks can only arrive after this method
		 * has returned and every field is set.
		 */
		private void recoverViews(View v){
			arrowNormalAccount = (ImageView)v.findViewById(R.id.create_account_arrow);
			arrowNormalAccount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The arrow hides itself and shows the form. The title listener does the same,
					// so either one opens the form, and nothing in this class hides it again.
					arrowNormalAccount.setVisibility(View.INVISIBLE);
					normalAccountContainer.setVisibility(View.VISIBLE);
				}
			});

			arrowSchoolAccount = (ImageView)v.findViewById(R.id.create_account_arrow_school);
			arrowSchoolAccount.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					arrowSchoolAccount.setVisibility(View.INVISIBLE);
					schoolAccountContainer.setVisibility(View.VISIBLE);
				}
			});

			normalAccountTitle = (TextView)v.findViewById(R.id.create_normal_account_title);
			normalAccountTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					arrowNormalAccount.setVisibility(View.INVISIBLE);
					normalAccountContainer.setVisibility(View.VISIBLE);
				}
			});

			schoolAccountTitle = (TextView)v.findViewById(R.id.create_school_account_title);
			schoolAccountTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					arrowSchoolAccount.setVisibility(View.INVISIBLE);
					schoolAccountContainer.setVisibility(View.VISIBLE);
				}
			});

			normalAccountContainer = (LinearLayout)v.findViewById(R.id.create_normal_account_container);
			schoolAccountContainer = (LinearLayout) v.findViewById(R.id.create_school_account_container);
			normalAccountName = (EditText) v.findViewById(R.id.create_normal_account_name);
			normalAccountMail = (EditText) v.findViewById(R.id.create_normal_account_mail);
			normalAccountPassword = (EditText) v.findViewById(R.id.create_normal_account_pass);
			normalAccountButton = (TextView)v.findViewById(R.id.create_normal_account_button);
			normalAccountButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createNormalAccount();
				}
			});
			
			createAccountLegal = (TextView)v.findViewById(R.id.create_account_legal);
			createAccountLegal.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					NotebookLegalNotesDialogFragment dialogFragment = new NotebookLegalNotesDialogFragment();
					dialogFragment.show(getFragmentManager(), "diag");
				}
			});
			
			// ORs the underline flag into the existing flags so the other paint settings are kept.
			createAccountLegal.setPaintFlags(createAccountLegal.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
			
		}

		/**
		 * Checks run in this order: any empty field, then the mail format, then connectivity. Each
		 * failure shows a message and returns before the dialog is created, so no dismissal is
		 * needed on these paths.
		 */
		private void createNormalAccount() {
			if (normalAccountName.getText().toString().isEmpty() || normalAccountMail.getText().toString().isEmpty() || normalAccountPassword.getText().toString().isEmpty()) {
				RubioUtils.showErrorMessage(getActivity(), 
						getResources().getString(R.string.all_fields_are_required));
				return;
			}
			if(!RubioUtils.isValidEmail(normalAccountMail.getText())){
				RubioUtils.showErrorMessage(RubioApplication.getContext(), 
						getString(R.string.email_not_valid));
				return;
			}
			if(!RubioUtils.isInternetEnabled()) {
				RubioUtils.showErrorMessage(getActivity(), getString(R.string.internet_connection_is_not_enabled));
				return;
			}
			
			dialog = RubioUtils.createDialog(getActivity());
			final UserRequest user = new UserRequest();
			user.setMail(normalAccountMail.getText().toString());
			// The mail is sent as both mail and username, and the surname is always an empty
			// string.
			user.setUsername(normalAccountMail.getText().toString());
			user.setName(normalAccountName.getText().toString());
			user.setSurname("");
			user.setPassword(normalAccountPassword.getText().toString());
			
			RetrofitCallback<UserResponse> callback = new RetrofitCallback<UserResponse>(){
				@Override
				public void success(UserResponse response, Response clientResponse) {
					// An error code of 0 in meta is taken as success; any other code shows the
					// server's message and dismisses the dialog.
					if(response != null && response.getMeta() != null){
						if(response.getMeta().getError() == 0){
							saveUser(response.getData());
							// Login reuses the mail and password the request was built from, heads
							// to ShopActivity, and passes no finish handler.
							LoginActivity.doLogin(getActivity(), user.getMail(), user.getPassword(), ShopActivity.class, null);
						}else {
							RubioUtils.showErrorMessage(getActivity(), response.getMeta().getMessage());
							hideProgressDialog();
						}
					}
				}
			};
			
			RestService.addUser(user, callback);
			
		}

		/**
		 * createOrUpdate inserts the server's User or updates the row with the same id. Profile
		 * sync starts only if that write returns without an SQLException.
		 */
		private void saveUser(User user) {
			try {
				Dao<User, Long> dao = ((BaseActivity)getActivity()).getHelper().getUserDao();
				dao.createOrUpdate(user);
				syncProfiles();
			} catch (SQLException e) {				
			}
			
		}

		/**
		 * Sends an ACTION_SYNC intent to ProfileIntentService with the SYNC_PROFILES option and a
		 * result receiver.
		 */
		private void syncProfiles() {
			Log.i("Rubio", "SYNC PROFILES");
			Intent intent = new Intent(Intent.ACTION_SYNC, null, getActivity(), ProfileIntentService.class);
			
			// The receiver is built with a Handler on the calling thread, so onReceiveResult runs
			// there. Any result code, success or not, dismisses the dialog.
			ServiceResultReceiver mReceiver = new ServiceResultReceiver(new Handler());
			mReceiver.setReceiver(new ServiceResultReceiver.Receiver() {
				@Override
				public void onReceiveResult(int resultCode, Bundle resultData) {
					hideProgressDialog();
				}
			});
			intent.putExtra("profileOption", ProfileIntentService.SYNC_PROFILES);
			intent.putExtra("receiver", mReceiver);
			getActivity().startService(intent);
		}
		
		/**
		 * Nulling the field after dismissing makes a second call a no-op, whether it comes from
		 * the error path or the sync result.
		 */
		private void hideProgressDialog(){
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
		}
	}

}
