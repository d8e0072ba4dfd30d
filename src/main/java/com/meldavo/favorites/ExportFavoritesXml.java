/*
 * Builds the favourites list XML in memory and shares it as plain text. generateAndSendXml calls
 * generateXml, which reads the current event row for the root's two attributes. It then writes one
 * child element per favourite booth, followed by one per favourite session, through
 * addExternalIds. Any exception along the way is logged and shown as a short toast instead of
 * sharing.
 */
package com.meldavo.favorites;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Xml;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.utils.Utils;

import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

/**
 * Exports the attendee's favourite booths and sessions as the trade-fair list XML that
 * ImportFavoritesXmlScannerTask reads: a "merkliste" root with the event's "jahr" and "messe",
 * a "kundennummer" per booth and a "Veranstaltung" per session (their external ids), and hands it
 * on to be sent.
 */
public class ExportFavoritesXml {

	private final FragmentActivity activity;
	private final String attendeeUuid;

	public ExportFavoritesXml(FragmentActivity activity, String attendeeUuid) {
		this.activity = activity;
		this.attendeeUuid = attendeeUuid;
	}

	public void generateAndSendXml() {
		try {
			Utils.share(activity, generateXml(), LocalizationManager.getString("menu_section_your_event_favorites"));
		} catch (Exception e) {
			LoggingUtils.logMessage("Favourites XML export failed", e);
			Toast.makeText(activity, LocalizationManager.getString("export_failed"), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Serializes into a StringWriter, so the whole document ends up as one string, and the
	 * declaration states UTF-8 and standalone. Booth elements always come before session elements.
	 */
	String generateXml() throws Exception {
		ContentValues event = DBQueriesProvider.getDBEventQuery().toContentValues(activity);
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "merkliste");
		// String.valueOf turns a missing column value into the text "null", so both attributes are
		// always written.
		serializer.attribute("", "jahr", String.valueOf(event.getAsString(EntityColumns.EVENT.KM_JAHR)));
		serializer.attribute("", "messe", String.valueOf(event.getAsString(EntityColumns.EVENT.KM_VERANSTALTUNGSNUMMER)));
		addExternalIds(serializer, DatabaseEntityAliases.BOOTH, "kundennummer");
		addExternalIds(serializer, DatabaseEntityAliases.SESSION, "Veranstaltung");
		serializer.endTag("", "merkliste");
		serializer.endDocument();
		return writer.toString();
	}

	/**
	 * Writes <tag>id</tag> for each favourite row with a non-empty external id and skips rows
	 * without one. A null cursor writes nothing for this entity.
	 */
	private void addExternalIds(XmlSerializer serializer, DatabaseEntityAliases alias, String tag) throws Exception {
		Cursor cursor = DBQueriesProvider.getFavoritesQueryForEntity(activity, alias, attendeeUuid).toCursor(activity);
		if (cursor == null) {
			return;
		}
		while (cursor.moveToNext()) {
			String externalId = cursor.getString(cursor.getColumnIndex(EntityColumns.EXTERNAL_ID));
			if (externalId != null && !externalId.isEmpty()) {
				serializer.startTag("", tag).text(externalId).endTag("", tag);
			}
		}
		cursor.close();
	}
}
