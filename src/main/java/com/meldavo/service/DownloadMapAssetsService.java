/*
 * Runs on the IntentService worker thread, walking the map floor rows and downloading each floor
 * plan whose local file is missing. Files already present are never fetched again; a failed
 * download is only logged and the loop goes on to the next floor.
 */
package com.meldavo.service;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapUtils;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;

/**
 * Downloads the floor plans of the current event that are not on the device yet, from the
 * content server: GET {api_host}/v1/networks/{api_key}/events/{event uuid}/maps/{location uuid}.pdf
 */
public class DownloadMapAssetsService extends IntentService {

	public DownloadMapAssetsService() {
		super("DownloadMapAssetsService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		EventsManager eventsManager = EventsManager.getInstance();
		Event event = eventsManager.getCurrentEvent();
		// Without a current event or an API host no URL can be formed, so nothing is fetched.
		if (event == null || TextUtils.isEmpty(eventsManager.getNetworkApiHost())) {
			return;
		}
		Cursor floors = MapUtils.getMapFloorsCursor(this);
		if (floors == null) {
			return;
		}
		while (floors.moveToNext()) {
			ContentValues floor = new ContentValues();
			DatabaseUtils.copyCursorToContentValues(floors, floor);
			File map = new File(MapUtils.getMapLocationPath(floor));
			if (!map.exists()) {
				// The remote file name is the local file's name, so a floor stored as ab12.pdf is
				// requested as .../maps/ab12.pdf.
				String url = eventsManager.getNetworkApiHost() + "/v1/networks/" + eventsManager.getNetworkApiKey()
						+ "/events/" + event.getUuid() + "/maps/" + map.getName();
				if (!PackageManager.download(url, map, null)) {
					LoggingUtils.logd("Map " + map.getName() + " not downloaded");
				}
			}
		}
		floors.close();
	}
}
