/*
 * Runs the login screen and provides static login and logout helpers that other screens call.
 * LoginFragment validates mail and password, disables its buttons and calls doLogin. doLogin needs
 * the token stored in the "sharedPrefRubio" preferences, creates a loading dialog and calls
 * RestService.login. On meta error 0 it stores the id, credentials and access key through
 * RubioUtils.login and runs HomeSync. When the sync finishes, it opens the destination
 * (HomeActivity by default) and finishes the calling activity. Failure paths instead call the
 * FinishProcessHandler, so the caller can re-enable its controls. unlogin asks for confirmation,
 * and UnloginTask then clears tables, deletes the storage directory and returns to HomeActivity.
 */
package com.dorvatia.users;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dorvatia.BaseActivity;
import com.dorvatia.HomeActivity;
import com.dorvatia.R;
import com.dorvatia.RubioApplication;
import com.dorvatia.base.RubioFragment;
import com.dorvatia.dialogs.QuestionDialogFragment;
import com.dorvatia.dialogs.RecoverPasswordDialogFragment;
import com.dorvatia.entity.dto.LoggedData;
import com.dorvatia.entity.dto.Meta;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.events.AcceptCancelHandler;
import com.dorvatia.events.FinishProcessHandler;
import com.dorvatia.service.HomeSync;
import com.dorvatia.service.RestService;
import com.dorvatia.service.RetrofitCallback;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioLoadingDialog;
import com.dorvatia.utils.RubioUtils;

import java.io.File;

