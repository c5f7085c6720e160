/*
 * Wraps every server call behind static methods over one Retrofit interface that is built when the
 * class loads. Each method shapes its arguments into what the Service interface takes, usually by
 * adding the security query string, turning ids and ages into strings or serializing bodies to
 * JSON text. Most methods hand a Callback to Retrofit, and the few that return a value call
 * synchronously and return the parsed result.
 */
package com.dorvatia.service;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.dorvatia.entity.ProfileResult;
import com.dorvatia.entity.dto.AssignedResponse;
import com.dorvatia.entity.dto.BadgesResponse;
import com.dorvatia.entity.dto.CollectionResponse;
import com.dorvatia.entity.dto.ListResultResponse;
import com.dorvatia.entity.dto.LoggedData;
import com.dorvatia.entity.dto.ProfileListResponse;
import com.dorvatia.entity.dto.ProfileResponse;
import com.dorvatia.entity.dto.ProfileResultRequest;
import com.dorvatia.entity.dto.ProfileResultResultRequest;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.entity.dto.UserInfoResponse;
import com.dorvatia.entity.dto.UserRequest;
import com.dorvatia.entity.dto.UserResponse;
import com.dorvatia.utils.RubioConstants;
import com.dorvatia.utils.RubioUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.android.AndroidLog;
import retrofit.client.OkClient;
import retrofit.mime.TypedFile;

public class RestService {
	
	private static RestAdapter restAdapter;
	private static Service service;
	
	static {
		// Built once, when the class loads. JSON goes through JacksonConverter and HTTP through
		// OkHttp; an Android log tag is set, but request logging is off.
		restAdapter = new RestAdapter.Builder()
			.setEndpoint(RubioConstants.SERVER_URL)
			.setConverter(new JacksonConverter())
			.setClient(new OkClient(createHttpClient()))
			.setLogLevel(RestAdapter.LogLevel.NONE)
			.setLog(new AndroidLog("Rubio"))
			.build();
		
		service = restAdapter.create(Service.class);
	}
	
	private static OkHttpClient createHttpClient() {
	    OkHttpClient client = new OkHttpClient();
	    // A request can wait up to three minutes to connect and another three to read before it
	    // fails.
	    client.setReadTimeout(3, TimeUnit.MINUTES);
	    client.setConnectTimeout(3, TimeUnit.MINUTES);
	    return client;
	}
	
	public static void getCollections(Callback<CollectionResponse> callback){
		service.getCollections(RubioUtils.getSecurityQueryString(), callback);
	}
	
	public static void getMyCollections(Callback<CollectionResponse> callback){
		LoggedData data = RubioUtils.getLoginData();
		
		// When no login data is stored, no request is sent and the callback is never called.
		if(data != null){
			service.getMyCollections(RubioUtils.getSecurityQueryString(), callback);
		}
	}
	
	public static void getPublicCollections(Callback<CollectionResponse> callback){
		service.getPublicCollections(callback);
	}
	
