/*
 * Holds the app's shared state behind one lazily created instance. That state is the school list
 * (ProviderInfo), the saved students (ProviderInfoParcel), the menu items (MenuItem2), and the
 * views and adapters that screens hand in. Each list is read from a serialized file under the
 * app's files directory, with built-in defaults used when the file is missing or empty, and the
 * save methods write the same files back. Loading runs in the constructor and again in init; for
 * schools it goes loadSchools, then setSchools, then initSchools, which applies one-time additions
 * and address changes keyed on marker entries. Lookup helpers match schools, students and menu
 * items by key, ignoring case, and the status helpers turn a numeric count into an icon and a
 * label.
 */
package com.dalmero.parentupp.app;

import app.core.AppUtils;
import app.core.MenuItem2;
import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * The constructor is private, so the only instance comes from getInstance. Any screen that changes
 * a public field here changes it for every other screen.
 */
public class AppDataManager implements Serializable {

    /**
     * Constant false, so the test-only block at the top of initSchools is skipped. If it is set to
     * true, the test schools are added on the next load that finds their names missing.
     */
    public static final Boolean TEST_MODE = false;

    /**
     * Holds ProviderInfoParcel objects. getStudent, findStudent and setSchoolStatus cast its
     * elements to that type, and loadStudents fills it from students.bin.
     */
    private List students;
    public ProviderInfo selectedSchool;
    public ProviderInfoParcel selectedStudent;
    /**
     * Holds ProviderInfo objects ordered by code: setSchools sorts on entry and initSchools sorts
     * again after changes. It stays null until loadSchools runs with a Context.
     */
    private List schools;
    private ImageView schoolLogo;
    private StudentListAdapter studentAdapter;
    private ListView studentListView;
    private SearchableStudentAdapter schoolListAdapter;
    public JSONObject studentJson;
    public JSONObject profileJson;
    public JSONObject reportJson;
    /**
     * List of MenuItem2, read from menu.bin or built by loadMenu. addExtraMenuItems and
     * getMenuItemsForSchool read it, so it must be set first.
     */
    ArrayList menuItems;
    public JSONObject jsonCache;
    JSONObject settingsJson;
    public FormAdapter navigationPanel;
    public CheckableItemAdapter contentAdapter;
    public CookieManager cookieManager;
    public List availableList;
    public Boolean loaded = false;
    public ListView menuListView;
    public TextView titleView;
    public FrameLayout contentFrame;
    public TextView[] statusViews;
    public List pendingList = new ArrayList();
    public int notificationKey = -1;
    /**
     * Fallback Context given to init. Each load and nextNotificationKey use it only when
     * MainActivity.getAppContext() returns null. It is still null while the constructor runs, so
     * the constructor's loads depend on MainActivity alone.
     */
    Context appContext;

    int count1 = 0;
    int count2 = 0;
    int count3 = 0;
    boolean flagged = false;

    /**
     * Runs all three loads once, when the holder class initializes. If no Context is available
     * yet, each load returns early and leaves its list null, so init must be called later to fill
     * them.
     */
    private AppDataManager() {
        loadSchools();
        loadStudents();
        loadMenu();
    }

    /**
     * Returns the instance built by SingletonHolder. Construction, and the file reads in the
     * constructor, happen on the first call.
     */
    public static AppDataManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Sorts the given list in place with SchoolComparator, case-sensitive by getCode, before
     * storing it. The caller's list object is reordered and then kept as the stored list itself.
     */
    public void setSchools(List schools) {
        Collections.sort(schools, new SchoolComparator());
        this.schools = schools;
    }

    public void setStudents(List students) {
        this.students = students;
    }

    public void setSchoolListAdapter(SearchableStudentAdapter schoolListAdapter) {
        this.schoolListAdapter = schoolListAdapter;
    }

    /**
     * Stores status as the school's count and copies it to each loaded student whose logo name
     * equals the school's, ignoring case. That way every student of one school shows the same icon
     * and label. With no students loaded, only the school changes.
     */
    public void setSchoolStatus(ProviderInfo p, int status) {
        p.setCount(status);
        if (students != null) {
            for (int i = 0; i < students.size(); i++) {
                ProviderInfoParcel ip = getStudent(i);
                if (ip.getLogoName().equalsIgnoreCase(p.getLogoName()))
                    ip.setCount(status);
            }
        }
    }

    public void setAdapter(StudentListAdapter adapter, ListView listView) {
        this.studentAdapter = adapter;
        this.studentListView = listView;
    }

    /**
     * 0 and 2 give status_active, and 10 and 11 give status_active_plus. Any unlisted value, such
     * as the 8 set by the load methods, gives status_offline. The switch unboxes the Integer, so a
     * null argument throws NullPointerException.
     */
    public int getStatusIcon(Integer i) {
        switch (i) {
            case 0:
            case 2:
                return R.drawable.status_active;
            case 1:
                return R.drawable.status_requested;
            case 10:
            case 11:
                return R.drawable.status_active_plus;
            case 9:
                return R.drawable.status_noncampus;
            case 7:
                return R.drawable.status_logout;
            case 99:
                return R.drawable.status_available;
            case 3:
                return R.drawable.status_applicant;
            default:
                return R.drawable.status_offline;
        }
    }

