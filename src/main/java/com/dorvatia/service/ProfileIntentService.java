/*
 * Uploads locally changed profiles and their unsynced results to the server and reports back
 * through a ResultReceiver. onHandleIntent first checks connectivity and login, then picks one of
 * four options from the intent extras. Profiles with a missing or negative id are created on the
 * server and the others are edited; each successful profile upload then pushes that profile's
 * pending results. Requests complete in asynchronous Retrofit callbacks, so most of the work and
 * the final status happen after onHandleIntent returns. The receiver and the numProfiles counter
 * are fields shared by every callback, and sendStatus always sends code 1 with an empty bundle,
 * for success and failure alike.
 */
package com.dorvatia.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.dorvatia.RubioApplication;
import com.dorvatia.database.DataBaseHelper;
import com.dorvatia.entity.Profile;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.dto.ProfileResponse;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class ProfileIntentService extends IntentService {
	
	/**
	 * Intent extra keys read by onHandleIntent: the option is read as an int, the profile id as a
	 * long and the result id as a String.
	 */
	public static final String PROFILE_OPTION = "profileOption";
	public static final String PROFILE_ID = "profileId";
	public static final String RESULT_ID = "resultId";
	public static final String RECEIVER = "receiver";
	
	/**
	 * Values of the profileOption extra. A missing extra reads as -1, and both -1 and any unlisted
	 * value make the service do nothing and send no status.
	 */
	public static final int SYNC_PROFILE = 1;
	public static final int SYNC_PROFILES = 2;
	public static final int SYNC_PROFILE_RESULTS = 3;
	public static final int SYNC_PROFILE_RESULT = 4;
	
	
	/**
	 * Replaced by each new intent and read by every later callback, including callbacks of earlier
	 * intents still in flight; when it is null, status is silently dropped.
	 */
	ResultReceiver receiver;
	
	/**
	 * Count of result uploads still awaited before status is sent. syncProfiles sets it to the
	 * number of unsynced profiles, syncProfile sets it to 1, and each successful syncResults
	 * callback lowers it. Example: three unsynced profiles give 3, and status goes out on the
	 * third success, when the count reaches 0.
	 */
	int numProfiles = 0;

	public ProfileIntentService() {
		// The name passed to IntentService becomes the name of its worker thread.
		super(ProfileIntentService.class.getName());
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time, and only starts requests;
	 * their callbacks finish the work.
	 */
	protected void onHandleIntent(Intent intent) {
		Log.i("Rubio", "Profile Service started");
		receiver = intent.getParcelableExtra(RECEIVER); 
		
		// When there is no network or no login, no sync is tried, but status is still sent so the
		// caller can stop waiting.
		if(!RubioUtils.isInternetEnabled()){
			Log.i("Rubio", "Internet is not enabled. Not Profile sync process");
			sendStatus();
		}else if(!RubioUtils.isLoggedIn()){
			Log.i("Rubio", "Not loggedIn. Not Profile sync process");
			sendStatus();
		} else {
			int option = intent.getIntExtra(PROFILE_OPTION, -1);
			
			if(option != -1){
				Long idProfile;
				String resultId;
				switch (option) {
				case SYNC_PROFILE:
					idProfile = intent.getLongExtra(PROFILE_ID, -1L);
					syncProfile(idProfile);
					break;
				case SYNC_PROFILES:
					// Profiles are sent first, then the pending results of every stored profile
					// with status reporting off. syncProfiles handles its own SQLException, so
					// this catch serves syncProfileResults.
					try {
						syncProfiles();
						syncProfileResults();
					} catch (SQLException e) {
						sendStatus();
						e.printStackTrace();
					}
					break;
				case SYNC_PROFILE_RESULTS:
					idProfile = intent.getLongExtra(PROFILE_ID, -1L);
					try {
						// Passing true reports status once this profile's results are done, or at
						// once when none are pending.
						syncProfileResults(idProfile, true);
					} catch (SQLException e) {
						sendStatus();
						e.printStackTrace();
					}
					break;
				case SYNC_PROFILE_RESULT:
					idProfile = intent.getLongExtra(PROFILE_ID, -1L);
					resultId = intent.getStringExtra(RESULT_ID);
					syncResult(idProfile, resultId);
					break;
				}
			}
		}
	}
	
	/**
	 * Each profile writes its own tmp<id>.png, so an upload still running keeps its image. Returns
	 * null for null bytes, and also on IOException, after sending status.
	 */
	private File createTmpFileByBytes(Long profileId, byte[] imageBytes){
		File tmpFile = null;
		
		if(imageBytes == null){
			tmpFile = null;
		}else{
		
			try{
		        // Example: profile id 12 writes RUBIO_STORAGE_DIR + "tmp12.png", and a negative
		        // local id such as -3 gives "tmp-3.png".
		        tmpFile = new File(RubioConstants.RUBIO_STORAGE_DIR + "tmp" + profileId + ".png");
		        BufferedOutputStream bos = new BufferedOutputStream(
		                new FileOutputStream(tmpFile));
		        try {
		        	bos.write(imageBytes);
		        	bos.flush();
		        } finally {
		        	// Closing in finally releases the file handle even when write or flush fails;
		        	// the IOException still reaches the outer catch.
		        	bos.close();
		        }
			}catch(IOException e){
				sendStatus();
				e.printStackTrace();
				tmpFile = null;
			}
		}
		
		return tmpFile;
	}
	
	/**
	 * Removes a profile's tmp image, which only the success callbacks call.
	 */
	private void deleteTmpImageFile(File photo){
		if (photo != null && photo.exists()) {
			photo.delete();
		}
	}
	
	private void syncProfiles() {
		Log.i("Rubio", "Syncrhonizing profiles");
		 
        DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();

        try {
        	
        	Dao<Profile, Long> profileDao = dataBaseHelper.getProfileDao();
        	QueryBuilder<Profile, Long> qb = profileDao.queryBuilder();
        	// Only rows with sync false are picked; a profile is set to synced in the success
        	// callbacks.
        	qb.where().eq("sync", false);
        	
        	List<Profile> notSyncProfiles = qb.query();
        	
        	if(notSyncProfiles == null || notSyncProfiles.size() == 0){
        		Log.i("Rubio", "There are not profiles to sync");
        		dataBaseHelper.close();
        		sendStatus();
        		return;
        	}
        	
        	numProfiles = notSyncProfiles.size();
        	
        	Log.i("Rubio", "There are " + numProfiles + " to sync");
        	
        	for(Profile profile : notSyncProfiles){
        		// A null or negative id marks a profile that exists only locally, so it is created
        		// on the server; a non-negative id is edited.
        		if(profile.getId() == null || profile.getId() < 0){
        			syncNewProfile(profile);
		        }else{
		        	syncExistingProfile(profile);
		        }
        	}
		
		} catch (SQLException e) {
			e.printStackTrace();
			sendStatus();
		} finally {
			// The helper closes before the callbacks run; the edit callback opens its own helper,
			// and syncNewProfile keeps a separate one open.
			dataBaseHelper.close();
		}
	}
	
	private void syncProfile(Long idProfile){
		DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();

        try {
        	// Only one profile's results are awaited, so a single successful results upload ends
        	// the count.
        	numProfiles = 1;
        	Dao<Profile, Long> profileDao = dataBaseHelper.getProfileDao();
        	Profile profile = profileDao.queryForId(idProfile);
        	if(profile == null){
        		sendStatus();
        	}else if(profile.getId() < 0){
        		// Here only a negative id leads to creation, unlike syncProfiles, which also
        		// treats a null id as new.
        		syncNewProfile(profile);
	        }else{
	        	syncExistingProfile(profile);
	        }
        }catch(SQLException e){
        	e.printStackTrace();
        	sendStatus();
        }finally {
			dataBaseHelper.close();
		}
	}

	private void syncExistingProfile(final Profile profile) throws SQLException {
		Log.i("Rubio", "Sync existing profile");
		
		// A profile that is already synced is skipped and no status is sent.
		if(profile != null && !profile.isSync()){
			TypedFile profileImage = null;
			File tmpFile = createTmpFileByBytes(profile.getId(), profile.getImageBytes());
			if(tmpFile != null){
				profileImage = new TypedFile("image/png", tmpFile);
			}
			
			// profileImage stays null when the profile has no image bytes or the temp file could
			// not be written.
			RestService.editProfile(profile.getId(), profile.getName(), profile.getAge(), profile.getJson(), profileImage,
					new Callback<ProfileResponse>(){

						@Override
						public void success(ProfileResponse response, Response rawResponse) {
							// A non-zero meta error counts as failure even though the HTTP call
							// succeeded; the profile stays unsynced and its temp image is kept.
							if(response == null || response.getMeta() == null || response.getMeta().getError() != 0){
								sendStatus();
							}else{
								Profile editedProfile = response.getProfile();
								Log.i("Rubio", "profile: " + editedProfile);
						        profile.setSync(true);
						        
						        DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
						        try {
									Dao<Profile, Long> profileDao = dataBaseHelper.getProfileDao();
									profileDao.update(profile);
									// Results are pushed only after the synced flag is stored,
									// with status reporting on.
									syncProfileResults(profile.getId(), true);
								} catch (SQLException e) {
									e.printStackTrace();
									sendStatus();
								} finally {
									dataBaseHelper.close();
								}
								
								deleteTmpImageFile(tmpFile);
							}
						}

						@Override
						public void failure(RetrofitError error) {
							Log.i("Rubio", error.getMessage() != null ? error.getMessage() : "Error al editar perfil en el servidor");
							sendStatus();
						}
				
			});
		}
	}
	
	private void syncNewProfile(final Profile profile) throws SQLException {
		if(profile != null && !profile.isSync()){
			
			// This helper stays open until one of the callbacks closes it, because the success
			// path still needs profileDao.
			final DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
        	final Dao<Profile, Long> profileDao = dataBaseHelper.getProfileDao();
        	
        	TypedFile profileImage = null;
			File tmpFile = createTmpFileByBytes(profile.getId(), profile.getImageBytes());
			if(tmpFile != null){
				profileImage = new TypedFile("image/png", tmpFile);
			}
			
			RestService.addProfile(profile.getName(), profile.getAge(), profile.getJson(), profileImage, 
					new Callback<ProfileResponse>(){

						@Override
						public void failure(RetrofitError error) {
							Log.i("Rubio", error != null && error.getMessage() != null ? error.getMessage() : "Error en el servidor");
							sendStatus();
							dataBaseHelper.close();
						}

						@Override
						public void success(ProfileResponse response, Response rawResponse) {
							if(response == null || response.getMeta() == null || response.getMeta().getError() != 0){
								sendStatus();
								dataBaseHelper.close();
							}else{
								Profile syncProfile = response.getProfile();
						        Log.i("Rubio", "SYNC NEW profile: " + syncProfile.getId());
						        
						        // The server assigns the real id. Because the id is the primary
						        // key, the row is deleted under the old id and created again under
						        // the new one.
						        Long oldIdProfile = profile.getId();
						        profile.setId(syncProfile.getId());
						        profile.setSync(true);
						        try{
						        	profileDao.deleteById(oldIdProfile);
						        	profileDao.create(profile);
						        	
						        	// Results still point to the old id, so they are moved to the
						        	// new one and then uploaded.
						        	updateAndSyncProfileResults(oldIdProfile, profile);
						        	
						        }catch(SQLException e){
						        	// An SQLException here is only printed; no status is sent for
						        	// it.
						        	e.printStackTrace();
						        }finally {
						        	dataBaseHelper.close();
						        }
						        
						        deleteTmpImageFile(tmpFile);
							}
						}
				
			});
		}
	}
	
	/**
	 * The helper is closed before uploading because each upload finishes in a callback that opens
	 * its own helper. Each unsynced result goes out in a separate request.
	 */
	private void syncProfileResults(Long idProfile, boolean sendStatus) throws SQLException {
		DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
		
		Dao<ProfileResult, String> resultDao = dataBaseHelper.getProfileResultDao();
		QueryBuilder<ProfileResult, String> qb = resultDao.queryBuilder();
		// When no results are pending, status is sent only if sendStatus is true.
		qb.where().eq("profile_id", idProfile).and().eq("sync", false);
		List<ProfileResult> results = qb.query();

		dataBaseHelper.close();
 
		if(results == null || results.isEmpty()){
			if(sendStatus){
				sendStatus();
			}
		}else{
			for(ProfileResult profileResult : results){
				syncResult(profileResult, sendStatus);
			}
		}
	}
	
	/**
	 * Walks every stored profile, synced or not, with sendStatus false, so none of these uploads
	 * reports status.
	 */
	private void syncProfileResults() throws SQLException {
		DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
		
		Dao<Profile, Long> profileDao = dataBaseHelper.getProfileDao();
		List<Profile> profiles = profileDao.queryForAll();
		
		dataBaseHelper.close();
		
		if(profiles != null && !profiles.isEmpty()){
			for(Profile profile : profiles){
				syncProfileResults(profile.getId(), false);
			}
		}
	}
	
	/**
	 * Moves the results of a newly created profile from its local id to its server id, then
	 * uploads all of them together in one request.
	 */
	private void updateAndSyncProfileResults(Long oldProfileId, final Profile newProfile) {
		final DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
        
		try{
			final Dao<ProfileResult, String> resultDao = dataBaseHelper.getProfileResultDao();
			QueryBuilder<ProfileResult, String> qb = resultDao.queryBuilder();
			qb.where().eq("profile_id", oldProfileId);
			
			final List<ProfileResult> results = qb.query();
			
			// With no results, status is sent here because no upload will send it.
			if(results == null || results.isEmpty()){
				sendStatus();
				dataBaseHelper.close();
			}else{
				// callBatchTasks runs the delete and re-create of every result as one batch, with
				// auto-commit turned off.
				resultDao.callBatchTasks(new Callable<Void>() {
		            @Override
					public Void call() throws Exception {
		                for (ProfileResult result : results) {
		                	// delete the original entry
		                	resultDao.delete(result);
		                	// now re-create it under the new profile id
		                	result.setProfile(newProfile);
		                	// The result id is the profile id and the content id joined by a dash,
		                	// so profile 42 and content 7 give "42-7". The id changes with the
		                	// profile id, which is why the old row is deleted first.
		                	result.setId(newProfile.getId() + "-" + result.getContent().getId());
		                    resultDao.createOrUpdate(result);
		                }
		                return null;
		            }
		        });
				
				// syncResults reports status only when numProfiles falls to 0 or below, or when
				// the request fails.
				syncResults(results, true);
			}
		}catch(SQLException e){
			e.printStackTrace();
			sendStatus();
		} catch (Exception e) {
			e.printStackTrace();
			sendStatus();
		} finally{
			dataBaseHelper.close();
		}
	}
	
	private void syncResult(Long idProfile, String resultId) {
		// A negative profile id or a null result id does nothing and sends no status.
		if(idProfile >= 0 && resultId != null){
			DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
			
			try {
				Dao<ProfileResult, String> resultDao = dataBaseHelper.getProfileResultDao();
				QueryBuilder<ProfileResult, String> qb = resultDao.queryBuilder();
				// Only an unsynced row matches; a result that is already synced or unknown returns
				// without status.
				qb.where().eq("_id", resultId).and().eq("sync", false);
				
				ProfileResult result = qb.queryForFirst();
				if(result == null){
					dataBaseHelper.close();
					return;
				}
				syncResult(result, true);
			}catch(SQLException e){
				e.printStackTrace();
				sendStatus();
			}finally {
				dataBaseHelper.close();
			}
		}
	}
	
	private void syncResult(final ProfileResult result, boolean sendStatus){
		// Wraps a single result so it goes through the same list upload.
		syncResults(Arrays.asList(result), sendStatus);
	}

	/**
	 * All results go in one request. Rows are marked synced only when meta error is 0, but
	 * numProfiles is decremented on any success callback. A failure is logged by RetrofitCallback
	 * and reports status when sendStatus is true.
	 */
	private void syncResults(final List<ProfileResult> results, final boolean sendStatus) {
		RestService.updateResults(results, new RetrofitCallback<com.dorvatia.entity.dto.Response>(){
			@Override
			public void success(com.dorvatia.entity.dto.Response response, retrofit.client.Response rawResponse) {
				if(response != null && response.getMeta() != null && response.getMeta().getError() == 0){
					DataBaseHelper dataBaseHelper =  RubioApplication.createDatabaseHelper();
					
					try {
						Dao<ProfileResult, String> resultDao = dataBaseHelper.getProfileResultDao();
						
						for(ProfileResult result : results){
							result.setSync(true);
							resultDao.update(result);
						}
					}catch(SQLException e){
						e.printStackTrace();
					}finally {
						dataBaseHelper.close();
					}
				}
				numProfiles--;
				// When nothing has set numProfiles, it starts at 0, so the first success takes it
				// below zero and sends status.
				if(numProfiles <= 0){
					if(sendStatus){
						sendStatus();
					}
				}
			}

			@Override
			public void failure(RetrofitError error) {
				super.failure(error);
				if(sendStatus){
					sendStatus();
				}
			}
		});
	}

	private void sendStatus() {
		if(receiver != null){
			// Code 1 with an empty bundle is the only signal sent, so the receiver cannot tell
			// success from failure.
			receiver.send(1, Bundle.EMPTY);
		}
	}
}
