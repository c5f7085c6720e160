/*
 * Base callback that logs a failure's message and leaves success to subclasses.
 */
package com.dorvatia.service;

import android.util.Log;

import retrofit.Callback;
import retrofit.RetrofitError;

public abstract class RetrofitCallback<T> implements Callback<T> {

	@Override
	public void failure(RetrofitError error) {
		if(error != null){
			Log.e("Rubio", "Error : " + error.getMessage());
		}
	}
}
