/*
 * Shows a parent login screen for one school record, which is looked up in the shared app state by
 * the "scode" extra and prefilled with the username and password stored on it. Each of the three
 * buttons checks its input, copies it onto that record, runs a blocking network request on a new
 * Thread, and posts the result back through a Handler created on the UI thread. Login merges the
 * returned students into the shared student list and may open MultipurposeActivity with a fetched
 * form. Forgot-password only reports the server's answer, and new-student fetches a form and
 * prefills it from other saved schools. An FCM token fetched at startup is kept in deviceToken and
 * sent as deviceUUID. The "fcode" extra picks the flow.
 */
package com.dalmero.parentupp.app;

import app.core.AppUtils;
import app.core.ProviderInfo;
import app.core.ProviderInfoParcel;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Its fields are written both on the UI thread and by the worker threads started from the button
 * listeners, and they are read again in runnables posted back to the UI thread.
 */
public class LoginActivity extends AppCompatActivity {
    /**
     * Shared singleton that holds the school and student lists; login adds to and updates these
     * lists, then persists them with saveSchools and saveStudents.
     */
    AppDataManager appState = AppDataManager.getInstance();

    /**
     * Read from the "fcode" extra. With 0, the default, the login fetches the new-student form
     * afterwards. With 1, the register and cert buttons are hidden, no form is fetched, and the
     * screen closes after statuses 0, 1, 3 or 9.
     */
    int flowCode = 0;
    /**
     * Tracks whether the password is currently shown as plain text; it only changes through the
     * eye toggle, and only while passwordPrefilled is false.
     */
    boolean passwordVisible = false;
    /**
     * True when the record already had a non-blank stored password. While it is true the eye
     * toggle shows the lock icon and ignores taps. It goes false once the user clears the field.
     */
    boolean passwordPrefilled = false;
    /**
     * Number of students in the latest login response that were not already in the shared list.
     * The worker thread resets it for each response, and the posted UI runnable reads it to decide
     * whether to show the activation dialog.
     */
    int newStudentCount = 0;
    /**
     * Stays empty until the FCM callback stores a non-blank token; the request builders send an
     * empty deviceUUID while it is still empty.
     */
    String deviceToken = "";

    EditText usernameField;
    EditText passwordField;
    ImageView passwordToggle;
    /**
     * Display names ("first last") of the students newly added by the last login, joined into the
     * activation dialog message.
     */
    ArrayList studentNames;

    /**
     * School record returned by appState.findSchool for the "scode" extra. In this screen its
     * hours field holds the username, its fax field the password, its address the server URL, its
     * logo name the school key, and its count the last login status.
     */
    ProviderInfo accountInfo;
    /**
     * Form fetched after a login in flow 0. It is null in flow 1 or when building the request
     * throws, and a non-null value is what allows the form screen to open after login.
     */
    JSONObject newStudentResponse;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is used by both places that start MultipurposeActivity. When that
        // screen returns, with any result code, this one finishes as well, so the user does not
        // land back on the login form.
        switch(requestCode) {
            case 100:
                finish();
                overridePendingTransition(R.anim.new_in_back, R.anim.new_out_back);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The exit animation replaces the default transition; it has to be called after
        // super.onBackPressed() has started finishing the activity.
        overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
    }


