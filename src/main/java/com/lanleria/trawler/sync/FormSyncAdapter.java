/*
 * Uploads stored forms marked pending when Android runs a sync for the account. onPerformSync gets
 * the token and user id; uploadForms gathers pending forms through collectPendingForms and
 * buildFormJson and posts them in one JSON body to the server's form_submissions endpoint. On
 * success markSubmitted records them as submitted and a broadcast lists them. Form status lives in
 * shared preferences keyed by form code, and httpClient is shared with onSyncCanceled so a cancel
 * can stop the request in flight.
 */
package com.lanleria.trawler.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import com.lanleria.core.helpers.CrashlyticsHolder;
import com.lanleria.trawler.R;
import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.TrawlerActivity;
import com.lanleria.trawler.forms.FormStatus;
import com.lanleria.trawler.forms2.FormDataFile;
import com.lanleria.trawler.forms2.FormStorage;
import com.lanleria.trawler.forms2.Helpers;
import com.lanleria.trawler.forms2.SecurityProviderInit;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSyncAdapter extends AbstractThreadedSyncAdapter {
	SyncHttpClient httpClient;

	public interface SyncStopListener {
		public void stopPeriodicSync();
	}

	/**
	 * When a sync finds nothing to upload, this listener is asked to stop periodic syncing.
	 */
	public static SyncStopListener syncManager;


	public FormSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
	}

	/**
	 * Builds one entry with uuid, formID, revision 0, hail_number and vessel_id at the top level,
	 * plus the form's fields minus the keys lifted out; the caller passes the form's title as
	 * top_level_id and its path as formId.
	 */
	private JSONObject buildFormJson(String top_level_id, String formId, FormDataFile form) throws JSONException, IOException {
		JSONObject json = new JSONObject();
		String uid = form.getUuid();
		Log.e("SyncAdapter", String.format("trip %s type %s uid %s", top_level_id, formId, uid));
		json.put("uuid", uid);
		json.put("formID", formId);
		json.put("revision", 0);
		json.put("hail_number", top_level_id);


		JSONObject fields = form.getJson();
		if (fields.has("form_status")) {
			json.put("form_status", fields.getString("form_status"));
		}

		if (fields.has("ad_hoc_hail")) {
			json.put("ad_hoc_hail", fields.getString("ad_hoc_hail"));
		}

		// getString throws JSONException when the form has no vessel_id, which aborts the whole
		// sync as a parse error.
		String vessel_id = fields.getString("vessel_id");
		fields.remove("form_status");


		fields.remove("uuid");
		fields.remove("top_level_id");
		fields.remove("vessel_id");
		fields.remove("ad_hoc_hail");

		// Precedence: the trip's value, then the trip field, then the form's own. Example:
		// getTripValue gives "" and getTripField gives "V7", so "V7" is sent.
		if (!(TrawlerServer.getInstance().userSync == null) && !(top_level_id == null)) {
			String temp = TrawlerServer.getInstance().userSync.getTripValue(top_level_id, "vessel_id");
			if(temp == null || temp.isEmpty()) {
				String temp1 = TrawlerServer.getInstance().userSync.getTripField(top_level_id, "vessel_id");
				if (!(temp1 == null || temp1.isEmpty())) {
					vessel_id = temp1;
				}
			} else {
				vessel_id = temp;
			}

		} else {
			// log the case where these statements don't hold true!;
			CrashlyticsHolder.crashlytics.log("[Monitoring]: vessel_id "+ vessel_id +" did not change, the original vesselId is used instead. Issue: #1121 on Github ");
		}

		json.put("vessel_id", vessel_id);
		json.put("fields", fields);
		return json;
	}

	/**
	 * Keeps forms whose stored status is PENDING; a form with no stored status gets
	 * FormStatus.DEFAULT. savedForms receives each kept form serialized by FormStorage, in the
	 * same order as the returned array.
	 */
	private JSONArray collectPendingForms(String userId, ArrayList<String> savedForms) throws IOException, JSONException {

		SharedPreferences sharedPref = getPreferences();

		JSONArray formArray = new JSONArray();

		FormStorage formStorage = new FormStorage(userId);

		List<FormDataFile> forms = formStorage.listAllForms();

		for (FormDataFile form : forms) {
			String formStatus = form.getFormCode();
			int statusVal = sharedPref.getInt(formStatus, FormStatus.DEFAULT.value);
			FormStatus status = FormStatus.fromValue(statusVal);
			if (status == FormStatus.PENDING) {

				savedForms.add(formStorage.toJson(form));

				JSONObject json = buildFormJson(form.getTitle(), form.getPath(), form);
				formArray.put(json);
			}
		}

		return formArray;
	}

	private SharedPreferences getPreferences() {
		return Helpers.getFormStatusPreferences(getContext());
	}

	/**
	 * Rebuilds each serialized form to get its form code and stores SUBMITTED under it; commit
	 * writes synchronously before the broadcast goes out.
	 */
	private void markSubmitted(ArrayList<String> savedForms) {

		SharedPreferences.Editor editor = getPreferences().edit();
		for (String formUuid : savedForms) {
			Log.e("SyncAdapter", "uploaded: " + formUuid);
			FormDataFile form = FormStorage.fromJson(formUuid);
			editor.putInt(form.getFormCode(), FormStatus.SUBMITTED.value);
		}
		editor.commit();

	}

	private void uploadForms(String tokenValue, String userId, final SyncResult syncResult) throws IOException, JSONException {

		SecurityProviderInit.initSecurity(getContext());

		final ArrayList<String> savedForms = new ArrayList<>();
		JSONArray formArray = collectPendingForms(userId, savedForms);
		final int count = formArray.length();
		Log.e("SyncAdapter", String.format("%d forms to upload", count));
		// With nothing pending, no request is made and periodic sync is stopped.
		if (count <= 0) {
			if (syncManager != null) {
				syncManager.stopPeriodicSync();
			}
			return;
		}

		JSONObject json = new JSONObject();
		json.put("forms", formArray);

		Log.i("SyncAdapter", "json: " + json.toString());

		// SyncHttpClient blocks in post and runs the handler callbacks before post returns, so
		// syncResult is filled in before onPerformSync ends.
		httpClient = new SyncHttpClient();
		httpClient.setUserAgent(System.getProperty("http.agent"));
		Helpers.addAuthHeader(httpClient, tokenValue);

		String url = TrawlerServer.getInstance().getServerUrlFor(getContext()) + "form_submissions";
		Log.d("SyncAdapter", url);
		cz.msebera.android.httpclient.entity.ByteArrayEntity entity = new cz.msebera.android.httpclient.entity.ByteArrayEntity(json.toString().getBytes("UTF-8"));

		final String VERSION = "2.0.0.202503061101";
		httpClient.addHeader("Client-Version", VERSION);
		// The sync thread has no looper, and android-async-http 1.4.11 asserts one when a handler is
		// made; SyncHttpClient still answers synchronously on this thread.
		if (android.os.Looper.myLooper() == null) android.os.Looper.prepare();


		httpClient.post(getContext(), url, entity, "application/json", new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString) {
				Log.e("SyncAdapter", "success!");
				Log.e("SyncAdapter", responseString);
				syncResult.stats.numUpdates += count;
				markSubmitted(savedForms);

				Intent intent = new Intent("updateFormStatusIntent");
				intent.setPackage(getContext().getPackageName());
				// Receivers get the serialized forms just marked, under the key from
				// R.string.form_paths; setPackage keeps the broadcast inside this app.
				intent.putStringArrayListExtra(getContext().getResources().getString(R.string.form_paths), savedForms);
				getContext().sendBroadcast(intent);
			}

			@Override
			public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, String responseString, Throwable throwable) {
				CrashlyticsHolder.crashlytics.log("[SyncAdapter.httpClient]:, status ->"+statusCode+", "+throwable);
				CrashlyticsHolder.crashlytics.recordException(throwable.getCause() != null ? throwable.getCause() : throwable);
				Log.e("SyncAdapter", "failure: " + throwable.toString());
				Log.e("SyncAdapter", Integer.toString(statusCode));
				// 401 counts as an auth failure, anything else as an I/O error; the forms stay
				// PENDING for the next sync.
				if (statusCode == 401) {
					syncResult.stats.numAuthExceptions++;
				} else {
					syncResult.stats.numIoExceptions++;
				}
			}

			@Override
			public void onFinish() {
				Log.e("SyncAdapter", "onFinish");
				httpClient = null;
			}


		});
	}

	private void prepareSync(String tokenValue, String userId) {
	}

	@Override
	public void onPerformSync(Account account, Bundle params, String authority, ContentProviderClient provider, SyncResult syncResult) {

		Log.e("SyncAdapter", "onPerformSync " + account.toString());

		AccountManager mgr = AccountManager.get(getContext());

		// IOException counts as I/O, AuthenticatorException as auth and JSONException as parse; a
		// cancelled token request is only logged.
		try {
			String token = mgr.blockingGetAuthToken(account, "", true);
			String userId = mgr.getUserData(account, "userId");
			// Falls back to the signed-in user when the account holds no userId; with neither,
			// nothing is uploaded or counted.
			if(userId == null && TrawlerActivity.currentUser != null && TrawlerActivity.currentUser.getUserId() != null) userId = TrawlerActivity.currentUser.getUserId();
			if (userId != null) {
				prepareSync(token, userId);
				uploadForms(token, userId, syncResult);
			}

		} catch (OperationCanceledException e) {
			Log.e("SyncAdapter", "OperationCanceledException");
			CrashlyticsHolder.crashlytics.log("[SyncAdapter]: onPerformSync, " + e);
			CrashlyticsHolder.crashlytics.recordException(e);
			e.printStackTrace();
		} catch (IOException e) {
			Log.e("SyncAdapter", "IOException");
			e.printStackTrace();
			CrashlyticsHolder.crashlytics.log("[SyncAdapter]: onPerformSync, " + e);
			CrashlyticsHolder.crashlytics.recordException(e);
			syncResult.stats.numIoExceptions++;
		} catch (AuthenticatorException e) {
			Log.e("SyncAdapter", "AuthenticatorException");
			CrashlyticsHolder.crashlytics.log("[SyncAdapter]: onPerformSync, user must re-login" + e);
			CrashlyticsHolder.crashlytics.recordException(e);
			syncResult.stats.numAuthExceptions++;
		} catch (JSONException e) {
			CrashlyticsHolder.crashlytics.log("[SyncAdapter]: onPerformSync, " + e);
			CrashlyticsHolder.crashlytics.recordException(e);
			syncResult.stats.numParseExceptions++;
			e.printStackTrace();
		} finally {
			httpClient = null;
		}
	}

	@Override
	public void onSyncCanceled() {
		super.onSyncCanceled();

		// Copies the field because the sync thread may clear it at any moment; true allows the
		// running request to be interrupted.
		com.loopj.android.http.AsyncHttpClient loc = httpClient;
		if (loc != null) {
			loc.cancelRequests(getContext(), true);
		}
	}
}
