/*
 * Exercises the survey screens under Robolectric. The tests fill a survey page by page, open it on
 * a deep-linked question, keep the user's own answers after viewing another attendee's profile,
 * and round-trip a one-cell matrix answer. A last test parses matrix and dropdown JSON with Gson
 * and checks the answer JSON. The tests that use the stub server write its data files and make
 * sure it is running; it is stopped after each test. Survey state is invalidated before a screen
 * opens so it is loaded again. Small helpers wait for conditions while driving the main looper,
 * read views from the front fragment, write data files and call the API with a session token.
 */
package com.meldavo.nativenetworking.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.GsonBuilder;
import com.meldavo.R;
import com.meldavo.SampleEvent;
import com.meldavo.database.MySurveyState;
import com.meldavo.database.Survey;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.SurveyDetailViewFragment;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The sample event's survey filled in page by page, its answers on the server and on the profile. */
@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    /**
     * ME is the attendee the first two tests log in directly; the matrix test's survey uses
     * MATRIX, and MIA and OLGA are the two attendees of the profile tests.
     */
    private static final String ME = "a77e0001-0000-4000-8000-0000000000bb";
    private static final String SURVEY = "5a4e0001-0000-4000-8000-000000000001";
    private static final String MIA = "a77e0001-0000-4000-8000-0000000000cc";
    private static final String OLGA = "a77e0001-0000-4000-8000-0000000000dd";
    private static final String MATRIX = "5a4e0002-0000-4000-8000-000000000002";

    // a new server for each test: nothing that another test published
    @After
    public void stopServer() {
        StubServer.stop();
    }

    @Test
    public void aSurveyFilledPageByPageReachesTheServerAndTheProfile() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        EventsManager manager = SampleEvent.open(context);

        StubServer server = StubServer.start();
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        // The session file's name is the token: setSessionToken below and the X-Session-Token
        // header in get() must use the same value, or the session does not resolve to ME.
        write(server.dataFile(network + "/sessions/survey-session.json"), "{\"attendee_uuid\": \"" + ME + "\"}");
        write(server.dataFile(network + "/accounts/" + ME + ".json"), "{\"attendee_uuid\": \"" + ME + "\"}");
        write(server.dataFile(network + "/attendee_records/" + ME + ".json"), "{\"uuid\": \"" + ME + "\", \"first_name\": \"Sue\", \"last_name\": \"Vey\"}");
        NativeNetworkingManager.getInstance(context).setSessionToken("survey-session");
        JSONObject me = new JSONObject("{\"uuid\": \"" + ME + "\", \"first_name\": \"Sue\", \"last_name\": \"Vey\"}");
        // The attendee is set as logged in directly, with no sign-in screen.
        manager.setLoggedAttendee(Attendee.attendeeFromJSON(context, me, null), me);

        // Cleared so survey state from an earlier test is not reused.
        MySurveyState.invalidateSurveyState();
        // A bare FragmentActivity hosts the survey fragment, not the app's MainActivity.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SurveyDetailViewFragment survey = SurveyDetailViewFragment.getInstance(
                String.format("meglink://events/%s/surveys/%s", manager.getCurrentEvent().getUuid(), SURVEY));
        // commitNow adds the fragment at once, and the following call also runs delayed UI tasks,
        // such as the automatic move to the next page.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, survey).commitNow();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // it opens on the first unanswered question, a single choice that moves on by itself
        RadioGroup choices = survey.getView().findViewById(R.id.surveyradiogroup);
        // Picks the second choice; the expected answers below show that as the first question's
        // answer.
        choices.getChildAt(1).performClick();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        EditText comment = survey.getView().findViewById(R.id.survey_text_answer);
        comment.setText("More coffee");
        // The Done editor action submits the text answer.
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // Compared as an exact string, so key order and spacing in the server's JSON must match.
        String answers = "{\"5a4e0001-q1\":\"It was fine\",\"5a4e0001-q2\":\"More coffee\"}";
        await(() -> answers.equals(get(context, network + "/surveys/" + SURVEY + "/answers")));

        // The answers are read back from the profile the server returns, through the attendee's
        // survey payload, and not from the screen.
        Attendee profile = Attendee.attendeeFromJSON(context, new JSONObject(get(context, network + "/attendees/" + ME)), null);
        SurveyState shown = SurveyState.getInstanceForSurvey(context, ME, SURVEY, profile.getSurveyAnswerJsonPayload(), false);
        assertEquals("It was fine", shown.getData().getQuestionByUUID("5a4e0001-q1").getAnswer().getValue());
        assertEquals("More coffee", shown.getData().getQuestionByUUID("5a4e0001-q2").getAnswer().getValue());
    }

    @Test
    public void aMeglinkToOneQuestionOpensTheSurveyOnThatQuestion() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        EventsManager manager = SampleEvent.open(context);
        JSONObject me = new JSONObject("{\"uuid\": \"" + ME + "\", \"first_name\": \"Sue\", \"last_name\": \"Vey\"}");
        manager.setLoggedAttendee(Attendee.attendeeFromJSON(context, me, null), me);
        MySurveyState.invalidateSurveyState();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // This meglink has no event part and names the question after "/question/".
        SurveyDetailViewFragment survey = SurveyDetailViewFragment.getInstance("meglink://surveys/" + SURVEY + "/question/5a4e0001-q2");
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, survey).commitNow();
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();

        // the second question's page (after the intro and the first question's), though the first has no answer yet
        assertEquals(2, ((ViewPager) survey.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void viewingAnotherAttendeesProfileLeavesTheUsersOwnAnswers() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        String event = SampleEvent.open(context).getCurrentEvent().getUuid();
        StubServer server = StubServer.start();
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        // The account holds email and password for the sign-in screen, and its events list names
        // the sample event.
        write(server.dataFile(network + "/accounts/" + MIA + ".json"), new JSONObject().put("attendee_uuid", MIA)
                .put("email", "mia@example.org").put("password", "miaspass").put("events", new JSONArray().put(event)).toString());
        write(server.dataFile(network + "/attendee_records/" + MIA + ".json"), "{\"uuid\": \"" + MIA + "\", \"first_name\": \"Mia\", \"last_name\": \"Me\"}");
        // Olga's profile carries her answers, and the organiser has put the survey on attendee profiles
        String hers = new JSONObject().put("5a4e0001-q1", "Not at all").put("5a4e0001-q2", "More demos").toString();
        write(server.dataFile(network + "/attendee_records/" + OLGA + ".json"), new JSONObject().put("uuid", OLGA).put("first_name", "Olga")
                .put("last_name", "Other").put("survey_answer_json_payload", new JSONArray().put(new JSONObject().put("answers_json", hers)).toString()).toString());
        // A version 2 detail-screens package whose attendee sections include the survey section.
        SampleEvent.put(NativeNetworkingManager.getInstance(context).getApiHost() + network + "/events/" + event + "/packages/android_detail_screens/2.tar",
                SampleEvent.tar("package.json", "{\"version\": 2, \"config\": {\"attendee_sections\": \"ImageAndTitle,survey\"}}"));
        MySurveyState.invalidateSurveyState();
        MainActivity main = SampleEvent.startSignedIn(context, "mia@example.org", "miaspass");
        // Waits until that package's config is active.
        await(() -> Arrays.asList(CurrentEventConfigurationProvider.getDetailScreensAttendeesTabs()).contains("survey"));

        // Mia answers the first question of her survey
        String survey = "meglink://surveys/" + SURVEY;
        FragmentLauncher.handleMeglink(main, "", survey, 0, null);
        // its pages show once an update check that is running has ended ("please wait" until then)
        ((RadioGroup) awaitShowing(main, R.id.surveyradiogroup)).getChildAt(1).performClick();
        // Answers are stored per attendee, in a file named after the user.
        File mine = server.dataFile(network + "/surveys/" + SURVEY + "/answers/" + MIA + ".json");
        await(() -> mine.isFile() && new String(Files.readAllBytes(mine.toPath()), StandardCharsets.UTF_8).contains("It was fine"));

        // Olga's profile, with her answers in its survey section
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/" + OLGA, 0, null);
        await(() -> FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.survey_recycler) != null);

        // Mia's survey again, with her own answers: it opens on the question she left open, empty
        FragmentLauncher.handleMeglink(main, "", survey, 0, null);
        awaitShowing(main, R.id.surveyradiogroup);
        View screen = FragmentUtils.getLastFragmentFromStack(main).getView();
        EditText comment = screen.findViewById(R.id.survey_text_answer);
        // Checked for null first, so a missing text field fails with this message rather than an
        // exception.
        assertTrue("her survey opens on the question she left open", comment != null && comment.isShown());
        assertEquals("", comment.getText().toString());
        RadioGroup choices = screen.findViewById(R.id.surveyradiogroup);
        // The checked choice is still the user's own answer, not the other attendee's.
        assertEquals("It was fine", ((RadioButton) choices.findViewById(choices.getCheckedRadioButtonId())).getText().toString());
    }

    @Test
    public void aMatrixAnswerOfOneCellReachesTheServerAndShowsYesAgain() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        Event event = SampleEvent.open(context).getCurrentEvent();
        StubServer server = StubServer.start();
        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String network = "/v1/networks/" + NativeNetworkingManager.getInstance(context).getApiKey();
        // the organiser's matching survey, a matrix of topics, in the event's data package, with the survey on attendee profiles
        File database = new File(context.getCacheDir(), "database.sqlite");
        Files.copy(((DataConfiguration) event.getConfiguration("android_data")).getDatabaseFile().toPath(), database.toPath());
        SQLiteDatabase data = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A matrix question with four rows and three columns: two checkbox columns whose only
        // choice is "yes", and a radio column of two levels.
        data.execSQL("INSERT INTO SURVEY (uuid, title, type, survey_data) VALUES (?, 'Topics', 'survey', ?)", new Object[]{MATRIX, "{\"pages\": [{\"elements\": [{\"type\": \"matrixdropdown\","
                + " \"name\": \"5a4e0002-interests\", \"columns\": [{\"name\": \"offer\", \"title\": \"I can offer\", \"cellType\": \"checkbox\", \"choices\": [\"yes\"]},"
                + " {\"name\": \"seek\", \"title\": \"I am looking for\", \"cellType\": \"checkbox\", \"choices\": [\"yes\"]},"
                + " {\"name\": \"level\", \"title\": \"My level\", \"cellType\": \"radiogroup\", \"choices\": [\"basic\", \"expert\"]}], \"rows\": [{\"value\": \"5a4e0002-row-ai\", \"text\": \"Machine learning\"},"
                + " {\"value\": \"5a4e0002-row-robotics\", \"text\": \"Robotics\"}, {\"value\": \"5a4e0002-row-logistics\", \"text\": \"Logistics\"}, {\"value\": \"5a4e0002-row-design\", \"text\": \"Product design\"}]}]}]}"});
        // Closed before the file's bytes are read into the package.
        data.close();
        String packages = host + network + "/events/" + event.getUuid() + "/packages/";
        SampleEvent.put(packages + "android_data/2.tar", SampleEvent.tar("package.json", "{\"version\": 2, \"config\": {}, \"files\": [\"database.sqlite\"]}", "database.sqlite", Files.readAllBytes(database.toPath())));
        SampleEvent.put(packages + "android_detail_screens/2.tar", SampleEvent.tar("package.json", "{\"version\": 2, \"config\": {\"attendee_sections\": \"ImageAndTitle,survey\"}}"));
        // The matching_survey response names MATRIX, which the wait below checks as the default
        // survey.
        SampleEvent.put(host + network + "/events/" + event.getUuid() + "/matching_survey", ("{\"matching_survey_uuid\": \"" + MATRIX + "\"}").getBytes(StandardCharsets.UTF_8));
        // One cell only: the first row's "offer" column set to "yes". The other attendee is given
        // the same answer, which is what the green check below relies on.
        String answer = "{\"5a4e0002-interests\":{\"5a4e0002-row-ai\":{\"offer\":\"yes\"}}}";
        write(server.dataFile(network + "/attendee_records/" + OLGA + ".json"), new JSONObject().put("uuid", OLGA).put("first_name", "Olga")
                .put("last_name", "Other").put("survey_answer_json_payload", new JSONArray().put(new JSONObject().put("answers_json", answer)).toString()).toString());
        MySurveyState.invalidateSurveyState();
        MainActivity main = SampleEvent.startSignedIn(context, SampleEvent.EMAIL, SampleEvent.PASSWORD);
        String anna = EventsManager.getInstance().getLoggedAttendeeUuid();
        // the package is installed and the matching survey's answer, which opens a screen of its own, is in
        await(() -> Survey.getSurveyFromDB(main, MATRIX) != null && MATRIX.equals(Utils.getDefaultSurveyUUID(main)));
        // One more second of clock lets the screen that opened on its own settle before the
        // meglink.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // Anna ticks a single cell: Machine learning, "I can offer"
        FragmentLauncher.handleMeglink(main, "", "meglink://surveys/" + MATRIX, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Page 0 is the first row's page.
        await(() -> page(main, 0) != null);
        View row = page(main, 0);
        // Yes is picked first, then the first cell of the row's first group.
        row.findViewById(R.id.yesButton).performClick();
        ((ViewGroup) ((ViewGroup) row.findViewById(R.id.surveymatrixgroup)).getChildAt(0)).getChildAt(0).performClick();
        File kept = server.dataFile(network + "/surveys/" + MATRIX + "/answers/" + anna + ".json");
        // The kept file must equal the answer byte for byte.
        await(() -> kept.isFile() && answer.equals(new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8)));

        // her profile's survey section shows it
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/" + anna, 0, null);
        await(() -> "Machine learning".equals(shown(main, R.id.survey_question_title)));

        // Olga, who offers it too, shows it in green
        FragmentLauncher.handleMeglink(main, "", "meglink://attendees/" + OLGA, 0, null);
        await(() -> "Machine learning".equals(shown(main, R.id.survey_question_title)));
        View shared = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.survey_question_container);
        // Casts the container's background to GradientDrawable and compares its stroke color.
        assertEquals(ContextCompat.getColor(main, R.color.dark_green), shadowOf((GradientDrawable) shared.getBackground()).getStrokeColor());

        // her survey again, on Machine learning: Yes and the ticked column
        FragmentLauncher.handleMeglink(main, "", "meglink://surveys/" + MATRIX, 0, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> page(main, 0) != null);
        row = page(main, 0);
        assertTrue("Yes", ((CompoundButton) row.findViewById(R.id.yesButton)).isChecked());
        CompoundButton offer = (CompoundButton) ((ViewGroup) ((ViewGroup) row.findViewById(R.id.surveymatrixgroup)).getChildAt(0)).getChildAt(0);
        assertEquals("I can offer", offer.getText().toString());
        assertTrue(offer.isChecked() && offer.isShown());

        // her profile's edit screen: its survey link opens the survey
        FragmentLauncher.handleMeglink(main, "", "meglink://networking/my_profile", 0, null);
        // Two seconds of clock each for the profile screen to open and for the switch to show the
        // edit view.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        main.findViewById(R.id.switch_button).performClick();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("Go to the survey", shown(main, R.id.edit_take_to_survey));
        FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.edit_take_to_survey).performClick();
        await(() -> page(main, 0) != null);
        // Only the meglink's ending is checked, since the survey can be opened by a longer
        // meglink.
        assertTrue(FragmentUtils.getLastFragmentFromStack(main).getFragmentMegLink().endsWith("/surveys/" + MATRIX));
    }

    /** Runs the app, its clock going on, until the view with this id shows on the screen in front; that view. */
    private static View awaitShowing(FragmentActivity main, int id) throws Exception {
        // Each pass moves the clock 100 ms, because await's own idle runs only tasks due now.
        await(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return showing(main, id) != null;
        });
        return showing(main, id);
    }

    /** The view with this id on the screen in front while it shows, or null. */
    private static View showing(FragmentActivity main, int id) {
        View screen = FragmentUtils.getLastFragmentFromStack(main).getView();
        View view = screen == null ? null : screen.findViewById(id);
        // isShown is true only when the view and all its ancestors are visible.
        return view != null && view.isShown() ? view : null;
    }

    /** The text of the view with this id on the screen in front, or null. */
    private static String shown(FragmentActivity main, int id) {
        // Unlike showing(), this assumes the front fragment has a view.
        TextView view = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /** The view of the open survey's page with this id (a matrix question has a page for each row). */
    private static View page(FragmentActivity main, int pageId) {
        for (Fragment page : FragmentUtils.getLastFragmentFromStack(main).getChildFragmentManager().getFragments()) {
            // The default of -1 keeps a page without a pageId from matching page 0.
            if (page.getArguments() != null && page.getArguments().getInt("pageId", -1) == pageId) {
                return page.getView();
            }
        }
        return null;
    }

    @Test
    public void matrixAnswersAreValidJsonAndChoicesShowTheirTexts() throws Exception {
        // Only fields marked with Expose are read from the JSON.
        SurveyData data = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().fromJson("{\"pages\": [{\"elements\": ["
                + "{\"type\": \"matrix\", \"name\": \"m\", \"columns\": [{\"value\": \"c1\", \"text\": \"One\"}, {\"value\": \"c2\"}],"
                + " \"rows\": [{\"value\": \"r1\"}, {\"value\": \"r2\"}]},"
                + "{\"type\": \"dropdown\", \"name\": \"d\", \"choices\": [{\"value\": \"v1\", \"text\": \"First\"}]}]}]}", SurveyData.class);
        // Pages are built here, before screens or questions are looked up; r2, the second row,
        // gets row index 1.
        data.extrapolatePages();
        assertEquals(1, data.getScreenForUUID("r2").rowIx);
        SurveyQuestion matrix = data.getQuestionByUUID("m");
        // Sets row 1 to the second column's value and row 0 to the first column's, out of order;
        // the checks below show each row kept its own value.
        matrix.setAnswerValue(1, 1, matrix.getColumns().get(1).getValue());
        matrix.setAnswerValue(0, 0, matrix.getColumns().get(0).getValue());
        // getAnswerJSON yields a member without braces, so it is wrapped to parse.
        JSONObject rows = new JSONObject("{" + matrix.getAnswerJSON() + "}").getJSONObject("m");
        assertEquals(2, rows.length());
        assertEquals("c1", rows.getString("r1"));
        assertEquals("c2", rows.getString("r2"));
        // Only the first column has a text; its title is that text.
        assertEquals("One", matrix.getColumns().get(0).getTitle());
        assertEquals("First", data.getQuestionByUUID("d").getChoicesTexts().get(0));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String get(Application context, String path) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(NativeNetworkingManager.getInstance(context).getApiHost() + path).openConnection();
        // Sends the same token the first test registers as a session file.
        get.setRequestProperty("X-Session-Token", "survey-session");
        try (InputStream in = get.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Gives up after 20 seconds; idleMainLooper() with no duration runs only tasks that are
     * already due, without moving the clock.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long giveUp = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < giveUp);
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }
}
