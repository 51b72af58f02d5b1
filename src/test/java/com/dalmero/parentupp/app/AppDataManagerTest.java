/*
 * Tests for AppDataManager's shared state under Robolectric. It checks that school, student and
 * menu edits survive a save and re-init, that the notification key wraps around, and that a
 * school's menu follows its role list. It also checks the status code to icon and label lookups.
 * Each test starts from AppTestSupport.freshState, which re-inits the singleton and clears its
 * selection fields. Tests then read and change that one instance directly.
 */
package com.dalmero.parentupp.app;

import app.core.MenuItem2;
import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppDataManagerTest {
    /**
     * The singleton from AppDataManager.getInstance, so the code under test works on the same
     * object these assertions read.
     */
    AppDataManager appState;

    @Before
    public void setUp() throws Exception {
        appState = AppTestSupport.freshState();
    }

    @Test
    public void schoolsStudentsAndMenuAreSavedAndLoadedWithTheUpdatesAppliedOnce() {
        // Record the count before saving, so the re-init below can be checked not to load the
        // saved schools a second time on top of those already held.
        int schools = appState.getSchools().size();
        assertEquals("Unavailable", appState.findSchool("SSM").getPhone());
        assertEquals("https://site37.portal.example/ParentUpp/pcAPI.php", appState.findSchool("HAU").getAddress());
        // Three kinds of edit: a school field, a student with account fields on its school
        // (loggedInStudent), and a menu title. Each kind is written by its own save call below.
        appState.findSchool("SSM").setPhone("OK");
        AppTestSupport.loggedInStudent(appState, "ICA");
        appState.findMenuItem("GRADES").setTitle("Report Card");
        appState.saveSchools();
        appState.saveStudents();
        appState.saveMenu();

        // Calling init again rebuilds the state from what the save calls just wrote, the same way
        // a restart would.
        appState.init(RuntimeEnvironment.getApplication());
        assertEquals(schools, appState.getSchools().size());
        assertEquals("OK", appState.findSchool("SSM").getPhone());
        ProviderInfo school = appState.findSchool("ICA");
        // The user name kept in the hours field survives the reload. The count saved as 0 by
        // loggedInStudent comes back as 8, for both the school and its student, and getStatusLabel
        // maps 8 to "Offline".
        assertEquals("parent@example.com", school.getHours());
        assertEquals(8, school.getCount().intValue());
        ProviderInfoParcel student = appState.getStudent(0);
        assertEquals("Maria", student.getPhone());
        assertEquals(8, student.getCount().intValue());
        assertEquals("Report Card", appState.findMenuItem("GRADES").getTitle());
        // NOTICES was not renamed, so its default title must stay beside the edited GRADES title.
        assertEquals("Messages", appState.findMenuItem("NOTICES").getTitle());
        // Only ICA was given account fields in this test, and exactly one school is reported
        // available after the reload.
        assertEquals(1, appState.getAvailableSchools().size());
    }

    @Test
    public void notificationKeysCycleFromOneToNine() {
        List<Integer> keys = new ArrayList<>();
        // Ten calls are enough to see the wrap: after 9 the next key is 1, never 0 or 10.
        for (int i = 0; i < 10; i++) {
            keys.add(appState.nextNotificationKey());
        }
        assertEquals(List.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 1), keys);
    }

    @Test
    public void menuFollowsTheSchoolsRolesAndOffersTheWebsiteOnlyWithOne() {
        // A blank code gives null while an unknown code gives an empty list, so callers must
        // handle both results.
        assertNull(appState.getMenuItemsForSchool(" "));
        assertTrue(appState.getMenuItemsForSchool("NOPE").isEmpty());
        List<String> ica = ids(appState.getMenuItemsForSchool("ICA"));
        // ICA's menu in its fixed order, with WEB present.
        assertEquals(List.of("PROFILE", "GRADES", "SCHED", "ASSESSMENT", "LEDGER", "PROMI", "CLEARANCE", "NOTICES", "WEB", "FETCHER", "HEALTH", "CALENDAR"), ica);
        assertFalse(ids(appState.getMenuItemsForSchool("IMMS")).contains("WEB"));
        // The description holds the school's role list between pipes. Leaving only ADMISSION drops
        // every item, so the menu comes entirely from that list.
        appState.findSchool("IMMS").setDescription("|ADMISSION|");
        assertTrue(appState.getMenuItemsForSchool("IMMS").isEmpty());
    }

    /**
     * Maps a raw menu list to the item type strings so whole menus can be compared as lists. Any
     * element that is not a MenuItem2 throws ClassCastException.
     */
    private static List<String> ids(List menu) {
        List<String> ids = new ArrayList<>();
        for (Object item : menu) {
            ids.add(((MenuItem2) item).getType());
        }
        return ids;
    }

    @Test
    public void statusIconsAndLabels() {
        // Icons and labels use different fallbacks. Code 42 gets the offline icon, the same as 8,
        // but its label is "Unknown" rather than "Offline".
        assertEquals(R.drawable.status_active, appState.getStatusIcon(0));
        assertEquals(R.drawable.status_active_plus, appState.getStatusIcon(11));
        assertEquals(R.drawable.status_available, appState.getStatusIcon(99));
        assertEquals(R.drawable.status_offline, appState.getStatusIcon(8));
        assertEquals(R.drawable.status_offline, appState.getStatusIcon(42));
        assertEquals("Applicant", appState.getStatusLabel(3));
        assertEquals("Offline", appState.getStatusLabel(8));
        assertEquals("Unknown", appState.getStatusLabel(42));
    }
}