    @Override
    public void onCreate(Bundle inputState) {
        Drawable eyeShowDrawable;
        Drawable eyeHideDrawable;
        Drawable eyeLockDrawable;
        Drawable greenCheck;
        Drawable redX;

        // The overlay style is applied before super.onCreate and setContentView, so the views
        // inflated below pick up its attributes.
        getTheme().applyStyle(R.style.OverlayThemeOne, false);

        super.onCreate(inputState);

        // Setup stuff
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // 24 dp is converted to whole pixels and rounded up; for example, density 2.75 gives
        // ceil(66.0) = 66 px and density 1.5 gives 36 px. Each drawable gets explicit bounds
        // because setCompoundDrawables, used for the username check icons, draws at the drawable's
        // own bounds.
        int iconSize = (int) Math.ceil(24 * dm.density);
        // The closed-eye image is the one shown while the password is masked; the open-eye image
        // replaces it while the text is visible.
        eyeShowDrawable = getResources().getDrawable(R.drawable.ic_eye_close);
        eyeShowDrawable.setBounds(0, 0, iconSize, iconSize);
        eyeHideDrawable = getResources().getDrawable(R.drawable.ic_eye_open);
        eyeHideDrawable.setBounds(0, 0, iconSize, iconSize);
        eyeLockDrawable = getResources().getDrawable(R.drawable.ic_eye_locked);
        eyeLockDrawable.setBounds(0, 0, iconSize, iconSize);
        greenCheck = getResources().getDrawable(R.drawable.ic_checkmark);
        greenCheck.setBounds(0, 0, iconSize, iconSize);
        redX = getResources().getDrawable(R.drawable.ic_x_red);
        redX.setBounds(0, 0, iconSize, iconSize);

        setContentView(R.layout.activity_parent_login);
        getSupportActionBar().setTitle(getResources().getString(R.string.parent_login_label));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(0xFF, 0x95, 0x00)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ImageView providerIcon = (ImageView) findViewById(R.id.login_logo);
        TextView headerText = (TextView) findViewById(R.id.login_header_label);
        usernameField = (EditText) findViewById(R.id.login_username_field);
        passwordField = (EditText) findViewById(R.id.login_password_field);
        Button resetButton = (Button) findViewById(R.id.login_reset_button);
        Button registerButton = (Button) findViewById(R.id.login_register_button);
        TextView certButton = (TextView) findViewById(R.id.login_cert_button);
        passwordToggle = (ImageView) findViewById(R.id.login_show_pass_field);

        // The field starts masked; the password transformation method is what actually hides the
        // characters.
        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordToggle.setImageDrawable(eyeShowDrawable);
        // The eye icon switches the password between masked and plain text, but only when no
        // stored password was prefilled.
        passwordToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ImageView eyeIcon = (ImageView) v;
                // While a stored password is prefilled, a tap does nothing, so the saved value
                // stays masked until the user clears the field.
                if (passwordPrefilled) {
                } else {
                    if (passwordVisible) {
                        eyeIcon.setImageDrawable(eyeShowDrawable);
                        // Masking is restored by setting the input type and the password
                        // transformation together; the input type alone would leave the text
                        // readable.
                        passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        passwordVisible = false;
                    } else {
                        eyeIcon.setImageDrawable(eyeHideDrawable);
                        // Plain text class with no transformation shows the characters as typed.
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
                        passwordField.setTransformationMethod(null);
                        passwordVisible = true;
                    }
                    // Redraws the field after its input type and transformation have changed.
                    passwordField.refreshDrawableState();
                }
            }
        });

        // After every edit the username is checked as an email, and a red X or green check is
        // shown at the end of the field.
        usernameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                String inputStr;
                boolean valid;

                inputStr = s.toString().trim();
                // A blank entry (after trimming) removes the icon instead of marking it invalid;
                // the check itself is run on the untrimmed text.
                if (inputStr.length() > 0) {
                    valid = AppUtils.isValidEmail(s.toString());
                    if (!valid)
                        usernameField.setCompoundDrawables(null, null, redX, null);
                    else
                        usernameField.setCompoundDrawables(null, null, greenCheck, null);
                } else {
                    usernameField.setCompoundDrawables(null, null, null, null);
                }
            }
        });

        // The username text is black while focused and grey otherwise.
        usernameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                TextView inputView = (TextView) v;
                if (hasFocus)
                    inputView.setTextColor(getResources().getColor(R.color.colorBlack));
                else
                    inputView.setTextColor(getResources().getColor(R.color.colorGrey));
            }
        });

        // Both fields start black, because the focus listener only changes the colour on later
        // focus changes.
        passwordField.setTextColor(getResources().getColor(R.color.colorBlack));
        usernameField.setTextColor(getResources().getColor(R.color.colorBlack));

        // Every button listener below reads and writes accountInfo, so this lookup must happen
        // before any of them can run.
        Intent argIntent = getIntent();
        String accountSID = argIntent.getStringExtra("scode");
        accountInfo = appState.findSchool(accountSID);
        flowCode = argIntent.getIntExtra("fcode", 0);

        // In flow 1 the screen is only for logging in, so account creation and the cert link are
        // hidden.
        if (flowCode == 1) {
            registerButton.setVisibility(View.GONE);
            certButton.setVisibility(View.GONE);
        }

        // The stored credentials are written into the fields before the password watcher is
        // attached below, so this prefill does not trigger it.
        passwordField.setText(accountInfo.getFax());
        usernameField.setText(accountInfo.getHours());
        providerIcon.setImageBitmap(accountInfo.loadLogo(getApplicationContext()));
        headerText.setText(accountInfo.getCode());

        // A non-blank stored password switches the toggle to the lock icon and disables revealing.
        if (accountInfo.getFax().trim().length() > 0) {
            passwordToggle.setImageDrawable(eyeLockDrawable);
            passwordPrefilled = true;

            passwordField.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }

                @Override
                public void afterTextChanged(Editable s) {
                    // Only an empty (after trimming) password leaves the prefilled state. Editing
                    // the stored value without emptying it keeps the lock. Once the field is
                    // empty, the toggle goes back to the closed-eye icon and works normally.
                    if (passwordPrefilled && s.toString().trim().length() == 0) {
                        passwordPrefilled = false;
                        passwordToggle.setImageDrawable(eyeShowDrawable);
                    }
                }
            });
        }

        // Attempt to grab the FCM token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(Task<InstanceIdResult> task) {
                        // On failure deviceToken stays empty, so later requests send an empty
                        // deviceUUID.
                        if (!task.isSuccessful()) {
                            Log.w("FCM Token", "getInstanceId failed", task.getException());
                            return;
                        }

                        InstanceIdResult idResult = task.getResult();
                        String token = idResult.getToken();
                        // A blank token is not stored, but it still goes on to the check below.
                        if (token.trim().length() > 0)
                            deviceToken = token;

                        // Tokens containing "x0" are deleted again
                        if (token.contains("x0")) {
                            // deleteInstanceId is a blocking call, so it runs on AsyncTask's
                            // background executor and not on the main thread. deviceToken is
                            // cleared only if the delete returns without throwing.
                            AsyncTask.execute(new Runnable() {
                                public void run() {
                                    try {
                                        Log.d("FCM Token", "Deleting token");
                                        FirebaseInstanceId.getInstance().deleteInstanceId();
                                        deviceToken = "";
                                    } catch (Exception delEx) {
                                        Log.d("FCM Token", "Error deleting token");
                                    }
                                }
                            });
                        }
                    }
                });

        TextView testInfoLabel = (TextView) findViewById(R.id.login_server_url);

        // In test mode the server address of the record is shown under the form.
        if (AppDataManager.TEST_MODE) {
            testInfoLabel.setVisibility(View.VISIBLE);
            testInfoLabel.setText(accountInfo.getAddress());
        } else {
            testInfoLabel.setVisibility(View.GONE);
        }

        /* Button: Login */
        Button loginButton = (Button) findViewById(R.id.login_go_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The username needs at least 3 characters and the password at least 1, both
                // counted after trimming.
                if (usernameField.getText().toString().trim().length() < 3 || passwordField.getText().toString().trim().length() < 1) {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_provider_link_2, R.string.generic_warning_title, 0);
                    return;
                }

                boolean valid = AppUtils.isValidEmail(usernameField.getText().toString().trim());
                if (!valid) {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.login_alert_invalid_email, R.string.generic_warning_title, 0);
                    return;
                }

                // The record's address counts as a usable server only when it is longer than 8
                // characters; with a shorter or empty address a connection-fault alert is shown
                // and nothing is sent. The typed credentials are written to the record only after
                // every check has passed.
                if (accountInfo.getAddress().length() > 8) {
                    accountInfo.setHours(usernameField.getText().toString());
                    accountInfo.setFax(passwordField.getText().toString());
                } else {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                    return;
                }

                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgressBar);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                progressBar.invalidate();
                // The no-argument Handler binds to the looper of the current (UI) thread, so
                // runnables posted from the worker thread run on the main thread, where views can
                // be changed.
                final Handler postHandler = new Handler();

                Thread postThread = new Thread() {
                    @Override
                    public void run() {
                        // The request body starts from a stored JSON template that is loaded by
                        // name, and the fields below are added to it.
                        JSONObject postJson = AppUtils.loadStockJson(getApplicationContext(), "jsonStockLogin");
                        Boolean errFlag = false;

                        if (postJson == null) {
                            AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                        } else {
                            try {
                                // The username is sent under both spellings of the key.
                                postJson.put("username", accountInfo.getHours());
                                postJson.put("userName", accountInfo.getHours());
                                postJson.put("password", accountInfo.getFax());

                                // This repeats the address check made above, so for this path
                                // fetchURL is always added.
                                if (accountInfo.getAddress().length() > 8)
                                    postJson.put("fetchURL", accountInfo.getAddress());

                                String nowTokenStr = deviceToken;
                                try {
                                    // deviceUUID is always present in the request, set to an empty
                                    // string when no token is held.
                                    if (!nowTokenStr.isEmpty())
                                        postJson.putOpt("deviceUUID", nowTokenStr);
                                    else
                                        postJson.putOpt("deviceUUID", "");
                                } catch (Exception jEx) {
                                    jEx.printStackTrace();
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // If any put throws, errFlag skips the request and the fault alert
                                // is shown instead.
                                errFlag = true;
                            }

                            if (errFlag == false) {
                                // A blocking network call made on this worker thread. A null
                                // response skips merging and saving here and leads to the fault
                                // alert in the posted runnable.
                                final JSONObject response = AppUtils.fetchJson(getApplicationContext(), postJson);
                                if (response != null) {
                                    // A missing status reads as -1. Only statuses 0, 1 and 3 count
                                    // as an accepted login for merging students.
                                    int responseResult = response.optInt("status", -1);
                                    newStudentCount = 0;
                                    studentNames = new ArrayList<>();

                                    if (responseResult == 0 || responseResult == 1 || responseResult == 3) {
                                        // The typed credentials are copied onto the record again,
                                        // from the field contents at the time the response
                                        // arrives.
                                        accountInfo.setFax(passwordField.getText().toString());
                                        accountInfo.setHours(usernameField.getText().toString());
                                        JSONArray studentCards = response.optJSONArray("students");
                                        if (studentCards != null) {
                                            for (int i = 0; i < studentCards.length(); i++) {
                                                JSONObject studObj = studentCards.optJSONObject(i);
                                                // An entry is used only if its trimmed studentNumber
                                                // has more than 2 characters and its trimmed
                                                // lastName more than 1; for example, studentNumber
                                                // "12" is skipped and "123" is kept.
                                                if (studObj.optString("studentNumber", "").trim().length() > 2 && studObj.optString("lastName", "").trim().length() > 1) {
                                                    Boolean newStudentFlag = true;
                                                    // See if we have some students added already
                                                    if (appState.getStudents() != null) {
                                                        ProviderInfoParcel existingStudent;
                                                        for (int j = 0; j < appState.getStudents().size(); j++) {
                                                            existingStudent = appState.getStudent(j);
                                                            // An existing student matches on student number
                                                            // (kept in its name field) and school logo name,
                                                            // both compared case-insensitively. A match is
                                                            // updated in place: lastName goes to description,
                                                            // firstName to address, middleName to code, status
                                                            // to count and blockMenu to summary. The entry is
                                                            // then not counted as new.
                                                            if (existingStudent.getName().equalsIgnoreCase(studObj.optString("studentNumber", "")) && existingStudent.getLogoName().equalsIgnoreCase(accountInfo.getLogoName())) {
                                                                existingStudent.setDescription(studObj.optString("lastName", ""));
                                                                existingStudent.setAddress(studObj.optString("firstName", ""));
                                                                existingStudent.setCode(studObj.optString("middleName", ""));
                                                                existingStudent.setCount(studObj.optInt("status", -1));
                                                                existingStudent.setSummary(studObj.optString("blockMenu", ""));
                                                                newStudentFlag = false;
                                                                break;
                                                            }
                                                        }
                                                    }

                                                    if (newStudentFlag) {
                                                        newStudentCount++;
                                                        // The nickname is the first space-separated word of
                                                        // firstName; "Mary Ann" gives "Mary", and a missing
                                                        // firstName key gives "nickname".
                                                        String nickName = studObj.optString("firstName", "nickname").split(" ")[0];
                                                        studentNames.add(studObj.optString("firstName", "") + " " + studObj.optString("lastName"));
                                                        // New students are appended to the shared list and
                                                        // tagged with this school's logo name and code,
                                                        // which is how later loops find the students of a
                                                        // school.
                                                        appState.getStudents().add(new ProviderInfoParcel(null, studObj.optString("studentNumber", ""), nickName, studObj.optString("firstName", ""), studObj.optString("lastName", ""), studObj.optString("middleName", ""), accountInfo.getLogoName(), accountInfo.getCode(), studObj.optInt("status", -1), studObj.optString("blockMenu", "")));
                                                    }
                                                }
                                            }
                                        }

                                        // In the normal flow, fetch the new student form for this school
                                        if (flowCode == 0) {
                                            // The form request identifies the school with
                                            // logoSchool set to the record's logo name and
                                            // logoName set to its code, and it adds the username
                                            // and server address.
                                            JSONObject formPostJSon = AppUtils.loadStockJson(getApplicationContext(), "jsonStockNewStudent");
                                            try {

                                                formPostJSon.put("logoSchool", accountInfo.getLogoName());
                                                formPostJSon.put("logoName", accountInfo.getCode());
                                                formPostJSon.put("userName", accountInfo.getHours());
                                                formPostJSon.put("fetchURL", accountInfo.getAddress());

                                                // Send off the data to the server
                                                newStudentResponse = AppUtils.fetchJson(getApplicationContext(), formPostJSon);

                                                // Stash the master response data
                                                appState.studentJson = newStudentResponse;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                                newStudentResponse = null;
                                            }
                                        } else {
                                            // Flow 1 never fetches the form, so the form-opening
                                            // step after login does nothing.
                                            newStudentResponse = null;
                                        }
                                    }

                                    // Save schools and students
                                    appState.saveSchools();
                                    appState.saveStudents();
                                }

                                // Every step below runs on the UI thread: it hides the spinner,
                                // shows alerts, opens the form and updates statuses.
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);

                                        if (response != null) {
                                            try {
                                                String serverMessage = response.optString("serverMessage");
                                                final int status = response.optInt("status", -1);
                                                // This alert is shown for a missing status, and the
                                                // rest of this block still runs.
                                                if (status == -1)
                                                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);

                                                // Callback for our confirmation dialog
                                                final Runnable alertHandler = new Runnable() {
                                                    public void run() {
                                                        // The form opens only for statuses 0, 1, 8 or 99,
                                                        // and only when a form response is held. Status 3 is
                                                        // accepted for merging but does not open the form.
                                                        if (status == 0 || status == 1 || status == 8 || status == 99) {
                                                            if (newStudentResponse != null) {
                                                                appState.saveStudents();
                                                                appState.saveSchools();
                                                                Intent formIntent = new Intent(getApplicationContext(), MultipurposeActivity.class);
                                                                formIntent.putExtra("scode", accountInfo.getLogoName());
                                                                startActivityForResult(formIntent, 100);
                                                                overridePendingTransition(R.anim.new_in_back, R.anim.new_out_back);
                                                            }
                                                        }
                                                    }
                                                };

                                                // Basically, if we loaded new students
                                                // then display a dialog on top of the default
                                                // success message
                                                if (newStudentCount > 0 && studentNames != null) {
                                                    appState.saveStudents();
                                                    String nameList = TextUtils.join(",\n", studentNames);
                                                    String infoTitle = newStudentCount + " " + getResources().getString(R.string.activation_dialog_title);
                                                    String infoMessage =  nameList + "\n\n" + getResources().getString(R.string.activation_dialog_msg);
                                                    AppUtils.showAlertWithAction(LoginActivity.this, infoMessage, infoTitle, 3, alertHandler);
                                                } else {
                                                    alertHandler.run();
                                                }

                                                // Store the status on the school and its students
                                                accountInfo.setCount(status);
                                                // Statuses 99, 7 and 8 are also copied onto every
                                                // student whose logo name matches this school,
                                                // including students just added.
                                                if (status == 99 || status == 7 || status == 8)
                                                    if (appState.getStudents() != null) {
                                                        ProviderInfoParcel existingStudent;
                                                        for (int j = 0; j < appState.getStudents().size(); j++) {
                                                            existingStudent = appState.getStudent(j);
                                                            if (existingStudent.getLogoName().equalsIgnoreCase(accountInfo.getLogoName())) {
                                                                existingStudent.setCount(status);
                                                            }
                                                        }
                                                    }

                                                // For statuses 8 and 7 the server's message is shown
                                                // if it is longer than one character; otherwise a
                                                // built-in text is used (the locked message for 7).
                                                if (status == 8) {
                                                    if (serverMessage.length() > 1) {
                                                        AppUtils.showAlert(LoginActivity.this, serverMessage, getResources().getString(R.string.appbase_info_dialog_title), 0);
                                                    } else {
                                                        AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.appbase_info_dialog_title, 0);
                                                    }
                                                }

                                                if (status == 7 ) {
                                                    if (serverMessage.length() > 1) {
                                                        AppUtils.showAlert(LoginActivity.this, serverMessage, getResources().getString(R.string.appbase_info_dialog_title), 0);
                                                    } else {
                                                        AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_locked, R.string.appbase_info_dialog_title, 0);
                                                    }
                                                }

                                                // Persist schools and students
                                                appState.saveSchools();
                                                appState.saveStudents();

                                                // If this was part of the registration
                                                // for a new student then we
                                                // should leave this screen for
                                                // the main school/student screen
                                                if (flowCode == 1) {
                                                    if (status == 0 || status == 1 || status == 3 || status == 9) {
                                                        finish();
                                                        overridePendingTransition(R.anim.new_in_back, R.anim.new_out_back);
                                                    }
                                                }
                                            } catch (Exception dataEx) {
                                                AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                                                dataEx.printStackTrace();
                                            }
                                        } else {
                                            AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                                        }
                                    }
                                });
                            } else {
                                AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                            }
                        }
                        // This save runs when the worker finishes, whatever the outcome.
                        appState.saveSchools();
                        appState.saveStudents();
                    }
                };
                postThread.start();

                // These calls run right after the thread starts, before any response arrives, so
                // the typed credentials already set on the record are saved immediately.
                appState.refreshAdapter();
                appState.saveSchools();
                appState.saveStudents();
            }
        });


        /* Button: Forgot Password */
        resetButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The length check here counts untrimmed characters, unlike the login check.
                if (usernameField.getText().length() < 3) {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_provider_link_3, R.string.generic_warning_title, 0);
                    return;
                }

                boolean valid = AppUtils.isValidEmail(usernameField.getText().toString().trim());
                if (!valid) {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.login_alert_invalid_email, R.string.generic_warning_title, 0);
                    return;
                }

                if (accountInfo.getAddress().length() > 8) {
                    accountInfo.setHours(usernameField.getText().toString());
                    // The stored password on the record is cleared before the request is sent, and
                    // the typed username is kept.
                    accountInfo.setFax("");
                } else {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                    return;
                }

                // Each button uses its own progress bar.
                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgressBarForgot);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                progressBar.invalidate();
                final Handler postHandler = new Handler();

                Thread postThread = new Thread() {
                    @Override
                    public void run() {
                        JSONObject postJson = AppUtils.loadStockJson(getApplicationContext(), "jsonStockForgotPass");
                        Boolean errFlag = false;

                        if (postJson == null) {
                            AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                        } else {
                            try {
                                // Prepare our send JSON block
                                postJson.put("username", accountInfo.getHours());
                                postJson.put("userName", accountInfo.getHours());

                                if (accountInfo.getAddress().length() > 8)
                                    postJson.put("fetchURL", accountInfo.getAddress());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                errFlag = true;
                            }

                            // Post this to the server
                            if (errFlag == false) {
                                final JSONObject response = AppUtils.fetchJson(getApplicationContext(), postJson);

                                // The result is shown on the UI thread through the Handler created
                                // in the click listener.
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);

                                        if (response != null) {
                                            try {
                                                String serverMessage = response.optString("serverMessage");
                                                final int status = response.optInt("status", -1);
                                                // A missing status shows this alert and also goes
                                                // into the non-zero branch below, so two alerts are
                                                // raised.
                                                if (status == -1)
                                                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);

                                                // Status 0 means success and uses the success title
                                                // and alert type 1; any other status is treated as a
                                                // failure and shown as a warning.
                                                if (status == 0) {
                                                    if (serverMessage.length() > 1) {
                                                        AppUtils.showAlert(LoginActivity.this, serverMessage, getResources().getString(R.string.player_success_dialog_title), 1);
                                                    } else {
                                                        AppUtils.showResourceAlert(LoginActivity.this, R.string.login_message_code_success, R.string.player_success_dialog_title, 1);
                                                    }
                                                } else {
                                                    if (serverMessage.length() > 1) {
                                                        AppUtils.showAlert(LoginActivity.this, serverMessage, getResources().getString(R.string.generic_warning_title), 0);
                                                    } else {
                                                        AppUtils.showResourceAlert(LoginActivity.this, R.string.login_message_code_fault, R.string.generic_warning_title, 0);
                                                    }
                                                }
                                            } catch (Exception dataEx) {
                                                AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                                                dataEx.printStackTrace();
                                            }
                                        } else {
                                            AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                                        }

                                    }
                                });
                            } else {
                                AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                            }

                        }
                    }
                };
                postThread.start();
            }
        });


        /* Button: New Student */
        registerButton.setOnClickListener(new View.OnClickListener() {
            // Account creation needs a usable server address but does not check the username; it
            // stores the typed username and clears the stored password before fetching a blank
            // form.
            public void onClick(View v) {
                if (accountInfo.getAddress().length() > 8) {
                    accountInfo.setHours(usernameField.getText().toString());
                    accountInfo.setFax("");
                } else {
                    AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                    return;
                }

                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbProgressBarLogin);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.bringToFront();
                progressBar.invalidate();
                final Handler postHandler = new Handler();

                Thread postThread = new Thread() {
                    @Override
                    public void run() {
                        // This template is filled with the school's logo name and code, so the
                        // server can return the new-student form for that school.
                        JSONObject postJson = AppUtils.loadStockJson(getApplicationContext(), "jsonStockNewSchool");
                        Boolean errFlag = false;

                        if (postJson == null) {
                            AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_user_connection_fault, R.string.generic_info_title_2, 1);
                        } else {
                            try {
                                postJson.put("logoSchool", accountInfo.getLogoName());
                                postJson.put("logoName", accountInfo.getCode());

                                if (accountInfo.getAddress().length() > 8)
                                    postJson.put("fetchURL", accountInfo.getAddress());

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                errFlag = true;
                            }

                            // Post this to the server
                            if (errFlag == false) {
                                final JSONObject response = AppUtils.fetchJson(getApplicationContext(), postJson);
                                // The shared state keeps a reference to this response object, so
                                // the prefilled values and deviceUUID added to it below also
                                // appear in appState.studentJson.
                                appState.studentJson = response;

                                // Take the first non-empty family details from the
                                // saved schools to prefill the matching form rows
                                String shareUserName = "";
                                String shareFirstName = "";
                                String shareFamilyName = "";
                                String shareMiddleName = "";
                                String shareHomePhone = "";
                                String shareMobilePhone = "";
                                String shareSecondEmail = "";

                                // For each detail, the first non-blank value found while walking
                                // the saved schools in list order is used. For example, if the
                                // first school has no mobile phone and the second has one, the
                                // second school's number is taken. Fields map instagram to first
                                // name, facebook to family name, youtube to middle name, linkedin
                                // to home phone, pinterest to mobile phone and twitter to second
                                // email.
                                if (appState.getSchools() != null) {
                                    for (ProviderInfo sharedProv : (List<ProviderInfo>) appState.getSchools()) {
                                        if (sharedProv.getHours().trim().length() > 0 && shareUserName.trim().length() == 0)
                                            shareUserName = sharedProv.getHours();

                                        if (sharedProv.getInstagram().trim().length() > 0 && shareFirstName.trim().length() == 0)
                                            shareFirstName = sharedProv.getInstagram();

                                        if (sharedProv.getFacebook().trim().length() > 0 && shareFamilyName.trim().length() == 0)
                                            shareFamilyName = sharedProv.getFacebook();

                                        if (sharedProv.getYoutube().trim().length() > 0 && shareMiddleName.trim().length() == 0)
                                            shareMiddleName = sharedProv.getYoutube();

                                        if (sharedProv.getLinkedin().trim().length() > 0 && shareHomePhone.trim().length() == 0)
                                            shareHomePhone = sharedProv.getLinkedin();

                                        if (sharedProv.getPinterest().trim().length() > 0 && shareMobilePhone.trim().length() == 0)
                                            shareMobilePhone = sharedProv.getPinterest();

                                        if (sharedProv.getTwitter().trim().length() > 0 && shareSecondEmail.trim().length() == 0)
                                            shareSecondEmail = sharedProv.getTwitter();

                                    }
                                }

                                JSONArray fetchedSections = null;
                                try {
                                    // A missing or non-array "sections" entry gives null, and the
                                    // prefill loop is then skipped.
                                    fetchedSections = response.optJSONArray("sections");
                                } catch (Exception ex) {

                                }

                                if (fetchedSections != null) {
                                    // Loop through the sections
                                    for (int i = 0; i < fetchedSections.length(); i++) {
                                        JSONObject nowSection = fetchedSections.optJSONObject(i);

                                        // Sections may come without rows
                                        JSONArray rowData = nowSection.optJSONArray("rows");
                                        if (rowData != null) {
                                            // Loop through the rows
                                            for (int j = 0; j < rowData.length(); j++) {
                                                JSONObject nowRow = rowData.optJSONObject(j);
                                                // Each row's dataTag is compared case-insensitively
                                                // with the shared detail names. A matching row gets
                                                // its "Value" set, but only when the shared value is
                                                // non-blank, so the server's own value stays
                                                // otherwise.
                                                String nowTag = nowRow.optString("dataTag");

                                                try {
                                                    if (nowTag.equalsIgnoreCase("userName") && shareUserName.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareUserName);

                                                    if (nowTag.equalsIgnoreCase("firstName") && shareFirstName.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareFirstName);

                                                    if (nowTag.equalsIgnoreCase("familyName") && shareFamilyName.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareFamilyName);

                                                    if (nowTag.equalsIgnoreCase("middleName") && shareMiddleName.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareMiddleName);

                                                    if (nowTag.equalsIgnoreCase("homePhone") && shareHomePhone.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareHomePhone);

                                                    if (nowTag.equalsIgnoreCase("mobilePhone") && shareMobilePhone.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareMobilePhone);

                                                    if (nowTag.equalsIgnoreCase("secondEmail") && shareSecondEmail.trim().length() > 0)
                                                        nowRow.putOpt("Value", shareSecondEmail);

                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Add the device UUID to the data
                                String nowTokenStr = deviceToken;
                                // deviceUUID is written into the form response itself, as an empty
                                // string when no token is held.
                                try {
                                    if (!nowTokenStr.isEmpty())
                                        response.putOpt("deviceUUID", nowTokenStr);
                                    else
                                        response.putOpt("deviceUUID", "");
                                } catch (Exception jEx) {
                                    jEx.printStackTrace();
                                }


                                // The form screen opens whatever status the server returned. It
                                // uses request code 100, so when it returns this screen closes
                                // too.
                                postHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressBar.setVisibility(View.GONE);
                                        appState.saveSchools();
                                        Intent formIntent = new Intent(getApplicationContext(), MultipurposeActivity.class);
                                        formIntent.putExtra("scode", accountInfo.getLogoName());
                                        startActivityForResult(formIntent, 100);
                                        overridePendingTransition(R.anim.new_in_back, R.anim.new_out_back);
                                    }
                                });
                            } else {
                                AppUtils.showResourceAlert(LoginActivity.this, R.string.warning_msg_parent_login_fault, R.string.generic_info_title_2, 0);
                            }

                        }
                    }
                };
                postThread.start();

                // As in the login listener, these calls run at once on the UI thread, before the
                // request completes.
                appState.refreshAdapter();
                appState.saveSchools();
                appState.saveStudents();
            }
        });
    }


    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared adapter is refreshed when this screen goes away, so list views show schools
        // and students changed here.
        appState.refreshAdapter();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The action bar's up arrow closes the screen with the same exit animation as the back
            // button.
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.exit_in, R.anim.exit_out);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
