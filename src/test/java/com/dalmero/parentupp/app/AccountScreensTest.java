/*
 * Robolectric end-to-end tests of the account screens against a local school server. Each test
 * gets fresh shared state pointed at a newly started server, selects the "ICA" school, and stops
 * the server afterwards. Screens are driven by clicks or by editing the form JSON directly.
 * Replies that arrive on background threads are awaited with waitFor before the latest alert, the
 * stored credentials and the started intents are checked.
 */
package com.dalmero.parentupp.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import app.core.AppUtils;
import app.core.ProviderInfo;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import schoolserver.SchoolServer;

import static com.dalmero.parentupp.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    AppDataManager appState;
    SchoolServer server;
    ProviderInfo school;

    @Before
    public void setUp() throws Exception {
        // Fresh state for each test keeps stored credentials and students from one test out of the
        // next.
        appState = AppTestSupport.freshState();
        server = SchoolServer.start();
        AppTestSupport.pointSchoolsAt(appState, server);
        school = appState.findSchool("ICA");
        appState.selectedSchool = school;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // Returning "" when there is no dialog yet lets waitFor predicates poll before the first
        // alert appears.
        return alert == null ? "" : shadowOf(alert).getMessage().toString();
    }

    private static String alertTitle() {
        // Unlike alertMessage this has no null guard, so call it only after a dialog is shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private static void pressOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs what the click queued, such as starting the next screen or
        // finishing, before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every call builds a new LoginActivity for "ICA", so each attempt starts from a clean screen;
     * button selects go, reset or register.
     */
    private LoginActivity login(String email, String password, int button) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("scode", "ICA")).setup().get();
        ((EditText) activity.findViewById(R.id.login_username_field)).setText(email);
        ((EditText) activity.findViewById(R.id.login_password_field)).setText(password);
        activity.findViewById(button).performClick();
        return activity;
    }

    private MultipurposeActivity openForm() {
        return Robolectric.buildActivity(MultipurposeActivity.class, new Intent().putExtra("scode", "ICA")).setup().get();
    }

    @Test
    public void loginWarnsStoresTheAccountMergesStudentsAndOpensTheAddStudentForm() throws Exception {
        // These two checks happen locally, so the alert is present at once without waiting.
        login("ab", "", R.id.login_go_button);
        assertEquals("Please enter your email and password.", alertMessage());
        login("parent@example", "secret1", R.id.login_go_button);
        assertEquals("Please enter a valid email address.", alertMessage());
        login("parent@example.com", "wrong", R.id.login_go_button);
        waitFor(() -> alertMessage().equals("The email or password is incorrect."));
        // A rejected login leaves the school's count at 8.
        assertEquals(8, school.getCount().intValue());

        LoginActivity activity = login("parent@example.com", "secret1", R.id.login_go_button);
        waitFor(() -> alertMessage().startsWith("Maria Clara Reyes,\nJose Reyes"));
        // The email and password are kept in the school's hours and fax properties, and the count
        // drops to 0.
        assertEquals("parent@example.com", school.getHours());
        assertEquals("secret1", school.getFax());
        assertEquals(0, school.getCount().intValue());
        assertEquals(2, appState.getStudents().size());
        pressOk();
        // After OK, the next screen is the form holding the add-student reply, recognised by its
        // search row.
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultipurposeActivity.class.getName(), form.getComponent().getClassName());
        assertTrue(appState.studentJson.toString().contains("cellSearchView"));

        // With "fcode" 1 and empty fields, pressing go ends with the login screen finishing.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("scode", "ICA").putExtra("fcode", 1)).setup().get();
        again.findViewById(R.id.login_go_button).performClick();
        waitFor(again::isFinishing);
    }

    @Test
    public void forgotPasswordShowsTheServersReply() throws Exception {
        login("parent@example", "", R.id.login_reset_button);
        assertEquals("Please enter a valid email address.", alertMessage());
        login("nobody@example.com", "", R.id.login_reset_button);
        waitFor(() -> alertMessage().equals("No account uses nobody@example.com."));
        login("parent@example.com", "", R.id.login_reset_button);
        waitFor(() -> alertMessage().equals("Password reset instructions were sent to parent@example.com."));
    }

    @Test
    public void registeringAParentPrefillsTheFormAndKeepsTheCredentials() throws Exception {
        ProviderInfo other = appState.findSchool("BEA");
        other.setHours("parent@example.com");
        other.setSocialLinks("Ana", "Reyes", "", "", "0917", "");
        LoginActivity activity = login("", "", R.id.login_register_button);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The first-name row is filled from the first social link stored on the other school.
        assertEquals("Ana", rowWithTag("firstName").optString("Value"));

        MultipurposeActivity form = openForm();
        ListView rows = form.findViewById(R.id.form_list);
        // The last item is the register action, and its click posts the form through FormBuilder.
        Button register = (Button) rows.getAdapter().getView(rows.getAdapter().getCount() - 1, null, rows);
        // Editing the row JSON works because the shown form and studentJson are the same object,
        // which buildRequest copies when posting.
        rowWithTag("newPassword").put("Value", "pw1234");
        register.performClick();
        // The first post is refused because the user name is taken; changing only that row lets
        // the second post succeed.
        waitFor(() -> alertMessage().equals("parent@example.com is already registered."));
        pressOk();

        rowWithTag("userName").put("Value", "new@example.com");
        register.performClick();
        waitFor(() -> alertMessage().equals("Your account was created."));
        // Success replaces the school's stored credentials with the new ones.
        assertEquals("new@example.com", school.getHours());
        assertEquals("pw1234", school.getFax());
        assertEquals(0, school.getCount().intValue());
        pressOk();
        // A reply with status 0 closes the form once OK is pressed.
        assertTrue(form.isFinishing());
    }

    private JSONObject rowWithTag(String tag) {
        // Only the first section is searched, and null means no row there carries the tag.
        JSONObject section = appState.studentJson.optJSONArray("sections").optJSONObject(0);
        for (int i = 0; i < section.optJSONArray("rows").length(); i++) {
            if (section.optJSONArray("rows").optJSONObject(i).optString("dataTag").equals(tag)) {
                return section.optJSONArray("rows").optJSONObject(i);
            }
        }
        return null;
    }

    @Test
    public void choosingASchoolTogglesFiltersAlertsAndOpensLoginOrTheAddStudentForm() throws Exception {
        ActivityController<SelectSchoolActivity> controller = Robolectric.buildActivity(SelectSchoolActivity.class).setup();
        SelectSchoolActivity activity = controller.get();
        ListView list = activity.findViewById(R.id.schoolList);
        int all = appState.getSchools().size();
        assertEquals(all, list.getAdapter().getCount());
        activity.findViewById(R.id.toggleButton).performClick();
        // The toggled filter hides every school here, and a second press restores the list.
        assertEquals(0, list.getAdapter().getCount());
        activity.findViewById(R.id.toggleButton).performClick();

        EditText search = activity.findViewById(R.id.searchField);
        search.setText("Institution 4");
        // The test waits for the filter to settle on the 10 matches headed by "Institution 40".
        waitFor(() -> list.getAdapter().getCount() == 10 && ((ProviderInfo) list.getAdapter().getItem(0)).getCode().equals("Institution 40"));
        activity.findViewById(R.id.clearButton).performClick();
        waitFor(() -> list.getAdapter().getCount() == all);

        click(activity, list, appState.findSchool("SSM"));
        // Each refusal is an alert whose title and message depend on the school's state, and a
        // phone of "Closed" gives the not-usable one.
        assertEquals("This school is currently unavailable.", alertMessage());
        assertEquals("School Unavailable", alertTitle());
        appState.findSchool("BEA").setPhone("Closed");
        click(activity, list, appState.findSchool("BEA"));
        assertEquals("This school can not be used at this time.", alertMessage());
        assertEquals("School Not Usable", alertTitle());

        click(activity, list, school);
        // With its count still nonzero, the school opens the login screen with "fcode" 0. After
        // the count is set to 0 below, the same tap opens the form instead.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("ICA", login.getStringExtra("scode"));
        assertEquals(0, login.getIntExtra("fcode", -1));

        // back from login without a stop, the list takes taps again; a second tap while the
        // first school loads leaves that school chosen
        controller.pause().resume();
        school.setCount(0);
        click(activity, list, school);
        // This tap lands while the first school is still loading and does not change which school
        // is opened.
        click(activity, list, appState.findSchool("BEA"));
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent form = shadowOf(activity).getNextStartedActivity();
        assertEquals(MultipurposeActivity.class.getName(), form.getComponent().getClassName());
        assertEquals("ICA", form.getStringExtra("scode"));
    }

    private static void click(SelectSchoolActivity activity, ListView list, ProviderInfo school) {
        // The position comes from the activity's own schools list, the row view is built fresh for
        // the call, and the position doubles as the id.
        int position = activity.schools.indexOf(school);
        activity.onItemClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void addingAStudentSearchesFillsTheFormAndLinksTheStudent() throws Exception {
        school.setHours("parent@example.com");
        school.setCount(0);
        JSONObject request = AppUtils.loadStockJson(RuntimeEnvironment.getApplication(), "jsonStockNewStudent")
                .put("userName", "parent@example.com").put("fetchURL", school.getAddress());
        // The reply must be in studentJson before the form opens, because MultipurposeActivity
        // reads it from there in onCreate.
        appState.studentJson = AppUtils.fetchJson(RuntimeEnvironment.getApplication(), request);
        MultipurposeActivity form = openForm();
        ListView rows = form.findViewById(R.id.form_list);
        // Item 3 is the search row in this form.
        android.view.View search = rows.getAdapter().getView(3, null, rows);
        ((EditText) search.findViewById(R.id.form_input)).setText("2023-0500");
        search.findViewById(R.id.form_go).performClick();
        // A hit refreshes the form to eight items, and the stored reply now holds the found
        // student's surname.
        waitFor(() -> rows.getAdapter().getCount() == 8 && appState.studentJson.toString().contains("Garcia"));

        // The add button is captured before the second search, which finds nothing.
        android.view.View add = rows.getAdapter().getView(7, null, rows);
        ((EditText) search.findViewById(R.id.form_input)).setText("1999-0000");
        search.findViewById(R.id.form_go).performClick();
        Thread.sleep(300);
        waitFor(() -> search.findViewById(R.id.form_progress).getVisibility() == android.view.View.GONE);
        // A failed search leaves the earlier result in the second section's second row.
        assertEquals("2023-0500", appState.studentJson.optJSONArray("sections").optJSONObject(1).optJSONArray("rows").optJSONObject(1).optString("Value"));

        add.performClick();
        waitFor(() -> alertMessage().equals("Elena was added."));
        // The new student is stored under the school and id, with its name as the nickname.
        assertEquals("Elena", appState.findStudent("ICA", "2023-0500").getPhone());
        pressOk();
        assertTrue(form.isFinishing());
    }
}
