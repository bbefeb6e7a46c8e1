package com.lanleria.trawler.sync;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Volley JSON object request that sends the headers given to setHeaders. A null body makes it
 * a GET, as with JsonObjectRequest.
 */
public class HeaderJsonRequest extends JsonObjectRequest {
	private Map<String, String> headers = new HashMap<>();

	public HeaderJsonRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
		super(url, jsonRequest, listener, errorListener);
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		return headers;
	}
}
