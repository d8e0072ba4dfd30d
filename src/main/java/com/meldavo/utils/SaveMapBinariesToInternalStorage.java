package com.meldavo.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.MapUtils;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies the floor plans that the current event's data package ships (android_data/maps/*.pdf)
 * to the folder the map reads them from, replacing older copies.
 */
public class SaveMapBinariesToInternalStorage extends AsyncTask<Void, Void, Void> {

	/**
	 * The paths come from the current event, so the context is not needed.
	 */
	public SaveMapBinariesToInternalStorage(Context context) {
	}

	@Override
	protected Void doInBackground(Void... params) {
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event == null) {
			return null;
		}
		File[] maps = new File(PackageManager.getInstance().getSubpackageDirectory(event.getIdentifier(), "android_data"), "maps").listFiles();
		if (maps != null) {
			MapUtils.getMapsDirectory().mkdirs();
			for (File map : maps) {
				try (InputStream in = new FileInputStream(map);
					 OutputStream out = new FileOutputStream(new File(MapUtils.getMapsDirectory(), map.getName()))) {
					byte[] buffer = new byte[16384];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} catch (IOException e) {
					LoggingUtils.logMessage("Map " + map.getName() + " not saved", e);
				}
			}
		}
		return null;
	}
}
