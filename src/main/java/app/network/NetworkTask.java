/*
 * Runs one HTTP request off the main thread and hands the parsed reply to a ResultListener.
 * onPreExecute may show a progress dialog. doInBackground picks a JSON POST, a form POST or a GET,
 * in that order of precedence, and stores the status code and any error text in fields.
 * onPostExecute, back on the main thread, reports the error and then the parsed reply before
 * closing the dialog. setListener must be called before execute, or the background step throws.
 */
package app.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Objects;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;

public class NetworkTask extends AsyncTask<Void, Void, String> {
	private Context context = null;
    private CharSequence title = null, message = null;
	private boolean cancelable;
    private ProgressDialog progressDialog = null;
	private String url = null;
	private org.json.JSONObject jsonBody= null;
    private HttpHelper.HeaderPair[] headers;
	private List<NameValuePair> formParams = null;
	private ResultListener listener;
	/**
	 * Stays 0 when no response arrives; it is set in the background and read in onPostExecute.
	 */
	private int statusCode = 0;
	private String error = null;
	
    public interface ResultListener{
		void onResult(int result, Object data);		
		void onError(String errorMessage);
	}

	public NetworkTask(Context context, CharSequence title, CharSequence message, boolean cancelable, String url){
		this.context=context;
		this.title=title;
		this.message=message;
		this.cancelable=cancelable;
		this.url = url;
	}
	
	public NetworkTask(List<NameValuePair> postParams, Context context, String title, CharSequence message, boolean cancelable, String url) {
		this.formParams = postParams;
		this.context=context;
		this.title=title;
		this.message=message;
		this.cancelable=cancelable;
		this.url = url;
	}

    /**
     * cancel(true) also interrupts the worker thread; AsyncTask then calls onCancelled instead of
     * onPostExecute, so no listener call is made.
     */
    private void cancelTask(){
        try{
            if(getStatus() == Status.RUNNING) {
            	cancel(true);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    private String parseResponse(Object result, int statusCode) {//reads the body of a successful response into a string for the JSON parser
    	String json = null;
    	// Only 200 and 201 bodies are read; any other status gives null, which doInBackground
    	// reports as the server not responding. Example: a 404 reply leaves the result null and
    	// sends only onError.
    	if(statusCode == HttpURLConnection.HTTP_CREATED || statusCode == HttpURLConnection.HTTP_OK) {
	        if(result instanceof HttpResponse) json = HttpHelper.readResponseBody((HttpResponse) result);
	        else if(result instanceof HttpURLConnection) json = HttpHelper.readConnectionBody((HttpURLConnection) result);
    	}
    	return json;
    }
    
	@Override
	protected String doInBackground(Void... params) {
		String errorMessage = "", lines = null;
		Objects.requireNonNull(listener, "OnNetworkAsynTaskResult Interface call back null.");
		// A null URL and a missing connection both fall through to the end, where the error is
		// stored and null is returned.
		if (url == null) errorMessage = "Invalid URL. Please check the server IP";
		else if (InternetChecker.isInternetAvailable(context)) {
			if (jsonBody != null) {
				HttpResponse response = HttpHelper.postJson(this.url,jsonBody, headers);
				if (!isCancelled()) {
					statusCode = response.getStatusLine().getStatusCode();
					lines = parseResponse(response, statusCode);
					errorMessage = lines == null ? "Server is not responding. Please check Internet Connection" : null;
				} else errorMessage = null;
				jsonBody = null;
			} else if (formParams != null) {
				HttpResponse response = HttpHelper.postForm(url, formParams);
				if (response == null)
					errorMessage = "Server is not responding. Please check Internet Connection or The Server Address";
				else {
					if (!isCancelled()) {
						statusCode = response.getStatusLine().getStatusCode();
						lines = parseResponse(response, statusCode);
						errorMessage = lines == null ? "Server is not responding. Please check Internet Connection" : null;
					} else errorMessage = null;
				}
				formParams = null;
			} else {
				HttpURLConnection conn = HttpHelper.openGetConnection(url);
				try {
					if (!isCancelled() && conn != null) {
						statusCode = conn.getResponseCode();
						lines = parseResponse(conn, statusCode);
					}
					errorMessage = lines == null && !isCancelled() ? "Server is not responding. Please check Internet Connection" : null;
				} catch (IOException ex) {
					ex.printStackTrace();
					errorMessage = "Invalid Server response received";
				}
			}
			if (errorMessage != null) {
				System.out.println(errorMessage);
				error = errorMessage;
			}
			return lines;
		} else errorMessage = "Internet Connection is not available. Please check Internet Connection and try again";
		error = errorMessage;
		return null;
    }

    public void setListener(NetworkTask.ResultListener listener){
		if(listener!=null) this.listener = listener;
	}
	
	@Override
	protected void onPostExecute(String jsonData) {
		// error and data come from the same run; onError is called first when a failure was
		// recorded.
		if(error!=null) listener.onError(error);//reported on the main thread, as the results are
    	if(jsonData!=null){//check if jsonData is Not Equal to NULL
			org.json.JSONTokener parser = new org.json.JSONTokener(jsonData);
		try {
			// nextValue yields a JSONObject, JSONArray, string, number, boolean or
			// JSONObject.NULL; callers such as LicenseHandler act only on a JSONObject.
			Object parObj = parser.nextValue();
			listener.onResult(statusCode, parObj);
		} catch(org.json.JSONException ex) {
	            ex.printStackTrace();
	        // Text that is not valid JSON is passed on raw with status 0, so the listener can tell
	        // it apart from a real HTTP code.
	        listener.onResult(0, jsonData);
	        }
    	}
    	if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
	}
	
	@Override
	public void finalize() {
		clearFields();
		try { super.finalize(); } 
		catch(Throwable t) { }
	}
	
	/**
	 * Drops every reference, the listener included; calling it before onPostExecute runs would
	 * make that step fail.
	 */
	public void clearFields() {
		context = null;
		title = null;
		message = null;
		progressDialog = null;
		url = null; jsonBody = null;
		formParams = null; listener = null;
		headers = null;
	}

    @Override
    public void onCancelled(){
        Log.d("NetworkRequestAsynTask","Background Task Cancelled");
    }

    @Override
	protected void onPreExecute() {
    	Objects.requireNonNull(context, "Context can not be null");
		// No dialog is shown when message is null; cancelling a shown dialog, possible only when
		// cancelable is true, cancels the task.
		if(message != null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setTitle(title);
			progressDialog.setMessage(message);
			progressDialog.setCancelable(cancelable);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancelTask();
                }
            });
			progressDialog.show();
		}
	}
}
