/*
 * Robolectric tests of AppUtils and several small helpers on a simulated Android runtime. Network
 * tests run against throwaway local servers on free ports and check that bad replies and a missing
 * network turn into stock error forms, told apart by the first section's title. Other tests build
 * bitmaps, views and parcels directly and check sizes, pixels, flags and round-tripped fields.
 * Native graphics mode makes the bitmap operations draw real pixels, which the circle test reads.
 */
package app.core;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Parcel;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.SurfaceHolder;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.dalmero.parentupp.app.R;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppUtilsTest {
    final Context context = RuntimeEnvironment.getApplication();

    /** Posts to a local server of this test that answers with the given status and body. */
    private JSONObject fetchFrom(int status, String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress to build the
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The body's byte count is sent as the content length, so the client reads exactly
            // these bytes.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            return AppUtils.fetchJson(context, new JSONObject().put("fetchURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/api"));
        } finally {
            // Stopping in finally frees the port even when fetchJson throws.
            server.stop(0);
        }
    }

    /**
     * Error forms are told apart by the title of their first section.
     */
    private static String firstTitle(JSONObject form) {
        return form.optJSONArray("sections").optJSONObject(0).optString("title");
    }

    @Test
    public void fetchJsonGivesStockErrorFormsAndCorrectsSpellings() throws Exception {
        // A 200 reply with valid JSON comes back with the listed spellings corrected.
        JSONObject reply = fetchFrom(200, "{\"label\": \"Nick Name of Promisory notes, promisories\"}");
        assertEquals("Nickname of Promissory notes, promissories", reply.optString("label"));
        // A non-JSON body and a 500 status both become the same stock error form.
        assertEquals("Server Error", firstTitle(fetchFrom(200, "<html>not json</html>")));
        assertEquals("Server Error", firstTitle(fetchFrom(500, "{}")));

        // a status line the client can't parse fails with an exception that has no message
        try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // The thread serves a single connection, writes the bad status line and reads until
            // the client closes. The five-second timeout keeps it from hanging the test.
            new Thread(() -> {
                try (Socket socket = raw.accept()) {
                    socket.setSoTimeout(5000);
                    socket.getOutputStream().write("HTTP/1.1 abc OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                    socket.getInputStream().readAllBytes();
                } catch (IOException ignored) {
                }
            }).start();
            assertEquals("Server Error", firstTitle(AppUtils.fetchJson(context, new JSONObject().put("fetchURL", "http://127.0.0.1:" + raw.getLocalPort() + "/api"))));
        }

        // With no active network the result is the no-connection form rather than a server error.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("No Connection", firstTitle(AppUtils.fetchJson(context, new JSONObject().put("fetchURL", "http://127.0.0.1/api"))));
    }

    @Test
    public void loadStockJsonPrefersAFileInTheAppDirectory() throws Exception {
        // The bundled stock file is read while the app directory has none.
        assertEquals("login", AppUtils.loadStockJson(context, "jsonStockLogin").optString("appStep"));
        try (FileWriter out = new FileWriter(new File(AppUtils.getAppDirectory(), "jsonStockLogin.json"))) {
            out.write("{\"appStep\": \"custom\"}");
        }
        // A file of the same name with a .json suffix in the app directory wins over the bundled
        // one.
        assertEquals("custom", AppUtils.loadStockJson(context, "jsonStockLogin").optString("appStep"));
        // An unknown name gives null rather than an empty object.
        assertEquals(null, AppUtils.loadStockJson(context, "jsonStockMissing"));
    }

    @Test
    public void bitmapsAreCroppedCircledRotatedAndScaled() {
        Bitmap wide = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        wide.eraseColor(Color.RED);
        Bitmap square = AppUtils.cropToSquare(wide);
        // Cropping keeps the shorter side: 60 by 40 gives 40 by 40, and 30 by 50 gives a 30-pixel
        // height.
        assertEquals(40, square.getWidth());
        assertEquals(40, square.getHeight());
        assertEquals(30, AppUtils.cropToSquare(Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888)).getHeight());

        Bitmap circle = AppUtils.toCircleBitmap(square);
        // The corner lies outside the circle of radius 20 and turns transparent, while the centre
        // keeps the red fill.
        assertEquals(Color.TRANSPARENT, circle.getPixel(0, 0));
        assertEquals(Color.RED, circle.getPixel(20, 20));

        Bitmap rotated = AppUtils.rotateBitmap(wide, 90);
        // A 90-degree turn swaps the sides, so 60 by 40 becomes 40 by 60.
        assertEquals(40, rotated.getWidth());
        assertEquals(60, rotated.getHeight());
        Bitmap scaled = AppUtils.scaleBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888), 50, true);
        // Scaling 200 by 100 to 50 keeps the 2:1 ratio: width 50, height 100 * 50 / 200 = 25.
        assertEquals(50, scaled.getWidth());
        assertEquals(25, scaled.getHeight());
    }

    @Test
    public void constantsEmailsAndInputTypes() {
        // Resource ids are looked up by field name, with -1 for a name that has no field.
        assertEquals(R.drawable.menu_grades, AppUtils.getIntConstant("menu_grades", R.drawable.class));
        assertEquals(-1, AppUtils.getIntConstant("menu_missing", R.drawable.class));

        assertTrue(AppUtils.isValidEmail("parent.name@school.example.com"));
        // A domain with no dot and an address with a space both fail.
        assertFalse(AppUtils.isValidEmail("parent@example"));
        assertFalse(AppUtils.isValidEmail("parent example.com"));

        EditText field = new EditText(context);
        AppUtils.applyInputTypes(field, new JSONArray().put("CAP_WORD").put("KT_NUMPAD").put("UNKNOWN"));
        // Known names are OR-ed together and an unknown one is skipped.
        assertEquals(InputType.TYPE_TEXT_FLAG_CAP_WORDS | InputType.TYPE_CLASS_NUMBER, field.getInputType());
        AppUtils.applyInputTypes(field, new JSONArray().put("SECURE"));
        // SECURE replaces the earlier type rather than adding to it, and it also masks the text.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD, field.getInputType());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void fitListViewHeightAddsRowsAndDividers() {
        ListView list = new ListView(context);
        list.setLayoutParams(new ListView.LayoutParams(100, 10));
        list.setDividerHeight(2);
        list.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[] {"a", "b", "c"}));
        AppUtils.fitListViewHeight(list);
        android.view.View row = list.getAdapter().getView(0, null, list);
        row.measure(android.view.View.MeasureSpec.makeMeasureSpec(0, android.view.View.MeasureSpec.AT_MOST), 0);
        assertTrue(row.getMeasuredHeight() > 0);
        // With three rows of equal height h and two 2-pixel dividers between them, the height is
        // 3h + 4, for example 148 when h is 48.
        assertEquals(3 * row.getMeasuredHeight() + 2 * 2, list.getLayoutParams().height);
    }

    @Test
    public void wildcardVerifierAcceptsOnlyTheNamesAWildcardCovers() throws Exception {
        WildcardHostnameVerifier verifier = new WildcardHostnameVerifier(new org.apache.http.conn.ssl.StrictHostnameVerifier());
        // verify returns normally for an accepted name. "*.school.example" covers a name one label
        // below it but not the bare domain, and an unrelated name is refused too.
        verifier.verify("www.school.example", new String[] {"*.school.example"}, null);
        assertThrows(SSLException.class, () -> verifier.verify("school.example", new String[] {"*.school.example"}, null));
        assertThrows(SSLException.class, () -> verifier.verify("school.example", new String[] {"other.example"}, null));
    }

    @Test
    public void cameraPreviewStartsThePreviewOnItsSurface() {
        Camera camera = Camera.open();
        CameraPreview preview = new CameraPreview(context, camera);
        SurfaceHolder holder = preview.getHolder();
        // Calling surfaceCreated with the preview's own holder must start the preview on that same
        // holder.
        preview.surfaceCreated(holder);
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(holder, shadowOf(camera).getPreviewDisplay());
    }

    @Test
    public void notificationChannelAndParcelRoundTrip() {
        NotificationChannel channel = NotificationChannelFactory.createChannel("notices", "School Notices", NotificationManager.IMPORTANCE_HIGH);
        assertEquals("notices", channel.getId());
        assertEquals("School Notices", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        ProviderInfoParcel student = new ProviderInfoParcel(null, "2021-0001", "Maria", "Maria Clara", "Reyes", "Santos", "ICA", "Institution 39", 3, "|LEDGER|");
        Parcel parcel = Parcel.obtain();
        student.writeToParcel(parcel, 0);
        // The parcel must be rewound to position 0 before reading, because writing leaves the
        // position at the end.
        parcel.setDataPosition(0);
        // The second, third, fifth, seventh, ninth and tenth constructor arguments come back from
        // getName, getPhone, getDescription, getLogoName, getCount and getSummary.
        ProviderInfoParcel copy = ProviderInfoParcel.CREATOR.createFromParcel(parcel);
        assertEquals("2021-0001", copy.getName());
        assertEquals("Maria", copy.getPhone());
        assertEquals("Reyes", copy.getDescription());
        assertEquals("ICA", copy.getLogoName());
        assertEquals(3, copy.getCount().intValue());
        assertEquals("|LEDGER|", copy.getSummary());
    }
}
