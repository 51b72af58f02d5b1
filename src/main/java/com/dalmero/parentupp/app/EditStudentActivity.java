/*
 * Shows one saved student and lets the user change its nickname and photo. onCreate takes the
 * student at the intent's "position" from the shared AppDataManager and fills the fields. The save
 * button writes the trimmed nickname back, stores the student list, refreshes the shared adapter
 * and closes the screen. The photo button hands off to PickPhotoActivity, and the logo warning is
 * set in onStart rather than in onCreate.
 */
package com.dalmero.parentupp.app;

import app.core.ProviderInfoParcel;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the student at the list "position" and lets the parent change its nickname and photo.
 */
public class EditStudentActivity extends AppCompatActivity {

    AppDataManager appState = AppDataManager.getInstance();
    ProviderInfoParcel student;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The style is applied before super.onCreate and setContentView so the inflated views take
        // its attributes.
        getTheme().applyStyle(R.style.StyleAppParentUpp, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_edit_student);
        getSupportActionBar().setTitle(getResources().getString(R.string.nickname_hint));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.rgb(255, 149, 0)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a "position" extra this falls back to the first student, index 0.
        student = appState.getStudent(getIntent().getIntExtra("position", 0));
        final EditText nicknameField = (EditText) findViewById(R.id.edit_nickname);
        ((ImageView) findViewById(R.id.edit_logo)).setImageBitmap(student.loadLogo(this));
        ((TextView) findViewById(R.id.edit_name)).setText(student.getAddress() + " " + student.getDescription());
        // The nickname is read from, and later written to, the student's phone property.
        nicknameField.setText(student.getPhone());

        findViewById(R.id.edit_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                student.setPhone(nicknameField.getText().toString().trim());
                appState.saveStudents();
                appState.refreshAdapter();
                finish();
            }
        });

        findViewById(R.id.edit_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), PickPhotoActivity.class);
                // For a student with logo name "ICA" and name "2021-0001" the file name is
                // "ICA_2021-0001".
                intent.putExtra("filename", student.getLogoName() + "_" + student.getName());
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onStart() {
        // This runs on every start, not only on creation, so the warning is set again when the
        // user comes back from PickPhotoActivity.
        super.onStart();
        ((TextView) findViewById(R.id.edit_warning)).setText(student.getLogoWarning(this));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
