/*
 * Drives BadgePreviewDialog in a Robolectric activity with native graphics. The stub server serves
 * JSON files written for the desk account, the attendee record and the event's badge
 * configuration. The first test waits for the configuration and a stored printer address, checks
 * the fields on the badge, prints, waits for success and then waits for the dialog to close. The
 * second test recreates the host activity and checks that the restored dialog still shows the
 * attendee.
 */
package com.meldavo.printing;

import static com.meldavo.favorites.FavoritesJobsTest.await;
import static com.meldavo.favorites.FavoritesJobsTest.openSampleEventLoggedIn;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Badge preview and print at the check-in desk, with the server's badge config and the printer stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BadgePreviewDialogTest {

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    @Test
    public void theBadgeShowsTheConfiguredFieldsAndPrintsThenChecksTheAttendeeIn() throws Exception {
        Application context = openSampleEventLoggedIn("desk-1", "desk-session");
        String event = EventsManager.getInstance().getCurrentEvent().getUuid();
        // Paths for the network on the stub server sit under the networking manager's API key.
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        // The account file for desk-1, the user opened just above.
        write(network + "/accounts/desk-1.json", "{\"attendee_uuid\": \"desk-1\", \"email\": \"check-in@eventhost.example\"}");
        write(network + "/attendee_records/anna-1.json", "{\"uuid\": \"anna-1\", \"first_name\": \"Anna\", \"last_name\": \"Berg\"}");
        // All files are written before the dialog opens, so its first requests find them.
        write("/v1/events/" + event + "/badge_config", "{\"coffee_code\": \"3[1,3]\", \"qr_code_value\": \"{uuid}\","
                + " \"printer_paper_size\": \"62\", \"printer_ip_address\": \"{wifi}\", \"printer_model\": \"QL-820NWB\"}");

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The title Dr. is put before the first name on the badge, as the first assertion below
        // shows.
        Attendee anna = new Attendee("anna-1", "Dr.", "Dr. Anna Berg", "Anna", "Berg", "Acme", null, null, null,
                null, null, null, null, "yes", null, null, null, null, null, null, null, null);
        BadgePreviewDialog dialog = new BadgePreviewDialog(anna);
        dialog.show(activity.getSupportFragmentManager(), "badgePreview");

        // The config arrives, Wi-Fi discovery finds the printer, and the badge is filled.
        await(() -> dialog.getView() != null && dialog.getView().findViewById(R.id.submit_btn).isEnabled()
                && "127.0.0.1".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("address", "")));
        // The view is read only after the wait, once the submit button is enabled and the printer
        // address is saved.
        View view = dialog.getView();
        // The title is joined to the first name, giving Dr. Anna, while the last name stands
        // alone.
        assertEquals("Dr. Anna", text(view, R.id.badge_attendee_first_name));
        assertEquals("Berg", text(view, R.id.badge_attendee_last_name));
        assertEquals("Acme", text(view, R.id.badge_attendee_company));
        assertEquals(View.VISIBLE, view.findViewById(R.id.badge_image_dinner).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.badge_image_qrcode).getVisibility());
        // The codes are collected as a set because the test fixes which codes appear, not which
        // cup shows which code.
        Set<String> codes = new HashSet<>();
        for (int id : new int[] { R.id.coffee_cup_0, R.id.coffee_cup_1, R.id.coffee_cup_2 }) {
            codes.add(text(view, id));
        }
        assertEquals(Set.of("1", "2", "3"), codes);
        assertEquals(View.GONE, view.findViewById(R.id.coffee_cup_3).getVisibility());

        // Printing goes to the address found above, and the status text turns to Succeeded when it
        // is done.
        view.findViewById(R.id.submit_btn).performClick();
        await(() -> "Succeeded".equals(text(view, R.id.printer_status)));
        // The check-in on the server closes the dialog.
        await(() -> !dialog.isAdded());
    }

    @Test
    public void theBadgeOfTheAttendeeStaysWhenTheDeviceTurns() throws Exception {
        openSampleEventLoggedIn("desk-1", "desk-session");
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        Attendee anna = new Attendee("anna-1", "Dr.", "Dr. Anna Berg", "Anna", "Berg", "Acme", null, null, null,
                null, null, null, null, "yes", null, null, null, null, null, null, null, null);
        new BadgePreviewDialog(anna).show(host.get().getSupportFragmentManager(), "badgePreview");
        // Idling for one second lets the dialog attach and begin loading before the activity is
        // recreated.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Recreating destroys and rebuilds the activity as a rotation would, and the fragment
        // manager restores the dialog under its tag.
        host.recreate();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BadgePreviewDialog dialog = (BadgePreviewDialog) host.get().getSupportFragmentManager().findFragmentByTag("badgePreview");
        // The restored dialog is a fresh instance made by the fragment manager, not by the
        // constructor. So the last name shows again only if the attendee survived the recreation.
        await(() -> "Berg".equals(text(dialog.getView(), R.id.badge_attendee_last_name)));
    }

    /**
     * Reads the text of the TextView with the given id. A missing id leads to a
     * NullPointerException.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * StubServer.start() returns the server, whose dataFile maps a request path to a local file.
     * Parent folders are created before the JSON is written to that file.
     */
    private static void write(String path, String json) throws Exception {
        File file = StubServer.start().dataFile(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }
}
