package com.dalmero.parentupp.app;

import android.app.Application;
import android.os.Looper;
import android.widget.TabHost;

import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test helper: the app's shared state set afresh for each test, and waits for its worker threads. */
final class AppTestSupport {
    /**
     * Static helpers only.
     */
    private AppTestSupport() {
    }

    /** Lets the real TabHost switch its tabs, as on a device, in place of Robolectric's shadow. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /**
     * Same as RealTabHost, for the tab specs.
     */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** Loads the app's state from this test's empty files, as a first start does. */
    static AppDataManager freshState() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // MainActivity.appContext is static and private, so it is set through reflection before
        // getInstance and init.
        Field context = MainActivity.class.getDeclaredField("appContext");
        context.setAccessible(true);
        context.set(null, app);
        AppDataManager appState = AppDataManager.getInstance();
        appState.init(app);
        // AppDataManager is one shared instance, so selections are cleared here. Otherwise a test
        // could see what another test left behind.
        appState.selectedSchool = null;
        appState.selectedStudent = null;
        appState.studentJson = null;
        appState.reportJson = null;
        appState.availableList = null;
        return appState;
    }

    /** Points every school at the stand-in server, never at an address the app names. */
    static void pointSchoolsAt(AppDataManager appState, SchoolServer server) {
        for (Object school : appState.getSchools()) {
            ((ProviderInfo) school).setAddress(server.url());
        }
    }

    /** An account of the stand-in's seeded parent, logged in and active, with its first student. */
    static ProviderInfoParcel loggedInStudent(AppDataManager appState, String schoolCode) {
        ProviderInfo school = appState.findSchool(schoolCode);
        school.setHours("parent@example.com");
        school.setFax("secret1");
        school.setCount(0);
        ProviderInfoParcel student = new ProviderInfoParcel(null, "2021-0001", "Maria", "Maria Clara", "Reyes", "Santos",
                schoolCode, school.getCode(), 0, "");
        appState.getStudents().add(student);
        return student;
    }

    /** Runs the main looper until the condition holds, letting worker threads post back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 tries of 25 ms give about five seconds before the test fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One last idle and check after the loop, so a condition met during the final sleep still
        // passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out waiting", condition.getAsBoolean());
    }
}
