/*
 * Tests for MainActivity's three tabs and the screens it starts: the tutorial pager, the asset
 * page viewer, login, the form screen and the student editor. The AppTestSupport TabHost shadows
 * are registered so tab switches run as on a device. Each test resets the shared AppDataManager
 * with freshState and points every school at a new SchoolServer, so refreshes, logins and page
 * fetches go there. Work that replies from worker threads is awaited with waitFor. Because screens
 * and tests share one AppDataManager, many checks read appState directly. Tab 0 lists students,
 * tab 1 shows the selected student's menu grid, and tab 2 offers the remove-account action.
 */
package com.dalmero.parentupp.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import schoolserver.SchoolServer;

import static com.dalmero.parentupp.app.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestSupport.RealTabHost.class, AppTestSupport.RealTabSpec.class})
public class MainActivityTest {
    AppDataManager appState;
    SchoolServer server;

    @Before
    public void setUp() throws Exception {
        appState = AppTestSupport.freshState();
        server = SchoolServer.start();
        AppTestSupport.pointSchoolsAt(appState, server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // Runs create, start and resume; each call gives a new instance over the same appState.
    private MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTitleTabsAndTheTutorialOncePerVersion() {
        MainActivity activity = start();
        // The first start sets the title, builds three tabs and launches the tutorial. A second
        // start in the same test must not launch it again, though it may start something else or
        // nothing at all.
        assertEquals("Select Student", activity.getSupportActionBar().getTitle());
        assertEquals(3, ((TabHost) activity.findViewById(R.id.tabhost)).getTabWidget().getTabCount());
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScreenSlidePagerActivity.class.getName(), tutorial.getComponent().getClassName());

        MainActivity again = start();
        Intent next = shadowOf(again).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(ScreenSlidePagerActivity.class.getName()));
    }

