package com.meldavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.main.EventsListActivity;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.editprofile.EditProfileFragment;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/**
 * The start command (README, "Start"): runs the app as a user opens it, with the server
 * replacement on this machine: the launcher with its first-launch extraction, the login screen
 * where it signs in as the account of the settings "start.email" and "start.password" (default:
 * the sample attendee, README), the first event from the events list with its EULA accepted, its home screen, then the meglinks of the setting
 * "meglinks" (comma-separated), one after the other. For every screen it prints the texts shown
 * and saves a screenshot in the folder of the setting "start.out" (default target/start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    private final File out = new File(System.getProperty("start.out", "target/start"));
    private int screens;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EventsListActivity list = SampleEvent.launch(app).get();
        idle(3);
        show(list, "login");
        SampleEvent.signIn(list, System.getProperty("start.email", SampleEvent.EMAIL), System.getProperty("start.password", SampleEvent.PASSWORD));
        idle(3);
        show(list, "events");

        ListView events = list.findViewById(com.meldavo.R.id.events_list);
        events.performItemClick(events.getAdapter().getView(0, null, events), 0, 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        if (eula != null && eula.isShowing()) {
            eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle(5);
        if (FragmentUtils.getLastFragmentFromStack(main) instanceof EditProfileFragment) {
            show(main, "profile");
            SampleEvent.closeFirstVisitProfile(main);
        }
        show(main, "home");

        for (String meglink : System.getProperty("meglinks", "").split(",")) {
            if (!meglink.trim().isEmpty()) {
                FragmentLauncher.handleMeglink(main, "", meglink.trim(), 0, null);
                idle(3);
                show(main, meglink.trim().replaceAll("[^A-Za-z0-9]+", "_"));
            }
        }
        StubServer.stop();
    }

    private static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /**
     * Prints the texts of the activity's window and saves it as a PNG.
     */
    private void show(Activity activity, String name) throws Exception {
        View window = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // after drawing, when lists have laid out their rows
        printTexts(window);
        out.mkdirs();
        File png = new File(out, (++screens) + "-" + name + ".png");
        try (OutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("(screenshot " + png.getPath() + ")");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
