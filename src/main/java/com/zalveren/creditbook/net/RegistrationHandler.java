/*
 * Requests parameters from the URL given by ServerConfig.getParamsUrl through a NetworkTask. A
 * JSON reply is turned into five strings for ParamsCallback. sendEmailRequest starts the request
 * with the supplied result listener. onServerResponse routes a 200 reply that holds a JSONObject
 * to handleParams, and shows a connection message in every other case.
 */
package com.zalveren.creditbook.net;

import android.app.Activity;

import app.log.Logger;

import app.network.NetworkTask;
import app.network.NetworkUtils;

import app.util.MessageUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationHandler {
	Activity activity = null;
	private NetworkTask.ResultListener responseListener;
	private ParamsCallback callback;
	public RegistrationHandler(Activity act,NetworkTask.ResultListener listener,ParamsCallback callback){
		this.activity = act;
		this.responseListener = listener;
		this.callback  = callback;
	}
	
	/**
	 * All five keys are required. If one is missing, for example "param3", the earlier values stay
	 * filled, the rest stay "", and the callback gets error -1. The callback runs in both cases.
	 */
	private void handleParams(JSONObject json)
	{
		int error = 0;
		
		String param1 = "";
		String param2 = "";
		String param3 = "";
		String param4 = "";
		String param5 = "";
		
		try{
			param1 = json.getString("param1");
			param2 = json.getString("param2");
			param3 = json.getString("param3");
			param4 = json.getString("param4");
			param5 = json.getString("param5");
			error = 0;
		}catch(JSONException e){
			e.printStackTrace();
			error = -1;
			MessageUtil.showMessage(activity, "Error: "+e.getLocalizedMessage());
			
		}
		callback.onResult(error,param1,param2,param3,param4,param5);
	}
	public void sendEmailRequest(String title, String message)  {
		try{
			// Without a network, the method returns silently and neither the listener nor the
			// callback is called.
			if(!NetworkUtils.isNetworkAvailable(activity))
				return;
			String url = ServerConfig.getParamsUrl();
			System.out.println("getAppEmailUrl URL ="+ url);
			NetworkTask request = new NetworkTask(
					activity, title, message, false, url);

			request.setListener(responseListener);
			request.execute();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	

	/**
	 * A 200 reply holding a JSONObject goes to handleParams. A 200 reply holding null or another
	 * type, and any other status code, falls through to the message below. Code 0 adds "Network
	 * Error Code=0" to it.
	 */
	public void onServerResponse(int responseCode, Object obj) {// response from
																// the server
		System.out.println("Network Response: StatusCode="+responseCode+" Obj="+obj);
		String err="";
		if (responseCode == 200) {
			if (obj != null && obj instanceof JSONObject) {
				try {
					handleParams((JSONObject) obj);
					return;
				} catch (Exception e) {

					err="Response couldnt be read from the server\n"+e.getLocalizedMessage();
					Logger.logException(e);
					MessageUtil.showMessage(activity, err);
					return;
				}
			} 
		}else if (responseCode == 0) {// error
			err="Network Error Code="+responseCode;
		} 
		if(err.length()>0){
			System.err.println(err);
		}
			// Shown for every case except a 200 reply handled above; err may be empty here.
			MessageUtil.showMessage(activity, "Cannot connect to Server\n"+err);
	}

}
