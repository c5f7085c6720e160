/*
 * Declares the Retrofit REST endpoints the app calls for login, accounts, coin and notebook
 * purchases, profiles, notebook results and collections. Methods that take a Callback run
 * asynchronously and report to it. The ones that return a value (downloadZip, notebookResults,
 * profileNotebookResults, listProfiles) block the calling thread and hand back the parsed body
 * directly. Most methods take a QueryMap whose entries the caller supplies and Retrofit appends as
 * query parameters, and all but downloadZip send the REST_REQ header.
 */
package com.dorvatia.service;

import com.dorvatia.entity.dto.AssignedResponse;
import com.dorvatia.entity.dto.BadgesResponse;
import com.dorvatia.entity.dto.CollectionResponse;
import com.dorvatia.entity.dto.ListResultResponse;
import com.dorvatia.entity.dto.ProfileListResponse;
import com.dorvatia.entity.dto.ProfileResponse;
import com.dorvatia.entity.dto.Response;
import com.dorvatia.entity.dto.UserInfoResponse;
import com.dorvatia.entity.dto.UserResponse;

import java.util.Map;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.http.QueryMap;
import retrofit.mime.TypedFile;

public interface Service {
	
	/**
	 * Unlike most methods here it takes no query map, so only the credentials, device token and OS
	 * form fields reach the server.
	 */
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/users/restLogin")
	void doLogin(@Field("username") String username,
					 @Field("password") String password, @Field("device_token") String deviceToken, @Field("os") String os , Callback<Response> callback);
	
	/**
	 * The whole new user goes as one JSON string in the fields form field, so callers must
	 * serialize it themselves.
	 */
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/users/addUser")
	void createUser(@Field("fields") String json, Callback<UserResponse> callback);
	
	/**
	 * Mixes query parameters from args with form fields in the body; quantity is sent as its
	 * decimal text.
	 */
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/users/requestPurchase")
	void purchaseCoins(@QueryMap Map<String,String> args, @Field("shop_token") String shopToken, @Field("quantity") int quantity, Callback<Response> callback);
	
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/users/passRequest")
	void passRequest(@Field("mail") String mail,  Callback<Response> callback);

	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/notebooks/giveNotebook")
	void giveNotebook(@QueryMap Map<String,String> args, @Field("mail") String mail, @Field("notebook_id") Long notebookId, Callback<Response> callback);

	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/notebooks/purchaseNotebook")
	void purchaseNotebook(@QueryMap Map<String,String> args, @Field("notebook_id") Long notebookId,  Callback<Response> callback);

	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/promotions/usePromotion")
	void userPromotion(@QueryMap Map<String,String> args, @Field("code") String code,  Callback<Response> callback);
	
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/profiles/getBadges")
	void getBadges(@QueryMap Map<String,String> args, @Field("profile_id") Long profileId, Callback<BadgesResponse> callback);


	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/profiles/deleteProfile")
	void deleteProfile(@QueryMap Map<String,String> args, @Field("profile_id") String profileId, Callback<Response> callback);

	/**
	 * Sends no REST_REQ header and returns Retrofit's raw client Response, so the zip body is left
	 * unparsed for the caller to read; zip is URL-encoded into the path.
	 */
	@GET("/files/tmp/{zip}")
	retrofit.client.Response downloadZip(@Path("zip")String zip);

	/**
	 * Multipart body: each text value and the image file travel as separate parts, the image with
	 * the TypedFile's own MIME type.
	 */
	@Headers("REST_REQ: 1")
	@Multipart
	@POST("/profiles/editProfile")
	void editProfile(@QueryMap Map<String,String> args, @Part("id") String profileId, @Part("name") String profileName, @Part("age") String age, @Part("image_info") String imageInfo, @Part("image") TypedFile imageFile, Callback<ProfileResponse> callback);

	@Headers("REST_REQ: 1")
	@Multipart
	@POST("/profiles/addProfile")
	void addProfile(@QueryMap Map<String, String> args, @Part("name") String profileName, @Part("age") String age, @Part("image_info") String imageInfo, @Part("image") TypedFile imageFile, Callback<ProfileResponse> callback);

	/**
	 * Sends a JSON string in fields like createUser but expects an AssignedResponse rather than
	 * the generic Response.
	 */
	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/notebooks/recoverNotebooks")
	void recoverNotebooks(@QueryMap Map<String, String> args, @Field("fields") String json, Callback<AssignedResponse> callback);


	@Headers("REST_REQ: 1")
	@FormUrlEncoded
	@POST("/notebooks/updateResults")
	void updateResult(@QueryMap Map<String,String> args, @Field("fields") String fields, Callback<Response> callback);

	/**
	 * Synchronous: the parsed list is returned directly and a failure is thrown as a
	 * RetrofitError, so it must be called off the Android main thread.
	 */
	@Headers("REST_REQ: 1")
	@POST("/notebooks/notebookResults/{notebookId}")
	ListResultResponse notebookResults(@QueryMap Map<String,String> args, @Path("notebookId") Long notebookId);

	@Headers("REST_REQ: 1")
	@POST("/notebooks/notebookProfileResults/{notebookId}/{profileId}")
	ListResultResponse profileNotebookResults(@QueryMap Map<String,String> args, @Path("notebookId") Long notebookId, @Path("profileId") Long profileId);

	@Headers("REST_REQ: 1")
	@POST("/users/getUserInfo/{userid}")
	void getUserInfo(@QueryMap Map<String,String> args, @Path("userid")Long userId, Callback<UserInfoResponse> callback);

	@Headers("REST_REQ: 1")
	@POST("/collections/listCollections")
	void getCollections(@QueryMap Map<String,String> args, Callback<CollectionResponse> callback);

	/**
	 * Same path as getPublicCollections; the two differ only in that this one sends the caller's
	 * query parameters.
	 */
	@Headers("REST_REQ: 1")
	@POST("/collections/listCollections/1")
	void getMyCollections(@QueryMap Map<String,String> args, Callback<CollectionResponse> callback);

	@Headers("REST_REQ: 1")
	@POST("/collections/listCollections/1")
	void getPublicCollections(Callback<CollectionResponse> callback);

	/**
	 * Synchronous like notebookResults; blocks until the profile list is parsed.
	 */
	@Headers("REST_REQ: 1")
	@POST("/profiles/listProfiles")
	ProfileListResponse listProfiles(@QueryMap Map<String, String> args);

}
