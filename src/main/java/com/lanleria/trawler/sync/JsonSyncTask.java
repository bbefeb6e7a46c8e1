package com.lanleria.trawler.sync;

import com.lanleria.trawler.TrawlerServer;
import com.lanleria.trawler.activities.MainActivity;
import com.lanleria.trawler.forms2.FormFileUtils;
import com.lanleria.trawler.forms2.Helpers;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstract base class that can be implemented to read, parse, and store
 * JSON from the server or from a local file.
 */
public abstract class JsonSyncTask {
	/**
	 * SyncManager appends jsonKey to the server URL. fileName names the internal file used for
	 * loading and saving.
	 */
	protected String jsonKey;
	protected String fileName;

	protected boolean succeeded;

	public boolean isSucceeded() {
		return succeeded;
	}

	public void setSucceeded(boolean value) {
		succeeded = value;
	}

	/**
	 * Returns false when the file cannot be read or its contents do not parse.
	 */
	public boolean loadFromFile(MainActivity activity) {
		try {
			String value = FormFileUtils.readInternalFile(fileName, activity);
			return parseJsonString(value);
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean parseJsonString(String jsonString) {
		// Reset first so a failed parse never leaves an earlier true behind.
		succeeded = false;

		try {
			JSONObject json = new JSONObject(jsonString);
			parseJson(json);
			succeeded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return succeeded;
	}

	/**
	 * Write failures are not thrown. They show a save error on the server's current activity.
	 */
	public void saveToFile(String value) {
		try {
			FormFileUtils.writeInternalFile(fileName, value);
		} catch(Exception e) {
			e.printStackTrace();
			Helpers.showSaveError(TrawlerServer.getInstance().getActivity());
		}

	}

	/**
	 * Parse JSON object
	 *
	 * @return true if the object has been successfully parsed, false otherwise
	 */
	public boolean parseJsonObject(JSONObject json) {
		succeeded = false;

		try {
			parseJson(json);
			succeeded = true;
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return succeeded;
	}

	/**
	 * Implement this method to parse the JSON object.
	 */
	protected abstract void parseJson(JSONObject json) throws JSONException;
}