    /**
     * Uses the same codes as getStatusIcon: 0, 2, 10 and 11 all read Active, 8 reads Offline, and
     * any other unlisted value reads Unknown. Example: a student saved with count 3 is reset to 8
     * by loadStudents and shows Offline.
     */
    public String getStatusLabel(Integer i) {
        switch (i) {
            case 0:
                return "Active";
            case 10:
            case 11:
                return "Active";
            case 1:
                return "Requested";
            case 9:
                return "Non-Campus++";
            case 7:
                return "Logout";
            case 8:
                return "Offline";
            case 99:
                return "Available";
            case 3:
                return "Applicant";
            case 2:
                return "Active";
            default:
                return "Unknown";
        }
    }

    /**
     * Adds built-in items that may be missing from a menu read from menu.bin. Each step looks its
     * key up with findMenuItem first, so an item already present is left as it is. menuItems must
     * be non-null here, which loadMenu ensures by calling setMenuItems before this.
     */
    public void addExtraMenuItems() {

        MenuItem2 aMenu = findMenuItem("FETCHER");
        if (aMenu == null) {
            aMenu = new MenuItem2("FETCHER", "menu_fetcher", "Fetcher/Gate", "View Fetcher/Gate Control Alerts", "|0|", "CORE", "rtnReadReportNC", "jsonStockGate", "|studentNumber|userName|", "getGATE");
            menuItems.add(aMenu);

            // Renaming NOTICES to Messages happens only on the call that adds FETCHER. A menu that
            // already has FETCHER keeps whatever NOTICES title was saved with it.
            aMenu = findMenuItem("NOTICES");
            if (aMenu != null)
                aMenu.setTitle("Messages");
        }
        // HEALTH is the marker for this pair: when it is absent, both HEALTH and CALENDAR are
        // appended. A fresh menu therefore ends with twelve items, the nine defaults from loadMenu
        // plus FETCHER, HEALTH and CALENDAR.
        aMenu = findMenuItem("HEALTH");
        if (aMenu == null) {
            aMenu = new MenuItem2("HEALTH", "menu_health", "Health Check", "Pre-screening and health checklist", "|0|3|9|2|10|", "CORE", "rtnReadReportNC", "jsonStockHealth", "|studentNumber|userName|", "getHEALTH");
            menuItems.add(aMenu);

            aMenu = new MenuItem2("CALENDAR", "menu_calendar", "Calendar", "School Activities Calendar", "|0|3|9|2|10|1|", "CORE", "rtnReadReportNC", "jsonStockCalendar", "|studentNumber|userName|", "getCALENDAR");
            menuItems.add(aMenu);
        }
    }

