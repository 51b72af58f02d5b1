/*
 * Robolectric tests of the student editing and photo screens, each starting from fresh
 * AppDataManager state that holds one logged-in student of school "ICA". One test edits the
 * nickname in EditStudentActivity and checks it in MainActivity's list and after init runs again.
 * The other drives PickPhotoActivity through a pick and a crop by handing it activity results. The
 * pick image comes from the shadow content resolver, and the cropped image is a file the test
 * writes itself.
 */
package com.dalmero.parentupp.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.core.ProviderInfoParcel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest {
    /**
     * Both fields are rebuilt by setUp before every test, so one test's edits never reach the
     * next.
     */
    AppDataManager appState;
    ProviderInfoParcel student;

    @Before
    public void setUp() throws Exception {
        appState = AppTestSupport.freshState();
        student = AppTestSupport.loggedInStudent(appState, "ICA");
        appState.findSchool("ICA").setFax("");
    }

    @Test
    public void editingTheNicknameSavesItAndTheListShowsIt() throws Exception {
        // MainActivity is built first so that its list exists and can be read after the editor
        // saves.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Position 0 picks the first student in appState, the one loggedInStudent added.
        EditStudentActivity edit = Robolectric.buildActivity(EditStudentActivity.class, new Intent().putExtra("position", 0)).setup().get();
        EditText nickname = edit.findViewById(R.id.edit_nickname);
        assertEquals("Maria", nickname.getText().toString());
        assertEquals("Maria Clara Reyes", ((TextView) edit.findViewById(R.id.edit_name)).getText().toString());
        assertEquals(edit.getString(R.string.provider_logo_warning), ((TextView) edit.findViewById(R.id.edit_warning)).getText().toString());

        edit.findViewById(R.id.edit_photo).performClick();
        // The filename extra checked here is the same value the second test passes to
        // PickPhotoActivity.
        Intent photo = shadowOf(edit).getNextStartedActivity();
        assertEquals(PickPhotoActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals("ICA_2021-0001", photo.getStringExtra("filename"));

        nickname.setText("Mia");
        edit.findViewById(R.id.edit_save).performClick();
        assertTrue(edit.isFinishing());
        ListView list = main.findViewById(R.id.login_list02);
        // Asking the adapter for row 0 with a null convertView inflates a fresh row from current
        // data, so the saved nickname shows without laying out the ListView; txtStudentPhone is
        // the row view that carries it.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Mia", ((TextView) row.findViewById(R.id.txtStudentPhone)).getText().toString());
        // Running init again on the same application and reading student 0 checks that the
        // nickname was kept beyond the editor's in-memory change.
        appState.init(main.getApplication());
        assertEquals("Mia", appState.getStudent(0).getPhone());
    }

    @Test
    public void pickedPhotoIsShownAndCropAsksForTheNamedFile() throws Exception {
        PickPhotoActivity activity = Robolectric.buildActivity(PickPhotoActivity.class, new Intent().putExtra("filename", "ICA_2021-0001")).setup().get();
        ImageView picture = activity.findViewById(R.id.imgPicture);
        // A 40 by 30 bitmap encoded as PNG bytes serves as the content behind the picked image's
        // URI.
        Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, png);

        activity.findViewById(R.id.pickButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The shadow content resolver answers this URI with the registered stream, so the activity
        // can decode the image when the RESULT_OK pick result arrives with that URI as its data.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        // The cast holds only if the activity shows the result as a BitmapDrawable.
        Bitmap picked = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertNotNull(picked);

        // ShadowEnvironment makes Environment.getExternalStorageState report mounted for the crop
        // step.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.findViewById(R.id.cropButton).performClick();
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals("true", crop.getStringExtra("crop"));
        Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(output.getPath().endsWith("/ICA_2021-0001.jpg"));
        // The test writes a 20 by 20 JPEG at the crop output path itself, so the RESULT_OK handler
        // has a file to load. assertNotSame then shows that the loaded file replaced the picked
        // bitmap.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, null);
        Bitmap cropped = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        assertNotSame(picked, cropped);
        // a cancelled crop keeps the photo shown
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
        assertSame(cropped, ((BitmapDrawable) picture.getDrawable()).getBitmap());
        // the editor's warning finds the cropped photo
        assertEquals("", student.getLogoWarning(activity));
    }
}
