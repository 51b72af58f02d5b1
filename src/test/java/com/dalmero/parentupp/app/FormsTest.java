/*
 * Drives MultipurposeActivity's form screen from a JSON form placed in appState.studentJson. It
 * checks that each row prototype renders and that edits are written back into that same JSON.
 * setUp points every school at a new SchoolServer, selects ICA and loads FORM, all before building
 * the activity. Steps that go to the server reply on worker threads and are awaited with waitFor.
 * Results are read through json(row), which indexes the first section's rows. Adapter positions
 * run one ahead of those indexes because position 0 is the section title.
 */
package com.dalmero.parentupp.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ListItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.SchoolServer;

import static com.dalmero.parentupp.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FormsTest {
    /**
     * Single-quoted JSON, which org.json's tokenizer accepts. One section holds ten rows: text,
     * label with error, html, email input, date, date-time, select, a deletable row with a plain
     * flag, a deletable row whose flag names a nextStep, and an action.
     */
    static final String FORM = "{'status': 0, 'userName': 'parent@example.com', 'studentNumber': '2021-0001', 'sections': [{'title': 'Profile', 'rows': ["
            + "{'prototype': 'cellText', 'Value': 'Check the details below.'},"
            + "{'prototype': 'cellLabelValue', 'labelName': 'Name', 'Value': 'Maria', 'errorMessage': 'Name differs from the record'},"
            + "{'prototype': 'cellHtml', 'labelName': 'Note', 'htmlValue': '<b>Bold</b> note'},"
            + "{'prototype': 'cellInput', 'labelName': 'Email', 'Value': '', 'inputTypes': ['KT_EMAIL']},"
            + "{'prototype': 'cellDate', 'labelName': 'Birthday', 'dataMode': 'Date', 'Value': '2010-03-04'},"
            + "{'prototype': 'cellDate', 'labelName': 'Pickup', 'dataMode': 'DateTime', 'Value': ''},"
            + "{'prototype': 'cellSelect', 'labelName': 'Grade', 'Value': '', 'selections': ['Grade 1', 'Grade 2', 'Grade 3'], 'canAddSelect': 1},"
            + "{'prototype': 'cellLabelValue', 'labelName': 'Old note', 'Value': 'x', 'canBeDeleted': 1},"
            + "{'prototype': 'cellLabelValue', 'labelName': 'Sibling', 'Value': 'Jose', 'canBeDeleted': {'nextStep': 'getPROFILE'}},"
            + "{'prototype': 'cellAction', 'labelName': 'Reset password', 'nextStep': 'forgotPASS'}]}]}";

    AppDataManager appState;
    SchoolServer server;
    /**
     * Built in setUp after the state is prepared; the scode extra names the same school as
     * selectedSchool.
     */
    MultipurposeActivity activity;
    /**
     * The form's ListView, whose adapter supplies every row view these tests inspect.
     */
    ListView list;

    @Before
    public void setUp() throws Exception {
        appState = AppTestSupport.freshState();
        // A new server per test, stopped in tearDown, so no server outlives its test.
        server = SchoolServer.start();
        AppTestSupport.pointSchoolsAt(appState, server);
        // The selected school and the form JSON are set before the activity is built, so its first
        // layout already shows the form.
        appState.selectedSchool = appState.findSchool("ICA");
        appState.studentJson = new JSONObject(FORM);
        activity = Robolectric.buildActivity(MultipurposeActivity.class, new Intent().putExtra("scode", "ICA")).setup().get();
        list = activity.findViewById(R.id.form_list);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Asks the adapter for a new view with no convertView, so the view is built from the JSON as
     * it stands at that moment.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * JSON index n is adapter position n + 1; for example json(6) is the select row, shown at
     * row(7).
     */
    private JSONObject json(int row) {
        return appState.studentJson.optJSONArray("sections").optJSONObject(0).optJSONArray("rows").optJSONObject(row);
    }

    @Test
    public void textLabelHtmlErrorAndInputRowsShowAndKeepTheirValues() {
        // The title comes from the selected school, not from the form JSON.
        assertEquals("Institution 39", activity.getSupportActionBar().getTitle());
        // Position 0 is the section header, a bare TextView holding the section title.
        assertEquals("Profile", ((TextView) row(0)).getText().toString());
        assertEquals("Check the details below.", text(row(1), R.id.form_value));
        View label = row(2);
        assertEquals("Name", text(label, R.id.form_label));
        assertEquals("Maria", text(label, R.id.form_value));
        // An errorMessage on a row makes its error view visible and shows that text.
        assertEquals(View.VISIBLE, label.findViewById(R.id.form_error).getVisibility());
        assertEquals("Name differs from the record", text(label, R.id.form_error));
        // The html value is rendered, so the plain text has lost the markup tags.
        assertEquals("Bold note", text(row(3), R.id.form_value));

        EditText input = row(4).findViewById(R.id.form_input);
        // KT_EMAIL maps to the text class combined with the email-address variation.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, input.getInputType());
        // Typing writes straight into the row's Value with no separate save step.
        input.setText("ana@example.com");
        assertEquals("ana@example.com", json(3).optString("Value"));
    }

    @Test
    public void dateRowsStoreTheDateAndTheDateTimePicked() {
        // Position 5 is the Date row; its picker opens on the stored year.
        row(5).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2010, date.getDatePicker().getYear());
        // DatePicker months are zero-based, so month 4 is stored as "05" and the value becomes
        // "2011-05-06".
        date.updateDate(2011, 4, 6);
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Run the callbacks the click posted before reading the JSON.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2011-05-06", json(4).optString("Value"));

        View dateTime = row(6);
        dateTime.performClick();
        // A DateTime row opens a date picker and, once that is confirmed, a time picker. The value
        // is stored as "2024-01-15 16:45" in 24-hour time. The row shows "Jan 15, 2024  04:45 PM",
        // with two spaces before the 12-hour time.
        DatePickerDialog first = (DatePickerDialog) ShadowDialog.getLatestDialog();
        first.updateDate(2024, 0, 15);
        first.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(16, 45);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2024-01-15 16:45", json(5).optString("Value"));
        assertEquals("Jan 15, 2024  04:45 PM", text(dateTime, R.id.form_value));

        // The row's icon clears the stored value to an empty string.
        dateTime.findViewById(R.id.form_icon).performClick();
        assertEquals("", json(5).optString("Value"));
    }

    @Test
    public void selectionRowPicksFiltersAndAddsANewValue() throws Exception {
        // The select row opens SelectSublistActivity, not a dialog; the started intent is then
        // replayed to build that screen.
        row(7).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectSublistActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<SelectSublistActivity> controller = Robolectric.buildActivity(SelectSublistActivity.class, intent).setup();
        SelectSublistActivity select = controller.get();
        ListView choices = select.findViewById(R.id.select_sublist_list);
        assertEquals(3, choices.getAdapter().getCount());
        EditText search = select.findViewById(R.id.select_sublist_search_edit);
        // Filtering on "2" leaves one choice, "Grade 2".
        search.setText("2");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, choices.getAdapter().getCount());
        // Clear shows every choice again, and a later search still finds its choice
        select.findViewById(R.id.select_sublist_submit).performClick();
        // The reset completes asynchronously, so wait until both the shown list and
        // appState.pendingList hold all three choices again.
        waitFor(() -> choices.getAdapter().getCount() == 3 && appState.pendingList.size() == 3);
        search.setText("2");
        waitFor(() -> choices.getAdapter().getCount() == 1);
        // paused and resumed without a stop, the screen still takes the pick
        controller.pause().resume();
        // Filtered position 0 is "Grade 2", which is original index 1. The pick stores that
        // original index, not the filtered position, and finishes the screen.
        select.onItemClick(choices, null, 0, 0);
        assertTrue(select.isFinishing());
        assertEquals("Grade 2", json(6).optString("Value"));
        assertEquals(1, json(6).optInt("selectedIndex"));
        // Fetch row 7 again so its view is rebuilt from the updated JSON.
        assertEquals("Grade 2", text(row(7), R.id.form_value));

        // The same intent opens a new picker. Typing a value that ends in a newline submits it as
        // a new entry, which stores the text and sets selectedIndex to -1 because it is not one of
        // the listed choices.
        SelectSublistActivity again = Robolectric.buildActivity(SelectSublistActivity.class, intent).setup().get();
        ((EditText) again.findViewById(R.id.select_sublist_add_edit)).setText("Grade 9\n");
        assertTrue(again.isFinishing());
        assertEquals("Grade 9", json(6).optString("Value"));
        assertEquals(-1, json(6).optInt("selectedIndex"));
    }

    @Test
    public void searchAddsASingleFoundRowAndAReplyWithoutSectionsKeepsTheRows() throws Exception {
        // the applicant's parent page holds one student in its second section
        appState.studentJson = new JSONObject("{'userName': 'applicant@example.com', 'sections': [{'rows': [{'prototype': 'cellSearchView', 'labelName': 'Student Number', 'nextStep': 'getPARENT'}]}]}");
        // A new screen over a one-row form whose search row has the nextStep getPARENT. Tapping go
        // sends that step, and the single student found is added as a row, taking the count from 1
        // to 2.
        ListView rows = Robolectric.buildActivity(MultipurposeActivity.class, new Intent().putExtra("scode", "ICA")).setup().get().findViewById(R.id.form_list);
        View search = rows.getAdapter().getView(0, null, rows);
        search.findViewById(R.id.form_go).performClick();
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("Luis Cruz", text(rows.getAdapter().getView(1, null, rows), R.id.form_value));

        // With forgotPASS the reply has no sections, so the rows are kept. The count cannot signal
        // that the request finished, so the wait is on the progress view turning GONE.
        appState.studentJson.optJSONArray("sections").optJSONObject(0).optJSONArray("rows").optJSONObject(0).put("nextStep", "forgotPASS");
        search.findViewById(R.id.form_go).performClick();
        waitFor(() -> search.findViewById(R.id.form_progress).getVisibility() == View.GONE);
        assertEquals(2, rows.getAdapter().getCount());
    }

    @Test
    public void readOnlySelectionCanNotBeChanged() throws Exception {
        // With ReadOnly set, both the choices and the add field are disabled, even though an
        // addNewValue is given.
        json(6).put("ReadOnly", 1).put("addNewValue", "Grade 4");
        row(7).performClick();
        SelectSublistActivity select = Robolectric.buildActivity(SelectSublistActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        ListView choices = select.findViewById(R.id.select_sublist_list);
        assertFalse(choices.getAdapter().isEnabled(0));
        assertFalse(select.findViewById(R.id.select_sublist_add_edit).isEnabled());
    }

    @Test
    public void deleteRemovesALocalRowOrPostsTheNextStep() throws Exception {
        // Row 8 is json(7), whose canBeDeleted is a plain flag, so it is removed locally and the
        // next row moves up into index 7.
        row(8).findViewById(R.id.form_delete).performClick();
        assertEquals("Sibling", json(7).optString("labelName"));
        // The count after the local removal; a second local removal would lower it by one more.
        int count = list.getAdapter().getCount();

        // Row 8 is now the row whose canBeDeleted names the nextStep getPROFILE. Deleting it sends
        // that step, and the reply replaces the form. The wait therefore accepts any count except
        // the one a plain removal would give.
        row(8).findViewById(R.id.form_delete).performClick();
        waitFor(() -> list.getAdapter().getCount() != count - 1);
        assertTrue(appState.studentJson.toString().contains("Middle Name"));
        assertEquals("Maria Clara", text(row(3), R.id.form_value));
    }

    @Test
    public void actionPostsTheFormAndAReplyWithoutSectionsShowsItsMessageAndCloses() throws Exception {
        // Position 10 is the action row, json(9), with the nextStep forgotPASS. Its reply has no
        // sections, so the message is shown in an alert, and the neutral button finishes the
        // screen.
        row(10).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Password reset instructions were sent to parent@example.com.", shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