    // Each block below updates the stored school list once; the absence of its marker school triggers it.
    public void initSchools() {
        // Every school added below starts with count 99, which getStatusIcon and getStatusLabel
        // show as status_available and Available.
        Integer def_count = 99;
        ProviderInfo p;
        // Set by any block that changes the list, and only then is the list re-sorted at the end.
        // Nothing here writes schools.bin, so these changes stay in memory until saveSchools runs.
        Boolean modded = false;

        if (TEST_MODE) {
            // Entries for API testing only
            if (findSchool("DPCDNA") == null) {
                p = new ProviderInfo("DPCDNA", "Vendor", "Vendor Test Site (DNA Testing)", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "http://dev1.vendor.example/DNA/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
                schools.add(p);
                modded = true;
            }
            if (findSchool("DLINE") == null) {
                p = new ProviderInfo("DLINE", "Vendor Test 2", "Vendor Test Site (JSON Testing)", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site01.portal.example/test/pcAPI.php", def_count, "", "OK", "UTF-8");
                schools.add(p);
                modded = true;
            }
            if (findSchool("TEST-MQCP") == null) {
                p = new ProviderInfo("TEST-MQCP", "Vendor Test M", "Vendor Test Site (UPPS-M)", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site02.portal.example/demo-m/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
                schools.add(p);
                modded = true;
            }

            if (findSchool("TEST-LSQC") == null) {
                p = new ProviderInfo("TEST-LSQC", "Vendor Test L", "Vendor Test Site (UPPS-L)", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site02.portal.example/demo-l/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
                schools.add(p);
                modded = true;
            }
            if (findSchool("TEST-NPAV") == null) {
                p = new ProviderInfo("TEST-NPAV", "Vendor Test N", "Vendor Test Site (UPPS-N)", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site02.portal.example/demo-n/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
                schools.add(p);
                modded = true;
            }
        }

        // Marker MMF adds SSM and MMF. It sets RTU's website value to ISO-8859-1, which
        // getEncoding then returns for RTU's address. It also gives every school whose logo name
        // contains DOCES- the full role string, so menu items whose roles string appears in it
        // pass the filter in getMenuItemsForSchool.
        if (findSchool("MMF") == null) {
            p = new ProviderInfo("SSM", "Inst. 14", "Institution 14", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "http://box181.vendor.example/ParentUpp/pcAPI.php", def_count, "http://school-a.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("MMF", "Inst. 15", "Institution 15", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "http://site03.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-b.example/", "OK", "UTF-8");
            schools.add(p);

            p = findSchool("RTU");
            if (p != null)
                p.setWebsite("ISO-8859-1");


            if (schools != null) {
                for (ProviderInfo provOBj : (List<ProviderInfo>) schools) {
                    if (provOBj.getLogoName().contains("DOCES-"))
                        provOBj.setDescription("|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|");
                }
            }
            modded = true;
        }
        // Marker IMMS adds that one school; the later resched loop marks it Unavailable when the
        // MCU block runs.
        if (findSchool("IMMS") == null) {
            p = new ProviderInfo("IMMS", "Inst. 16", "Institution 16", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "http://site04.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }
        // Marker DWLC adds five schools in one step. If a saved list had only DWLC missing, the
        // other four would be appended again as second copies.
        if (findSchool("DWLC") == null) {
            p = new ProviderInfo("DWLC", "Inst. 17", "Institution 17", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site05.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("KWCA", "Inst. 18", "Institution 18", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site06.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-c.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("TCMS", "Inst. 19", "Institution 19", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site07.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-d.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("NPAV", "Inst. 20", "Institution 20", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site08.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-e.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("BKA", "Inst. 21", "Institution 21", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site09.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }

        // Marker ESS adds four schools, including PWU-STACRUZ, which the PWU block later takes out
        // of the list.
        if (findSchool("ESS") == null) {

            p = new ProviderInfo("ESS", "Inst. 22", "Institution 22", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site10.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-f.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("SBMS", "Inst. 23", "Institution 23", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://box281.portal.example/SBMS/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("PWU-STACRUZ", "Inst. 24", "Institution 24", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://box281.portal.example/PWU/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("PTLC", "Inst. 25", "Institution 25", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site11.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }
        // Marker APCAS adds three schools. LPL gets a shorter role string, so any menu item whose
        // roles string is not a substring of it is left out for LPL. PTLC's email value is
        // cleared, which makes getMenuItemsForSchool drop the WEB item for PTLC.
        if (findSchool("APCAS") == null) {

            p = new ProviderInfo("APCAS", "Inst. 26", "Institution 26", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site12.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-g.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("LPL", "Inst. 27", "Institution 27", "|ADMISSION|CORE|NONCAMPUS|ENROLL|", "http://erp.school-h.example/L1/ParentUpp/pcAPI.php", def_count, "http://school-h.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("CSM-BATAAN", "Inst. 28", "Institution 28", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site13.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = findSchool("PTLC");
            if (p != null)
                p.setEmail("");
            modded = true;
        }
        // Marker IBA adds SCS, IBA and MDM, and gives LSM and LSQC the full role string when they
        // are present.
        if (findSchool("IBA") == null) {

            p = new ProviderInfo("SCS", "Inst. 29", "Institution 29", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site14.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("IBA", "Inst. 30", "Institution 30", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site15.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-i.example/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("MDM", "Inst. 31", "Institution 31", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site16.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = findSchool("LSM");
            if (p != null)
                p.setDescription("|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|");
            p = findSchool("LSQC");
            if (p != null)
                p.setDescription("|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|");

            modded = true;
        }
        if (findSchool("PSU") == null) {

            p = new ProviderInfo("PSU", "Inst. 32", "Institution 32", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site17.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-j.example/", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }

        // Runs while DOCES-ICCS's address still uses plain http. Rewriting it to https below makes
        // the test false on later loads, so the block runs once. The result of findSchool is used
        // without a null check here, so DOCES-ICCS must be in the list; the seed schools in
        // loadSchools include it.
        if (findSchool("DOCES-ICCS").getAddress().contains("http://")) {
            p = findSchool("DOCES-HFPS");
            if (p != null)
                p.setAddress("https://box173.portal.example/HFPS/ParentUpp/pcAPI.php");

            p = findSchool("DOCES-ICCS");
            if (p != null)
                p.setAddress("https://box173.portal.example/ICCS/ParentUpp/pcAPI.php");

            p = findSchool("DOCES-OLHPS");
            if (p != null)
                p.setAddress("https://box173.portal.example/OLHPS/ParentUpp/pcAPI.php");

            p = findSchool("DOCES-SJCS");
            if (p != null)
                p.setAddress("https://box173.portal.example/SJCS/ParentUpp/pcAPI.php");

            p = findSchool("DOCES-SNPS");
            if (p != null)
                p.setAddress("https://box173.portal.example/SNPS/ParentUpp/pcAPI.php");
        }

        // Marker SLU adds SLU and ISU.
        if (findSchool("SLU") == null) {
            p = new ProviderInfo("SLU", "Inst. 33", "Institution 33", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site18.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-k.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("ISU", "Inst. 34", "Institution 34", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site19.portal.example/ParentUpp/pcAPI.php", def_count, "http://www.school-l.example/", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }

        // Marker SLCC adds SLCC and CSM-SUBIC.
        if (findSchool("SLCC") == null) {
            p = new ProviderInfo("SLCC", "Inst. 35", "Institution 35", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site20.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("CSM-SUBIC", "Inst. 36", "Institution 36", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site13.portal.example/CSMS/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }

        if (findSchool("SSMGC") == null) {
            p = new ProviderInfo("SSMGC", "Inst. 37", "Institution 37", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site21.portal.example/SSMGC/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }

        // Marker CSABIN adds CSABIN, ICA and SES, and replaces the address and email values of
        // five older schools. Each null check lets a saved list that lacks one of those names skip
        // it.
        if (findSchool("CSABIN") == null) {

            p = new ProviderInfo("CSABIN", "Inst. 38", "Institution 38", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site22.portal.example/ParentUpp/pcAPI.php", def_count, "https://school-m.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("ICA", "Inst. 39", "Institution 39", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site23.portal.example/ParentUpp/pcAPI.php", def_count, "https://www.school-n.example/", "OK", "UTF-8");
            schools.add(p);
            p = new ProviderInfo("SES", "Institution 40", "Institution 40", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site24.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-o.example/", "OK", "UTF-8");
            schools.add(p);

            p = findSchool("MQCP");
            if (p != null)
                p.setAddress("https://box112.portal.example/ParentUpp/pcAPI.php");
            if (p != null)
                p.setEmail("http://school-p.example/");

            p = findSchool("RTU");
            if (p != null)
                p.setAddress("https://employeeportal.school-q.example/RTU/ParentUpp/pcAPI.php");
            if (p != null)
                p.setEmail("https://www.school-q.example/");

            p = findSchool("LPUB");
            if (p != null)
                p.setAddress("https://erp.school-r.example/LPUB/ParentUpp/pcAPI.php");
            if (p != null)
                p.setEmail("https://school-r.example/");

            p = findSchool("LSM");
            if (p != null)
                p.setAddress("https://site25.portal.example/ParentUpp/pcAPI.php");
            if (p != null)
                p.setEmail("https://www.school-s.example/");

            p = findSchool("LSQC");
            if (p != null)
                p.setAddress("https://box151.portal.example/ParentUpp/pcAPI.php");
            if (p != null)
                p.setEmail("https://www.school-t.example/");

            modded = true;
        }

        // Keyed on ICA's address rather than on a missing school. It runs while ICA still has the
        // address set in the CSABIN block, and the new address no longer matches, so it runs once.
        // The block just above guarantees ICA exists before this direct dereference.
        if (findSchool("ICA").getAddress().contains("https://site23")) {

            p = findSchool("ICA");
            if (p != null)
                p.setAddress("https://site26.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("CSABIN");
            if (p != null)
                p.setAddress("https://site27.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("LSM");
            if (p != null)
                p.setAddress("https://site28.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("SES");
            if (p != null)
                p.setAddress("https://site29.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("LSQC");
            if (p != null)
                p.setAddress("https://site30.portal.example/ParentUpp/pcAPI.php");

            modded = true;
        }

        // Marker PWU adds the PWU entry. It then changes PWU-STACRUZ's phone and code values and
        // removes that entry from the list.
        if (findSchool("PWU") == null) {
            p = new ProviderInfo("PWU", "Inst. 41", "Institution 41", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site31.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-u.example/", "OK", "UTF-8");
            schools.add(p);

            p = findSchool("PWU-STACRUZ");
            if (p != null) {
                p.setPhone("Offline");
                p.setCode("Institution 24B");
                // The idx >= 0 check skips removal when nothing matched. Removal by object is
                // tried first; if it throws, the index found beforehand is used instead.
                int idx = indexOfSchool("PWU-STACRUZ");
                if (idx >= 0)
                    try {
                        schools.remove(p);
                    } catch (Exception ex2) {
                        schools.remove(idx);
                    }
            }

            modded = true;
        }

        // Not guarded by a marker, so it runs on every load. Once rewritten, the address no longer
        // contains the host text being checked, so later loads leave it unchanged.
        p = findSchool("RTU");
        if (p != null && p.getAddress().contains("school-q.example"))
            p.setAddress("https://site32.portal.example/RTU/ParentUpp/pcAPI.php");

        // Marker NTC adds that one school.
        if (findSchool("NTC") == null) {
            p = new ProviderInfo("NTC", "Inst. 42", "Institution 42", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site34.portal.example/ParentUpp/pcAPI.php", def_count, "https://school-v.example/", "OK", "UTF-8");
            schools.add(p);
            modded = true;
        }
        // Marker MCU adds two schools and moves many existing ones to new addresses. Every change
        // is behind a null check, so a saved list missing any of these names simply skips it.
        if (findSchool("MCU") == null) {
            p = new ProviderInfo("MCU", "Inst. 43", "Institution 43", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site35.portal.example/ParentUpp/pcAPI.php", def_count, "https://school-w.example/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("TMPTECH", "Inst. 44", "Institution 44", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site36.portal.example/ParentUpp/pcAPI.php", def_count, "https://school-x.example/", "OK", "UTF-8");
            schools.add(p);

            p = findSchool("HAU");
            if (p != null)
                p.setAddress("https://site37.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("LPUB");
            if (p != null)
                p.setAddress("https://site38.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("LPL");
            if (p != null)
                p.setAddress("https://site39.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("MQCP");
            if (p != null)
                p.setAddress("https://site40.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("RTU");
            if (p != null)
                p.setAddress("https://site33.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("DOCES-HFPS");
            if (p != null)
                p.setAddress("https://site41.portal.example/HFPS/ParentUpp/pcAPI.php");
            p = findSchool("DOCES-ICCS");
            if (p != null)
                p.setAddress("https://site41.portal.example/ICCS/ParentUpp/pcAPI.php");
            p = findSchool("DOCES-OLHPS");
            if (p != null)
                p.setAddress("https://site41.portal.example/OLHPS/ParentUpp/pcAPI.php");
            p = findSchool("DOCES-SJCS");
            if (p != null)
                p.setAddress("https://site41.portal.example/SJCS/ParentUpp/pcAPI.php");
            p = findSchool("DOCES-SNPS");
            if (p != null)
                p.setAddress("https://site41.portal.example/SNPS/ParentUpp/pcAPI.php");
            p = findSchool("SSM");
            if (p != null)
                p.setAddress("https://site42.portal.example/SSM/ParentUpp/pcAPI.php");

            p = findSchool("APCAS");
            if (p != null)
                p.setAddress("https://site43.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("CSM-BATAAN");
            if (p != null)
                p.setAddress("https://site44.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("PSU");
            if (p != null)
                p.setAddress("https://site45.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("SLU");
            if (p != null)
                p.setAddress("https://site46.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("SLCC");
            if (p != null)
                p.setAddress("https://site47.portal.example/ParentUpp/pcAPI.php");

            p = findSchool("ESS");
            if (p != null)
                p.setAddress("https://site48.portal.example/ParentUpp/pcAPI.php");


            // Each listed school that is present gets its phone value set to Unavailable; names
            // not found are skipped.
            String[] resched = {"ICA", "OBMCI", "SSMGC",
                    "MDM", "NPAV", "IMMS",
                    "MMF", "DWLC", "KWCA", "TCMS", "BKA",
                    "SBMS", "PTLC", "IBA",
                    "CSM-SUBIC", "ISU", "SCS", "SPCF"};

            for (int i = 0; i < resched.length; i++) {
                p = findSchool(resched[i]);
                if (p != null)
                    p.setPhone("Unavailable");
            }

            modded = true;
        }

        // Marker AI adds one school, marks SLCC Unavailable, and sets email values for four
        // existing schools.
        if (findSchool("AI") == null) {
            p = new ProviderInfo("AI", "Inst. 45", "Institution 45", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site49.portal.example/ParentUpp/pcAPI.php", def_count, "http://school-y.example", "OK", "UTF-8");
            schools.add(p);
            p = findSchool("SLCC");
            if (p != null)
                p.setPhone("Unavailable");

            p = findSchool("CSABIN");
            if (p != null)
                p.setEmail("https://school-z.example/");
            p = findSchool("SES");
            if (p != null)
                p.setEmail("https://www.school-aa.example/");

            p = findSchool("DOCES-SJCS");
            if (p != null)
                p.setEmail("http://school-ab.example/");

            p = findSchool("DOCES-HFPS");
            if (p != null)
                p.setEmail("http://www.school-ac.example/");

            p = findSchool("DOCES-OLHPS");
            if (p != null)
                p.setEmail("http://school-ad.example/");
            modded = true;
        }

        // On a fresh list, the MCU block has already set ICA's phone to Unavailable; this block,
        // running later, sets it to OK and resets its code value.
        if (findSchool("BEA") == null) {
            p = new ProviderInfo("BEA", "Inst. 46", "Institution 46", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site50.portal.example/ParentUpp/pcAPI.php", def_count, "https://school-ae.example/", "OK", "UTF-8");
            schools.add(p);
            p = findSchool("ICA");
            if (p != null) {
                p.setPhone("OK");
            }
            if (p != null)
                p.setCode("Institution 39");
            modded = true;
        }
        // Marker SAC adds that one school.
        if (findSchool("SAC") == null) {
            p = new ProviderInfo("SAC", "Inst. 47", "Institution 47", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site51.portal.example/ParentUpp/pcAPI.php", def_count, "https://web.school-af.example/", "OK", "UTF-8");
            schools.add(p);

            modded = true;
        }
        // Marker LPUD adds six schools, including the four CDCEC entries that share the PWU host,
        // and marks SSM Unavailable.
        if (findSchool("LPUD") == null) {
            p = new ProviderInfo("LPUD", "Inst. 48", "Institution 48", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://students.school-ag.example/ParentUpp/pcAPI.php", def_count, "https://www.school-ag.example/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("SPCM", "Inst. 49", "Institution 49", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site52.portal.example/ParentUpp/pcAPI.php", def_count, "https://www.school-ah.example/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("CDCEC-CALAMBA", "Inst. 50", "Institution 50", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site31.portal.example/Calamba/ParentUpp/pcAPI.php", def_count, "https://www.school-u.example/cdcec/calamba/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("CDCEC-STACRUZ", "Inst. 51", "Institution 51", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site31.portal.example/StaCruz/ParentUpp/pcAPI.php", def_count, "https://www.school-u.example/cdcec/santacruz/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("CDCEC-TARLAC", "Inst. 52", "Institution 52", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site31.portal.example/Tarlac/ParentUpp/pcAPI.php", def_count, "https://www.school-u.example/cdcec/tarlac/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("CDCEC-BATAAN", "Inst. 53", "Institution 53", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site31.portal.example/Bataan/ParentUpp/pcAPI.php", def_count, "https://www.school-u.example/cdcec/bataan/", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("SASI", "Inst. 54", "Institution 54", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site53.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);

            p = new ProviderInfo("SWS", "Inst. 55", "Institution 55", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|FETCHER|", "https://site54.portal.example/ParentUpp/pcAPI.php", def_count, "", "OK", "UTF-8");
            schools.add(p);

            p = findSchool("SSM");
            if (p != null)
                p.setPhone("Unavailable");

            modded = true;
        }

        // Re-sorts only when some block changed the list. This comparator ignores case, unlike
        // SchoolComparator used by setSchools, so codes that differ only in letter case can end up
        // in a different order after a change.
        if (modded)
            Collections.sort(schools, new Comparator() {
                public int compareSchools(ProviderInfo p1, ProviderInfo p2) {
                    return p1.getCode().compareToIgnoreCase(p2.getCode());
                }

                @Override
                public int compare(Object o1, Object o2) {
                    return compareSchools((ProviderInfo) o1, (ProviderInfo) o2);
                }
            });
    }

    /**
     * Returns true when some non-null school's getHours value equals logoName, ignoring case. It
     * returns false when schools is null or empty.
     */
    public Boolean containsSchool(String logoName) {
        if (schools != null) {
            for (ProviderInfo p : (List<ProviderInfo>) schools) {
                if (p == null)
                    continue;
                if (logoName.equalsIgnoreCase(p.getHours()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Does nothing until setAdapter has stored an adapter. Any exception from notifyDataSetChanged
     * is swallowed, so AppUtils.fitListViewHeight is still called with the stored list view.
     */
    public void refreshAdapter() {

        if (studentAdapter != null) {
            try {
                studentAdapter.notifyDataSetChanged();
            } catch (Exception ex) {
            }
            AppUtils.fitListViewHeight(studentListView);
        }
    }

    /**
     * Counts schools whose getHours value is non-null and non-empty. getAvailableSchools applies
     * the same test, so the size of its result equals this count.
     */
    public int countActiveSchools() {
        int activeCount = 0;
        if (schools != null) {
            for (ProviderInfo p : (List<ProviderInfo>) schools) {
                if (p == null)
                    continue;
                if (p.getHours() == null)
                    continue;
                if (p.getHours().length() > 0)
                    activeCount++;
            }
        }

        return activeCount;
    }

    public ImageView getLogo() {
        return schoolLogo;
    }

    /**
     * Returns -1 when schools is null or nothing matches. The position comes from List.indexOf,
     * which gives the first element equal to the matched entry.
     */
    public int indexOfSchool(String logoName) {

        if (schools != null) {
            for (ProviderInfo p : (List<ProviderInfo>) schools) {
                if (p == null)
                    continue;
                if (logoName.equalsIgnoreCase(p.getLogoName()))
                    return schools.indexOf(p);
            }
        }
        return -1;
    }

    /**
     * Returns null for a blank logoName. It returns an empty list when the school is not found or
     * menuItems is null.
     */
    public ArrayList getMenuItemsForSchool(String logoName) {
        ProviderInfo p;
        ArrayList rMenu;
        MenuItem2 menu;

        if (logoName.trim().length() == 0)
            return null;

        rMenu = new ArrayList();
        p = this.findSchool(logoName);
        if (p == null)
            return rMenu;

        if (menuItems == null)
            return rMenu;

        for (int i = 0; i < menuItems.size(); i++) {
            menu = (MenuItem2) menuItems.get(i);
            // An item passes when the school's description contains the item's roles string, and
            // either the school's email value trims to at least 8 characters or the item's type is
            // not WEB. Example: PTLC's email value is empty after initSchools, so its WEB item is
            // dropped while the other items still pass on roles.
            if (p.getDescription().contains(menu.getRoles()) && (p.getEmail().trim().length() >= 8 || !menu.getType().equalsIgnoreCase("WEB")))
                rMenu.add(menu);
        }

        return rMenu;
    }

    public List getSchools() {
        return schools;
    }

    public List getStudents() {
        return students;
    }

    /**
     * Matches menuKey against getType, ignoring case, which is how keys such as FETCHER or HEALTH
     * find items. It returns null when menuItems is null or nothing matches.
     */
    public MenuItem2 findMenuItem(String menuKey) {

        if (menuItems != null) {
            for (MenuItem2 p : (ArrayList<MenuItem2>) menuItems) {
                if (p == null)
                    continue;
                if (menuKey.equalsIgnoreCase(p.getType()))
                    return p;
            }
        }

        return null;
    }

    /**
     * Returns 1 without touching storage when no Context exists. Otherwise it returns the stored
     * key and saves its successor: a stored 8 returns 8 and saves 9, and a stored 9 returns 9 and
     * saves 1 because 9 + 2 exceeds 10.
     */
    public int nextNotificationKey() {
        Context c = MainActivity.getAppContext();
        if (c == null)
            c = appContext;

        if (c == null)
            return 1;
        SharedPreferences settings = c.getSharedPreferences(
                MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        int n = settings.getInt("next_noti_key", 1);
        // Keys cycle through 1..9
        int next = n + 2 <= 10 ? n + 1 : 1;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("next_noti_key", next);
        // commit writes synchronously, so an immediate second call reads the value just saved.
        editor.commit();

        return n;
    }

    /**
     * Returns the first non-null school whose logo name equals the argument, ignoring case, or
     * null. initSchools relies on that null to decide which marker blocks run.
     */
    public ProviderInfo findSchool(String logoName) {

        if (schools != null) {
            for (ProviderInfo p : (List<ProviderInfo>) schools) {
                if (p == null)
                    continue;
                if (logoName.equalsIgnoreCase(p.getLogoName()))
                    return p;
            }
        }

        return null;
    }

    public SearchableStudentAdapter getSchoolListAdapter() {
        return schoolListAdapter;
    }

    /**
     * Finds the school whose address equals url after trimming both and ignoring case, and returns
     * its getWebsite value. For example, RTU's value is set to ISO-8859-1 by initSchools. Any url
     * that matches no school gets UTF-8.
     */
    public String getEncoding(String url) {
        ProviderInfo pi;
        if (schools != null)
            for (int i = 0; i < schools.size(); i++) {
                pi = (ProviderInfo) schools.get(i);

                if (pi.getAddress().trim().equalsIgnoreCase(url.trim()))
                    return pi.getWebsite();
            }

        return "UTF-8";
    }

    /**
     * Returns null only when no student list is loaded; an index outside the list throws from
     * List.get.
     */
    public ProviderInfoParcel getStudent(int i) {
        if (students != null)
            return (ProviderInfoParcel) students.get(i);
        return null;
    }

    /**
     * Both the logo name and the student name must match, each ignoring case; the first such
     * student is returned, otherwise null.
     */
    public ProviderInfoParcel findStudent(String logoName, String name) {
        if (students != null)
            for (ProviderInfoParcel p : (List<ProviderInfoParcel>) students) {
                if (p == null)
                    continue;
                if (logoName.equalsIgnoreCase(p.getLogoName()) && name.equalsIgnoreCase(p.getName()))
                    return p;
            }

        return null;
    }

    /**
     * Builds a new list on each call, so the caller can add or remove entries without changing
     * schools, although the ProviderInfo objects in it are the same ones.
     */
    public List getAvailableSchools() {
        ProviderInfo item;
        List l = new ArrayList();

        if (schools != null) {
            for (int i = 0; i < schools.size(); i++) {
                item = (ProviderInfo) schools.get(i);
                if (item == null)
                    continue;
                if (item.getHours() == null)
                    continue;
                if (item.getHours().length() > 0) {
                    l.add(item);
                }
            }
        }

        return l;
    }

    /**
     * Reads menu.bin through the same Context fallback as the other loads, and returns without
     * setting menuItems if there is no Context. A missing or unreadable file leaves the list
     * empty, which selects the nine defaults below. setMenuItems must run before
     * addExtraMenuItems, because that method reads and appends to menuItems.
     */
    public void loadMenu() {
        ArrayList<MenuItem2> loadMenu = new ArrayList<MenuItem2>();
        Context ctx;
        ctx = MainActivity.getAppContext();
        if (ctx == null)
            ctx = appContext;

        if (ctx == null)
            return;
        // Creates the parentUpp folder if absent, so this path matches the one the save methods
        // write to.
        File dir = new File(ctx.getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File menuF = new File(dir, "menu.bin");

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(menuF))) {
            Object mi = in.readObject();
            if (mi != null)
                loadMenu = (ArrayList<MenuItem2>) mi;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (loadMenu.size() <= 0) {
            loadMenu.add(new MenuItem2("PROFILE", "menu_profile", "Profile", "Update Student Information", "|0|", "CORE", "rtnReadReportNC", "jsonStockProfile", "|studentNumber|", "getPROFILE"));
            loadMenu.add(new MenuItem2("GRADES", "menu_grades", "Grades", "View Grades", "|0|", "CORE", "rtnReadReportNC", "jsonStockGrades", "|studentNumber|", "getGRADELIST"));
            loadMenu.add(new MenuItem2("SCHED", "menu_schedules", "Schedules", "View Enrolled Subjects/Schedule", "|0|", "CORE", "rtnReadReportNC", "jsonStockSched", "|studentNumber|", "getSCHEDLIST"));
            loadMenu.add(new MenuItem2("ASSESSMENT", "menu_assessment", "Assessments", "View Assessment of fees", "|0|", "CORE", "rtnReadReportNC", "jsonStockAssessment", "|studentNumber|", "getASSESSMENT"));
            loadMenu.add(new MenuItem2("LEDGER", "menu_ledger", "Ledger", "View Student Ledger", "|0|", "CORE", "rtnReadReportNC", "jsonStockLedger", "|studentNumber|", "getLEDGER"));
            loadMenu.add(new MenuItem2("PROMI", "menu_promisory", "Promissory", "View Promissory Notes", "|0|", "CORE", "rtnReadReportNC", "jsonStockPromi", "|studentNumber|", "getPROMI"));
            loadMenu.add(new MenuItem2("CLEARANCE", "menu_clearance", "Clearance", "View Clearance Notifications", "|0|", "CORE", "rtnReadReportNC", "jsonStockClearance", "|studentNumber|", "getCLEARANCE"));
            loadMenu.add(new MenuItem2("NOTICES", "menu_notices", "Notices", "View General Announcements and Notifications", "|0|", "CORE", "rtnReadReportNC", "jsonStockNotices", "|studentNumber|userName|", "getNOTICES"));
            loadMenu.add(new MenuItem2("WEB", "menu_website", "Website", "View the official school website", "|0|3|9|7|8|1|", "CORE", "rtnWebViewNC", "", "", ""));
        }
        setMenuItems(loadMenu);
        addExtraMenuItems();
    }

    /**
     * Reads schools.bin the same way as loadMenu. If the read fails after the list was assigned,
     * the partly processed saved list is kept; if it fails before that, the empty list selects the
     * seed schools.
     */
    public void loadSchools() {

        List list = new ArrayList();
        Context ctx;
        ctx = MainActivity.getAppContext();
        if (ctx == null)
            ctx = appContext;
        if (ctx == null)
            return;
        File dir = new File(ctx.getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File schoolF = new File(dir, "schools.bin");

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(schoolF))) {
            Object savedList = in.readObject();
            if (savedList != null) {
                list = (List) savedList;

                // Each loaded school with a non-blank getHours value gets count 8, so each starts
                // out shown as Offline.
                for (int i = 0; i < list.size(); i++) {
                    ProviderInfo p = (ProviderInfo) list.get(i);
                    if (p.getHours().trim().length() > 0)
                        p.setCount(8);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // A fresh install or an unreadable file gets these thirteen seed schools; initSchools then
        // appends the rest through its marker blocks.
        if (list.size() <= 0) {
            ProviderInfo p;

            p = new ProviderInfo("HAU", "Inst. 01", "Institution 01", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|", "http://203.0.113.10/portal/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://www.school-ai.example/", "OK", "ISO-8859-1");
            list.add(p);

            p = new ProviderInfo("DOCES-HFPS", "Inst. 02", "Institution 02", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box173.portal.example/HFPS/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("DOCES-ICCS", "Inst. 03", "Institution 03", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box173.portal.example/ICCS/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://school-aj.example/", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("LSQC", "Inst. 04", "Institution 04", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box151.vendor.example/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("LSM", "Inst. 05", "Institution 05", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box121.vendor.example/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("LPUB", "Inst. 06", "Institution 06", "|ADMISSION|CORE|NONCAMPUS|ENROLL|", "http://203.0.113.20/LPUB/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://school-r.example/", "OK", "ISO-8859-1");
            list.add(p);

            p = new ProviderInfo("MQCP", "Inst. 07", "Institution 07", "|ADMISSION|CORE|NONCAMPUS|ENROLL|", "http://box112.vendor.example/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("OBMCI", "Inst. 08", "Institution 08", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://host2.vendor.example/OBMCI/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://www.school-ak.example/", "OK", "ISO-8859-1");
            list.add(p);

            p = new ProviderInfo("DOCES-OLHPS", "Inst. 09", "Institution 09", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box173.portal.example/OLHPS/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("RTU", "Inst. 10", "Institution 10", "|ADMISSION|CORE|NONCAMPUS|ENROLL|", "http://site33.portal.example/RTU/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://www.school-q.example/", "OK", "ISO-8859-1");
            list.add(p);

            p = new ProviderInfo("DOCES-SJCS", "Inst. 11", "Institution 11", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box173.portal.example/SJCS/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);

            p = new ProviderInfo("DOCES-SNPS", "Inst. 12", "Institution 12", "|ADMISSION|CORE|NONCAMPUS|ENLIST|K12PLUS|CLASSMGT|", "http://box173.portal.example/SNPS/ParentUpp/pcAPI.php", Integer.valueOf(99), "", "OK", "UTF-8");
            list.add(p);


            p = new ProviderInfo("SPCF", "Inst. 13", "Institution 13", "|ADMISSION|CORE|NONCAMPUS|ENROLL|ENLIST|K12PLUS|CLASSMGT|", "http://box104.vendor.example/ParentUpp/pcAPI.php", Integer.valueOf(99), "http://www.school-al.example/", "OK", "UTF-8");
            list.add(p);
        }

        // setSchools must come first, because initSchools looks entries up in the stored list and
        // appends to it.
        setSchools(list);
        initSchools();
    }

    /**
     * Has no default entries. When the file is missing, an empty list is stored, so students is
     * non-null after any load that had a Context.
     */
    public void loadStudents() {

        List list = new ArrayList();
        Context ctx;
        ctx = MainActivity.getAppContext();
        if (ctx == null)
            ctx = appContext;
        if (ctx == null)
            return;

        File dir = new File(ctx.getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File studentF = new File(dir, "students.bin");

        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(studentF))) {
            Object savedList = in.readObject();
            if (savedList != null) {
                list = (List) savedList;

                for (int i = 0; i < list.size(); i++) {
                    ProviderInfoParcel p = (ProviderInfoParcel) list.get(i);
                    // Counts 0, 1 and 3 are reset to 8, which shows as Offline. Other values, such
                    // as 99, 7 or 9, keep their saved status.
                    if (p.getCount().intValue() == 0 || p.getCount().intValue() == 3 || p.getCount().intValue() == 1)
                        p.setCount(8);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        setStudents(list);
    }

    /**
     * Stores ctx as the fallback and reloads all three lists, replacing whatever the constructor
     * loaded. It is needed when MainActivity had no Context at the time getInstance first ran.
     */
    public void init(Context ctx) {
        appContext = ctx;
        loadSchools();
        loadStudents();
        loadMenu();
    }

    /**
     * Unlike the loads, this uses MainActivity.getAppContext() with no fallback to appContext.
     * Returns true once the list is written and closed, or false after logging any exception.
     */
    public Boolean saveMenu() {
        File dir = new File(MainActivity.getAppContext().getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File menuF = new File(dir, "menu.bin");

        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(menuF));
            out.writeObject(menuItems);
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            Log.v("Menu Save Error : ", ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the current list object, including in-memory changes made by initSchools, to the same
     * file loadSchools reads.
     */
    public Boolean saveSchools() {
        File dir = new File(MainActivity.getAppContext().getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File schoolF = new File(dir, "schools.bin");

        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(schoolF));
            out.writeObject(this.getSchools());
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            Log.v("School Save Error : ", ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Writes the student list, including counts changed by setSchoolStatus, to the file
     * loadStudents reads.
     */
    public Boolean saveStudents() {
        File dir = new File(MainActivity.getAppContext().getFilesDir() + "/parentUpp");
        if (!dir.exists())
            dir.mkdirs();
        File studentF = new File(dir, "students.bin");

        try {
            ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(studentF));
            out.writeObject(this.getStudents());
            out.flush();
            out.close();
            return true;
        } catch (Exception ex) {
            Log.v("Student Save Error : ", ex.getMessage());
            ex.printStackTrace();
            return false;
        }
    }

    public void setLogo(ImageView i) {
        schoolLogo = i;
    }

    /**
     * Stores the list itself rather than a copy. loadMenu passes its own list, and
     * addExtraMenuItems then appends to that same object.
     */
    public void setMenuItems(ArrayList list) {
        menuItems = list;
    }

    /**
     * Orders schools by getCode using case-sensitive String.compareTo, so an uppercase letter
     * sorts before its lowercase form; a null code throws NullPointerException.
     */
    public class SchoolComparator implements Comparator {

        public int compareSchools(ProviderInfo p1, ProviderInfo p2) {
            return p1.getCode().compareTo(p2.getCode());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareSchools((ProviderInfo) o1, (ProviderInfo) o2);
        }
    }

    /**
     * Holder idiom: INSTANCE is created when this class is first initialized. The JVM does that
     * once and under its class-init lock, so getInstance needs no synchronization.
     */
    private abstract static class SingletonHolder {
        public static final AppDataManager INSTANCE = new AppDataManager();
    }

}