public class LoginActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);
	}

	/**
	 * If a session already exists, onBackPressed leaves this screen instead of showing the form
	 * again.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if(RubioUtils.isLoggedIn()){
			onBackPressed();
		}
	}
	
	@Override
	protected RubioFragment getInsideFragment() {
		return LoginFragment.create();
	}
	
	/**
	 * The context must be an Activity, because the callbacks cast it to run on the UI thread and
	 * to finish it. A null destinationClass falls back to HomeActivity, and handler may be null.
	 */
	public static void doLogin(final Context context, final String userName, final String passw, final Class destinationClass, final FinishProcessHandler handler){
		String token = RubioApplication.getContext().getSharedPreferences("sharedPrefRubio", Context.MODE_PRIVATE).getString("token", null);
		// Without a stored token, no request is sent: a message is shown and the handler is called
		// at once.
		if(token == null || token.isEmpty()){
			RubioUtils.showErrorMessage(RubioApplication.getContext(), "Token is empty, please reopen the App");
			if(handler != null){
				handler.onFinishProcess();
			}
			return;
		}
		final Dialog dialog = RubioUtils.createDialog(context);
		RetrofitCallback<Response> loginCallback = new RetrofitCallback<Response>() {
			@Override
			public void success(Response response, retrofit.client.Response rawResponse) {
				// A null body dismisses the dialog and calls the handler without showing any
				// message.
				if(response == null){
					if(dialog != null && dialog.isShowing()){
						dialog.dismiss();
					}
					if(handler != null){
						handler.onFinishProcess();
					}
					
					return;
				}
				final Meta meta = response.getMeta();
				if(dialog != null && dialog.isShowing()){
					dialog.dismiss();
				}
				if (meta.getError() == 0) {
					try{
						// The user id arrives as text in meta, for example "12" becomes 12L. A
						// non-numeric value throws NumberFormatException and shows
						// access_data_not_correct instead.
						Long userId = Long.valueOf(meta.getUserId());
						String accesKey = meta.getAccessKey();
						LoggedData data = new LoggedData();
						data.setIdUser(userId);
						data.setUserName(userName);
						data.setPass(passw);
						data.setAccessKey(accesKey);
						
						RubioUtils.login(data);
						HomeSync sync = new HomeSync(context);
						// When HomeSync finishes, the caller's handler is posted to the UI thread.
						// The destination activity is then started and the calling activity
						// finished.
						sync.setFinishHandler(new FinishProcessHandler() {
							
							@Override
							public void onFinishProcess() {
								((Activity)context).runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										if(handler != null){
											handler.onFinishProcess();
										}
									}
								});
								
								Intent i = new Intent(context, destinationClass != null ? destinationClass : HomeActivity.class);
								context.startActivity(i);
								((Activity)context).finish();
							}
						});
						sync.execute();
						
					}catch (NumberFormatException e){
						((Activity)context).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								RubioUtils.showErrorMessage(context, context.getString(R.string.access_data_not_correct));
								if(handler != null){
									handler.onFinishProcess();
								}
							}
						});
						
					}
				} else {
					((Activity)context).runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// Any nonzero error code shows the server's own message.
							RubioUtils.showErrorMessage(context, meta.getMessage());
							if(handler != null){
								handler.onFinishProcess();
							}
						}
					});
					
				}
			}
			
		};
		// The stored token is sent together with the credentials.
		RestService.login(token, userName, passw, loginCallback);

	}
	
	/**
	 * Shows a confirmation dialog: cancelling does nothing, and accepting runs doUnlogin.
	 */
	public static void unlogin(final Activity activity){
		QuestionDialogFragment diag = QuestionDialogFragment.newInstance();
		diag.setTexts(activity.getString(R.string.warn), activity.getString(R.string.unlogin_text));
		diag.setAcceptCancelHandler(new AcceptCancelHandler() {
			
			@Override
			public void onCancel() {
			}

			@Override
			public void onAccept() {
				doUnlogin(activity);
			}
		});
		diag.show(activity.getFragmentManager(), "diag");
	}
	
	public static void doUnlogin(final Activity activity){
		new UnloginTask(activity).execute();
	}
	/**
	 * onPreExecute shows the dialog on the UI thread. doInBackground then clears the database
	 * tables, deletes the storage directory, clears the login state and opens HomeActivity.
	 */
	public static class UnloginTask extends AsyncTask<Void, Void, Void>{
		Activity context;
		RubioLoadingDialog dialog;
		public UnloginTask(Activity context){
			this.context = context;
		}
		

		@Override
		protected void onPreExecute() {
			dialog = RubioLoadingDialog.get(context);
			dialog.setMessage(context.getString(R.string.please_wait));
			dialog.show();
		}
		

		@Override
		protected void onPostExecute(Void result) {
			// The isShowing check skips a second dismiss when the dialog was already closed in
			// doInBackground.
			if(dialog != null && dialog.isShowing()){
				dialog.dismiss();
				dialog = null;
			}
		}


		@Override
		protected Void doInBackground(Void... params) {
			RubioApplication.createDatabaseHelper().clearTables();
			
			File f = new File(RubioConstants.RUBIO_STORAGE_DIR);
			RubioUtils.deleteCompleteDirectory(f);
			
			RubioUtils.unLogin();

			dialog.dismiss();
			Intent i = new Intent(context, HomeActivity.class);
			// CLEAR_TOP removes any activities above an existing HomeActivity, so going back
			// cannot return to logged-in screens.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
			context.overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
			context.finish();
			
			
			return null;
		}
		
	}
	
	public static class LoginFragment extends RubioFragment {

		private EditText email;
		private EditText password;
		private TextView forgotPass;
		private TextView accessButton;
		private TextView createAccountButton;
		
		/**
		 * Read from the "lastView" intent extra. It stays null when there are no extras, and
		 * doLogin then falls back to HomeActivity.
		 */
		Class<?> destinationClass;
		
		public static LoginFragment create() {
			return new LoginFragment();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View rootView = inflater.inflate(R.layout.fragment_login, container, false);
			
			recoverViews(rootView);

			if(getActivity().getIntent().getExtras() != null){
				destinationClass = (Class)getActivity().getIntent().getExtras().get("lastView");
			}
			return rootView;
		}
		
		private void recoverViews(View v){
			email = (EditText)v.findViewById(R.id.login_mail);
			email.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					// The hint icon is shown only while the field is empty and removed as soon as
					// text is typed; the password field below follows the same rule.
					if(s.toString().length() > 0){
						email.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}else {
						email.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.mail, 0, 0, 0);
					}
					
				}
			});
			
			password = (EditText)v.findViewById(R.id.login_pass);
			password.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void afterTextChanged(Editable s) {
					if(s.toString().length() > 0){
						password.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}else {
						password.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.lock, 0, 0, 0);
					}
					
				}
			});
			
			forgotPass = (TextView)v.findViewById(R.id.login_forgotten_pass);
			forgotPass.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					RecoverPasswordDialogFragment recoverPass = RecoverPasswordDialogFragment.newInstance();
					recoverPass.show(getFragmentManager(), "Diag");
				}
			});

			accessButton = (TextView)v.findViewById(R.id.login_access_button);
			accessButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doLogin();
				}
			});

			createAccountButton = (TextView)v.findViewById(R.id.login_create_account_button);
			createAccountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), CreateAccountActivity.class);
					getActivity().startActivity(i);
					getActivity().overridePendingTransition(R.anim.slide_left, R.anim.slide_left_out);
				}
			});

		}
		
		/**
		 * Checks run in this order: connectivity, then empty fields, then mail format. The buttons
		 * are disabled only once all checks pass, and the finish handler re-enables them on every
		 * path that calls it.
		 */
		private void doLogin(){
			if(!RubioUtils.isInternetEnabled()) {
				RubioUtils.showErrorMessage(getActivity(), getString(R.string.internet_connection_is_not_enabled));
				return;
			}
			if(email.getText().length() == 0 || password.getText().length() == 0){
				RubioUtils.showErrorMessage(RubioApplication.getContext(), 
						getString(R.string.all_fields_are_required));
				return;
			}

			if(!RubioUtils.isValidEmail(email.getText())){
				RubioUtils.showErrorMessage(RubioApplication.getContext(), 
						getString(R.string.email_not_valid));
				return;

			}
			disableButtons();
			
			LoginActivity.doLogin(getActivity(), email.getText().toString(), password.getText().toString(), destinationClass, new FinishProcessHandler() {
				
				@Override
				public void onFinishProcess() {
					enableButtons();
				}
			});

		}

		/**
		 * Disabling all three buttons stops repeated taps from starting a second login or opening
		 * other screens while a login is in flight.
		 */
		private void disableButtons(){
			accessButton.setEnabled(false);
			forgotPass.setEnabled(false);
			createAccountButton.setEnabled(false);
		}
		
		private void enableButtons(){
			accessButton.setEnabled(true);
			forgotPass.setEnabled(true);
			createAccountButton.setEnabled(true);
		}
		
		
	}
}
