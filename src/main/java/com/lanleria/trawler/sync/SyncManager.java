/*
 * Fetches several JSON resources in parallel with Volley, one request per JsonSyncTask at server
 * plus jsonKey, and calls back once when all have answered. Each good response is parsed and saved
 * by its task; a "lists" section can update the minimum-version preference and a "vessels" section
 * adds unknown vessels to the database. pendingRequests, syncing and authFailed are shared by the
 * callbacks of one syncTasks call and reset at its start.
 */
package com.lanleria.trawler.sync;

import android.content.Context;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.Volley;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.database.DbAdapter;
import com.lanleria.trawler.database.Vessel;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager {
	private final Context context;
	private final RequestQueue requestQueue;

	private int pendingRequests;
	private boolean syncing;

	private boolean authFailed;
	private DbAdapter database;

	public SyncManager(Context context) {
		this.context = context;
		requestQueue = Volley.newRequestQueue(context);
	}

	/**
	 * Fires only at zero pending; syncing then means every request succeeded. Example: three
	 * tasks, one fails with 401, so the callback gets (false, true).
	 */
	private void notifyListener(SyncCallback callback) {
		if (pendingRequests == 0) {
			callback.onSyncResult(syncing, authFailed);
		}
	}

	public void cancelAll() {
		requestQueue.cancelAll(this);
	}

	/**
	 * Opens the database and reports whether any vessel row has this vrn, or false on any
	 * exception; saveVessel closes the database afterwards.
	 */
	public boolean hasRecords(int rid) {
		boolean emptyDb = false;
		try {
			database.open();
			Cursor cursor = database.getDbHelper().queryVesselByVrn(rid);
			if (cursor.moveToFirst()) {
				do {
					emptyDb = true;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch(Exception e) {
		}
		return emptyDb;
	}

	public void syncTasks(final JsonSyncTask[] tasks, String server, String authToken, final SyncCallback callback) {

		database = MainActivity.getAuthState();

		final Object lock = new Object();
		final String VERSION = "2.0.0.202503061101";

		Map<String, String> headers = new TreeMap<>();
		headers.put("User-Agent", System.getProperty("http.agent"));
		headers.put("Client-Version", VERSION);
		headers.put("Authorization", String.format("Token token=\"%s\"", authToken));

		synchronized (lock) {
			// Volley delivers no callbacks for cancelled requests, so earlier ones cannot disturb
			// the counters reset below.
			cancelAll();

			pendingRequests = tasks.length;
			syncing = true;
			authFailed = false;
		}

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				synchronized (lock) {
					if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {
						authFailed = true;
					}

					syncing = false;
					pendingRequests--;
					notifyListener(callback);
				}
			}
		};

		for (final JsonSyncTask task : tasks) {
			HeaderJsonRequest jsonReq = new HeaderJsonRequest(String.format("%s%s", server, task.jsonKey), null, new Response.Listener<JSONObject>() {
				@Override
				public void onResponse(JSONObject response) {
					synchronized (lock) {
						pendingRequests--;
						boolean success = task.parseJsonObject(response);
						if (success) task.saveToFile(response.toString());
						if (success && response.has("lists")) {
							try {
								JSONObject lists = response.getJSONObject("lists");
								// Stored only when above zero; a missing key or bad value skips
								// it.
								int recommended_app_version = lists.getInt("app_minimum_version");
								if (recommended_app_version > 0) {
									context.getSharedPreferences("pref_server", Context.MODE_PRIVATE).edit()
													.putInt("key_recommendedMinimumVersion", recommended_app_version).apply();
								}

							} catch(Exception e) {

							}

						}

						if (success && response.has("vessels")) {
							try {
								JSONArray vesselList = response.getJSONArray("vessels");
								for (int i = 0; i < vesselList.length(); i++) {
									JSONObject obj = vesselList.getJSONObject(i);
									// Entries lacking name or vrn are skipped; an exception stops
									// the rest of the list.
									if (obj != null && obj.has("name") && obj.has("vrn")) {
										Vessel vessel = new Vessel(obj.getString("name"), obj.getInt("vrn"));
										saveVessel(vessel);
									}
								}
							} catch(Exception e) {

							}

						}

						syncing = syncing && success;
						notifyListener(callback);
					}
				}
			}, errorListener);

			jsonReq.setHeaders(headers);
			// 7500 ms timeout and one retry; multiplier 1 doubles the timeout, so the retry waits
			// up to 15000 ms.
			jsonReq.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
							7500,
							1,

							1f));
			jsonReq.setTag(this);

			requestQueue.add(jsonReq);
		}
	}

	/**
	 * Inserts only when no row has the vrn and closes the database in every branch; database must
	 * have been set by syncTasks.
	 */
	public void saveVessel(Vessel vessel) {
		if(!this.hasRecords(vessel.getVrn())) {
			try {
				database.getDbHelper().insertVessel(vessel);
				database.close();
			} catch (Exception e) {
				database.close();
			}

		} else {
			database.close();
		}
	}
}