    @Test
    public void tutorialPagesEightSlidesPreviousGoesFirstNextCloses() {
        ScreenSlidePagerActivity activity = Robolectric.buildActivity(ScreenSlidePagerActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // There are eight pages. From page 5, Previous jumps straight to page 0 rather than to
        // page 4, and Next then finishes the screen even from the first page.
        assertEquals(8, pager.getAdapter().getCount());
        TextView text = activity.findViewById(R.id.txt_root);
        assertTrue(text.getText().toString().startsWith("parentUpp is your single mobile connection"));
        assertNotNull(((ImageView) activity.findViewById(R.id.imgLogo)).getDrawable());

        pager.setCurrentItem(5);
        shadowOf(activity).clickMenuItem(R.id.introPrevious);
        assertEquals(0, pager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.introNext);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutTermsAndPrivacyLoadTheirAssetPages() throws Exception {
        MainActivity main = start();
        // Take the tutorial intent the first start queued, so the loop reads only the intents from
        // the menu clicks.
        shadowOf(main).getNextStartedActivity();
        int[] items = {R.id.action_mail, R.id.action_rateapp, R.id.action_share};
        String[] pages = {"parentUppAbout.html", "parentUppTermsOfService.html", "parentUppPrivacy.html"};
        // Each item i sends functionCode i + 2: mail gives 2 and the About page, rateapp gives 3
        // and the terms page, and share gives 4 and the privacy page.
        for (int i = 0; i < items.length; i++) {
            shadowOf(main).clickMenuItem(items[i]);
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(i + 2, intent.getIntExtra("functionCode", -1));
            WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, intent).setup().get();
            android.webkit.WebView web = browser.findViewById(R.id.webview_view);
            assertEquals("file:///android_asset/" + pages[i], shadowOf(web).getLastLoadedUrl());
            // Opening the asset proves the page file is packaged; open throws IOException if it is
            // absent.
            main.getAssets().open(pages[i]).close();
        }
        // A functionCode with no page, such as 7, makes WebBrowserActivity finish during create.
        Intent unknown = new Intent().putExtra("functionCode", 7);
        assertTrue(Robolectric.buildActivity(WebBrowserActivity.class, unknown).create().get().isFinishing());
    }

    @Test
    public void tabsSwitchIconsTitleMenuAndShowTheGridOrTheEmptyView() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        TabHost tabs = activity.findViewById(R.id.tabhost);
        // On tab 1 with no student selected, the menu tab icon turns active, the title is blank,
        // the empty view is attached and the options menu has no add-student item.
        tabs.setCurrentTab(1);
        assertEquals(R.drawable.icon_menu_active, shadowOf(((ImageView) activity.findViewById(R.id.tab2_2)).getDrawable()).getCreatedFromResId());
        assertEquals("", activity.getSupportActionBar().getTitle());
        assertNotNull(activity.emptyView.getParent());
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.action_addstudent));

        tabs.setCurrentTab(2);
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_removeaccount));

        // a student added on another screen shows its school's grid once this screen is back
        appState.selectedStudent = AppTestSupport.loggedInStudent(appState, "ICA");
        // Run the full stop and restart path so the screen's return code picks up the student
        // selected while it was away.
        controller.pause().stop().restart().start().resume();
        tabs.setCurrentTab(1);
        assertEquals("Maria", activity.getSupportActionBar().getTitle());
        assertNull(activity.emptyView.getParent());
        GridView grid = activity.findViewById(R.id.studentsList);
        // The grid holds one cell per item of the student's school menu.
        assertEquals(appState.getMenuItemsForSchool("ICA").size(), grid.getAdapter().getCount());

        // the panel the empty view replaced comes back: the login panel for count 8, the grid for count 0
        ProviderInfoParcel student = appState.selectedStudent;
        // Each pass switches to tab 0 and back to 1, because the panel is rebuilt only when tab 1
        // is shown. Clearing the selection brings the empty view back, and restoring it picks the
        // panel from the count.
        for (int count : new int[] {8, 0}) {
            student.setCount(count);
            tabs.setCurrentTab(0);
            tabs.setCurrentTab(1);
            appState.selectedStudent = null;
            tabs.setCurrentTab(0);
            tabs.setCurrentTab(1);
            assertNotNull(activity.emptyView.getParent());
            appState.selectedStudent = student;
            tabs.setCurrentTab(0);
            tabs.setCurrentTab(1);
            assertNull(activity.emptyView.getParent());
            assertNotNull((count == 8 ? activity.menuPanel : activity.studentsPanel).getParent());
        }
    }

    @Test
    public void studentRowShowsNicknameStatusAndSelectsOrOpensTheEditor() {
        AppTestSupport.loggedInStudent(appState, "ICA");
        MainActivity activity = start();
        ListView list = activity.findViewById(R.id.login_list02);
        View row = list.getAdapter().getView(0, null, list);
        // The nickname is read from the student's phone field; count 0 shows the "Active" label
        // and an icon.
        assertEquals("Maria", ((TextView) row.findViewById(R.id.txtStudentPhone)).getText().toString());
        assertEquals("Active", ((TextView) row.findViewById(R.id.txtStudentStatusLabel)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.imgStudentStatus)).getDrawable());

        // Tapping the row selects the student and moves to tab 1, with the nickname shown in both
        // the banner and the title.
        row.performClick();
        assertEquals(1, ((TabHost) activity.findViewById(R.id.tabhost)).getCurrentTab());
        assertEquals("Maria", ((TextView) activity.findViewById(R.id.banner_name)).getText().toString());
        assertEquals("Maria", activity.getSupportActionBar().getTitle());

        // The logo opens EditStudentActivity with the row's list position.
        row.findViewById(R.id.imgListLogo).performClick();
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditStudentActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(0, editor.getIntExtra("position", -1));
    }

    @Test
    public void removeAccountClearsItMarks99AndDropsItsStudents() {
        AppTestSupport.loggedInStudent(appState, "ICA");
        MainActivity activity = start();
        ((TabHost) activity.findViewById(R.id.tabhost)).setCurrentTab(2);
        // Choose the first account in the dialog and confirm. ICA's user name and password are
        // then cleared and its count is set to 99, which getStatusIcon maps to the available icon.
        // Its students are removed, the selection is cleared, and the student file is written.
        shadowOf(activity).clickMenuItem(R.id.action_removeaccount);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        choices.performItemClick(choices.getAdapter().getView(0, null, choices), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ProviderInfo school = appState.findSchool("ICA");
        assertEquals("", school.getHours());
        assertEquals("", school.getFax());
        assertEquals(99, school.getCount().intValue());
        assertEquals(0, appState.getStudents().size());
        assertNull(appState.selectedStudent);
        assertTrue(new File(activity.getFilesDir(), "parentUpp/students.bin").exists());
    }

    @Test
    public void deviceTokenIsMadeOnceKeptAndOneWithX0IsDeleted() throws Exception {
        MainActivity activity = start();
        // The token is made asynchronously. Once ready, it equals the "token" entry in the
        // instance_id preferences, and LoginActivity later reads the same value.
        waitFor(() -> activity.deviceToken.length() > 0);
        String token = activity.getSharedPreferences("instance_id", Context.MODE_PRIVATE).getString("token", "");
        assertEquals(token, activity.deviceToken);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("scode", "ICA")).setup().get();
        waitFor(() -> login.deviceToken.equals(token));

        // A stored token containing "x0" is dropped on the next start: the key is removed and the
        // new activity's token stays empty.
        activity.getSharedPreferences("instance_id", Context.MODE_PRIVATE).edit().putString("token", "abcx0def").commit();
        MainActivity second = start();
        waitFor(() -> !activity.getSharedPreferences("instance_id", Context.MODE_PRIVATE).contains("token")
                && second.deviceToken.isEmpty());
    }

    @Test
    public void refreshLogsInEveryAccountWithAPasswordAndSavesStatusesAndStudents() throws Exception {
        // Refresh sends a login for each account. ICA ends at count 0. BEA, with a password that
        // fails, ends at 8. SAC, with a user name but no password, ends at 7. The parent's two
        // students are stored and the schools file is written.
        MainActivity activity = start();
        ProviderInfo active = appState.findSchool("ICA");
        active.setHours("parent@example.com");
        active.setFax("secret1");
        ProviderInfo wrong = appState.findSchool("BEA");
        wrong.setHours("parent@example.com");
        wrong.setFax("nope");
        ProviderInfo noPassword = appState.findSchool("SAC");
        noPassword.setHours("parent@example.com");

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // pendingRequests falls to zero or below once every login has replied; the count check
        // makes sure ICA's reply has been applied.
        waitFor(() -> activity.pendingRequests.get() <= 0 && active.getCount() == 0);
        assertEquals(8, wrong.getCount().intValue());
        assertEquals(7, noPassword.getCount().intValue());
        assertEquals(2, appState.getStudents().size());
        assertEquals("Maria", appState.findStudent("ICA", "2021-0001").getPhone());
        assertTrue(new File(activity.getFilesDir(), "parentUpp/schools.bin").exists());
    }

    @Test
    public void menuGridDimsByStatusAndBlockMenuAndATapOpensTheReport() throws Exception {
        AppTestSupport.loggedInStudent(appState, "ICA");
        MainActivity activity = start();
        // the start's refresh brings the parent's second student, whose school blocks its ledger
        waitFor(() -> appState.getStudents().size() == 2);
        // Select the second student, whose school blocks LEDGER, so that cell alone is drawn at
        // 0.2 alpha while every other cell stays at 1.0.
        appState.selectedStudent = appState.findStudent("ICA", "2021-0002");
        TabHost tabs = activity.findViewById(R.id.tabhost);
        tabs.setCurrentTab(1);
        GridView grid = activity.findViewById(R.id.studentsList);
        // Stays -1 unless a GRADES cell is found in the loop.
        int grades = -1;
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            String id = ((app.core.MenuItem2) grid.getAdapter().getItem(i)).getType();
            View cell = grid.getAdapter().getView(i, null, grid);
            assertEquals(id, id.equals("LEDGER") ? 0.2f : 1.0f, cell.findViewById(R.id.txtGridItem).getAlpha(), 0.01f);
            if (id.equals("GRADES")) {
                grades = i;
            }
        }
        // Count 3, labelled "Applicant", also dims GRADES; count 0 below restores it before the
        // taps.
        appState.selectedStudent.setCount(3);
        assertEquals(0.2f, grid.getAdapter().getView(grades, null, grid).findViewById(R.id.txtGridItem).getAlpha(), 0.01f);
        appState.selectedStudent.setCount(0);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((app.core.MenuItem2) grid.getAdapter().getItem(i)).getType().equals("WEB")) {
                grid.getAdapter().getView(i, null, grid).performClick();
            }
        }
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The WEB cell opens an ACTION_VIEW intent whose URL is the school's email field.
        assertEquals(appState.findSchool("ICA").getEmail(), site.getDataString());
        grid.getAdapter().getView(grades, null, grid).performClick();
        // peek waits without taking the intent, so the next get still returns it. The GRADES tap
        // fetches the report before starting the form screen.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MultipurposeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(appState.studentJson.toString().contains("Reading"));
    }

    @Test
    public void accountTapOpensLoginForStatus7OrFetchesTheParentPage() throws Exception {
        AppTestSupport.loggedInStudent(appState, "ICA");
        ProviderInfo loggedOut = appState.findSchool("BEA");
        loggedOut.setHours("parent@example.com");
        loggedOut.setCount(7);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ListView accounts = activity.findViewById(R.id.account_list02);
        // The account list follows getAvailableSchools' order, so this index is also BEA's row
        // position.
        int bea = appState.getAvailableSchools().indexOf(loggedOut);
        activity.onItemClick(accounts, accounts.getAdapter().getView(bea, null, accounts), bea, bea);
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // A count of 7 sends the tap to LoginActivity with fcode 1 instead of fetching a page.
        assertEquals(1, login.getIntExtra("fcode", -1));

        // back from a login shown over it, without a stop, the list takes taps again
        controller.pause().resume();
        // Only two accounts are available, so 1 - bea is ICA's row. That tap fetches the parent
        // page and opens the form holding the student's full name.
        activity.onItemClick(accounts, accounts.getAdapter().getView(1 - bea, null, accounts), 1 - bea, 1 - bea);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MultipurposeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(appState.studentJson.toString().contains("Maria Clara Reyes"));
    }

    @Test
    public void deepLinkOpensThatMenuForThatStudent() throws Exception {
        AppTestSupport.loggedInStudent(appState, "ICA");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A menu id that the school's menu lacks starts nothing. A known one, SCHED, fetches that
        // student's page and opens the form. The fetch replies asynchronously, so the wait checks
        // the class of the queued intent.
        controller.newIntent(new Intent().putExtra("scode", "ICA").putExtra("menu", "NOPE").putExtra("student", "2021-0001"));
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        controller.newIntent(new Intent().putExtra("scode", "ICA").putExtra("menu", "SCHED").putExtra("student", "2021-0001"));
        MainActivity activity = controller.get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null
                && shadowOf(activity).peekNextStartedActivity().getComponent().getClassName().equals(MultipurposeActivity.class.getName()));
        assertTrue(appState.studentJson.toString().contains("MWF 8:00-9:00"));
    }
}