	public static void purchaseCoins(String purchaseData, String signature, int coins, Callback<Response> callback){
		JSONObject jsonMurchase = new JSONObject(); 
		try {
			// The body nests the parsed purchase data under "response" beside "signature". If
			// purchaseData is not valid JSON, neither key is set and an empty object is sent.
			jsonMurchase.put("response", new JSONObject(purchaseData));
			jsonMurchase.put("signature", signature);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Log.i("Rubio", "purchasing");
		service.purchaseCoins(RubioUtils.getSecurityQueryString(), jsonMurchase.toString(), coins, callback);
	}
	
	public static void purchaseNotebook(Long notebookId, Callback<Response> callback){
		service.purchaseNotebook(RubioUtils.getSecurityQueryString(), notebookId, callback);
	}

	public static void login(String deviceId, String username, String password, Callback<Response> callback) {
			// Sends the device id and the fixed platform value "android", without the security
			// query string.
			service.doLogin(username, password, deviceId, "android", callback);
	}
	
	public static void getUserInfo(Long userId, Callback<UserInfoResponse> callback){
		service.getUserInfo(RubioUtils.getSecurityQueryString(), userId, callback);
	}
	
	public static void recoverNotebooks(List<String> tickets, Callback<AssignedResponse> callback){
		JSONObject json = new JSONObject();
		try {
			// The list becomes a JSON array under "refs", so ["a","b"] is sent as
			// {"refs":["a","b"]}.
			JSONArray jTickets = new JSONArray(tickets);
			json.put("refs", jTickets);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		service.recoverNotebooks(RubioUtils.getSecurityQueryString(), json.toString(), callback);
	}
	
	public static void addUser(UserRequest userRequest, Callback<UserResponse> callback){
		try {
			// If Jackson cannot serialize the request, no call is made and the callback never
			// fires.
			String json = Jackson.DEFAULT_MAPPER.writeValueAsString(userRequest);
			service.createUser(json, callback);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}
	
	public static void getPassRequest(String email, Callback<Response> callback){
		service.passRequest(email, callback);
	}

	public static retrofit.client.Response downloadZip(String url) {
		// Blocking download. A URL without the .zip suffix gets it added, so "files/42" becomes
		// "files/42.zip". A failure is thrown to the caller as a RetrofitError.
		if(!url.endsWith(".zip")){
			url += ".zip";
		}
		
		return service.downloadZip(url);
	}

	public static void updateResults(List<ProfileResult> results, Callback<Response> callback) {
		// A null or empty list returns at once without calling the callback, so a caller waiting
		// on that callback gets no reply.
		if(results == null || results.size() == 0) return;
		
		List<ProfileResultRequest> profileResultsRequest = new ArrayList<ProfileResultRequest>();
		
		// Each row becomes a request item holding element id, leftover, profile id, result and
		// subresults; getContent and getProfile must not return null.
		for(ProfileResult result : results){
			ProfileResultRequest profileResultRequest = new ProfileResultRequest();
			profileResultRequest.setElement_id(result.getContent().getId());
			profileResultRequest.setLeftover(result.getLeftover());
			profileResultRequest.setProfile_id(result.getProfile().getId());
			profileResultRequest.setResult(result.getResult());
			profileResultRequest.setSubresults(result.getSubresults());
			
			profileResultsRequest.add(profileResultRequest);
		}
		
		String  json = null;
		StringWriter sw = new StringWriter();
		
		try {
			ProfileResultResultRequest profileResultResultRequest = new ProfileResultResultRequest();
			profileResultResultRequest.setResults(profileResultsRequest);
			// All items go under one results wrapper. If writing fails, json stays null and is
			// passed on as it is.
			Jackson.DEFAULT_MAPPER.writeValue(sw, profileResultResultRequest);
			json = sw.toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		service.updateResult(RubioUtils.getSecurityQueryString(), json, callback);
		
	}

	/**
	 * Synchronous calls block the calling thread until the response is parsed, and they throw
	 * RetrofitError on failure.
	 */
	public static ListResultResponse getNotebookResults(Long notebookId) {
		return service.notebookResults(RubioUtils.getSecurityQueryString(), notebookId);
	}
	
	public static ListResultResponse getProfileNotebookResults(Long notebookId, Long profileId){
		return service.profileNotebookResults(RubioUtils.getSecurityQueryString(), notebookId, profileId);
	}

	public static void giveNotebook(String email, Long notebookId, Callback<Response> callback) {
		service.giveNotebook(RubioUtils.getSecurityQueryString(), email, notebookId, callback);
	}
	
	public static void addProfile(String name, int age, String json, TypedFile profileImage, Callback<ProfileResponse> callback){
		// Age goes as a string. profileImage may be null, which the profile sync passes when there
		// is no image.
		service.addProfile(RubioUtils.getSecurityQueryString(), name, String.valueOf(age), json, profileImage, callback);
	}
	
	public static void editProfile(Long profileId, String name, int age, String json, TypedFile profileImage, Callback<ProfileResponse> callback){
		service.editProfile(RubioUtils.getSecurityQueryString(), String.valueOf(profileId), name, String.valueOf(age), json, profileImage, callback);
	}
	
	public static void deleteProfile(Long profileId, Callback<Response> callback){
		service.deleteProfile(RubioUtils.getSecurityQueryString(), String.valueOf(profileId), callback);
	}

	public static void getBadges(Long profileId, Callback<BadgesResponse> callback) {
		service.getBadges(RubioUtils.getSecurityQueryString(), profileId, callback);
	}
	
	public static ProfileListResponse listProfiles(){
		return service.listProfiles(RubioUtils.getSecurityQueryString());
	}

	public static void usePromotion(String promotionCode, Callback<Response> callback) {
		service.userPromotion(RubioUtils.getSecurityQueryString(), promotionCode, callback);
	}
}
