/*
 * Static helpers shared across the app, centred on fetchJson, which posts a JSON request to a
 * server and returns the parsed JSON reply. When there is no network, the request fails or the
 * reply cannot be parsed, fetchJson returns a stock JSON document from loadStockJson instead. Both
 * the outgoing request and the reply go through applyAppStep whenever they carry an "appStep"
 * value. That step updates the selected school and student list held by the AppDataManager
 * singleton and persists both. The remaining helpers are independent: bitmap cropping, masking,
 * rotation and scaling, email validation, EditText input-type setup from token lists, ListView
 * height fitting, and alert dialogs with optional close actions.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dalmero.parentupp.app.R;
import com.dalmero.parentupp.app.AppDataManager;

public abstract class AppUtils {
    /**
     * Handles only the "addPARENT" and "addSTUDENT" steps, each matched case-insensitively; any
     * other appStep value leaves state untouched. Both branches act on manager.selectedSchool, and
     * the addSTUDENT branch casts context to Activity to post adapter refreshes, so callers must
     * pass an Activity and have a school selected.
     */
    public static void applyAppStep(Context context, JSONObject fetchObject) {


        if (fetchObject.optString("appStep", "").equalsIgnoreCase("addPARENT")) {
            String fieldUsername = "";
            String fieldFamilyName = "";
            String fieldPassword = "";
            String fieldFirstName = "";
            String fieldMiddleName = "";
            String fieldHomePhone = "";
            String fieldMobilePhone = "";
            String fieldSecondEmail = "";

            AppDataManager manager = AppDataManager.getInstance();
            ProviderInfo infoObj = manager.selectedSchool;

            // Scans every row of every section for known dataTag names. When a tag appears more
            // than once, the last row wins, and tags that never appear leave their field as "".
            JSONArray sections = fetchObject.optJSONArray("sections");
            if (sections != null) {
                for (int ix = 0; ix < sections.length(); ix++) {
                    JSONObject section = sections.optJSONObject(ix);
                    JSONArray rows = section.optJSONArray("rows");
                    if (rows != null) {
                        for (int ir = 0; ir < rows.length(); ir++) {
                            JSONObject row = rows.optJSONObject(ir);
                            String dataTag = row.optString("dataTag", "");

                            if (dataTag.equalsIgnoreCase("userName"))
                                fieldUsername = row.optString("Value", "");
                            if (dataTag.equalsIgnoreCase("familyName"))
                                fieldFamilyName = row.optString("Value", "");

                            if (dataTag.equalsIgnoreCase("firstName"))
                                fieldFirstName = row.optString("Value", "");
                            if (dataTag.equalsIgnoreCase("middleName"))
                                fieldMiddleName = row.optString("Value", "");

                            if (dataTag.equalsIgnoreCase("homePhone"))
                                fieldHomePhone = row.optString("Value", "");
                            if (dataTag.equalsIgnoreCase("mobilePhone"))
                                fieldMobilePhone = row.optString("Value", "");
                            if (dataTag.equalsIgnoreCase("secondEmail"))
                                fieldSecondEmail = row.optString("Value", "");

                            if (dataTag.equalsIgnoreCase("newPassword"))
                                fieldPassword = row.optString("Value", "");
                        }
                    }
                }
            }

            // Each threshold guards against overwriting stored data with blank or near-blank
            // values: the password needs at least 2 characters, the username at least 3 and the
            // family name at least 2.
            if (fieldPassword.length() > 1)
                infoObj.setFax(fieldPassword);

            if (fieldUsername.length() > 2)
                infoObj.setHours(fieldUsername);

            if (fieldFamilyName.length() > 1)
                infoObj.setSocialLinks(fieldFirstName, fieldFamilyName, fieldMiddleName,
                        fieldHomePhone, fieldMobilePhone, fieldSecondEmail);

            // A count of 99 is cleared to 0 only once all four of username, first name, family
            // name and password were supplied in this same reply. A partial form leaves 99 in
            // place.
            if (infoObj.getCount().intValue() == 99) {
                if (fieldUsername.length() > 0 && fieldFirstName.length() > 0 &&
                        fieldFamilyName.length() > 0 && fieldPassword.length() > 0)
                    infoObj.setCount(0);
            }

            // Both stores are saved even when no field qualified, so the save runs on every
            // addPARENT step.
            manager.saveSchools();
            manager.saveStudents();
        }

        if (fetchObject.optString("appStep", "").equalsIgnoreCase("addSTUDENT")) {

            AppDataManager manager = AppDataManager.getInstance();
            ProviderInfo infoObj = manager.selectedSchool;

            // Only status values 0, 1, 3 and 9 are copied onto the school's count. A missing
            // status reads as -1 and is skipped, and any other number such as 2 is ignored.
            if (fetchObject.optInt("status", -1) >= 0) {
                int globalStatus = fetchObject.optInt("status", -1);
                if (globalStatus == 0 || globalStatus == 1 ||
                        globalStatus == 9 || globalStatus == 3)
                    infoObj.setCount(globalStatus);
            }

            JSONArray students = fetchObject.optJSONArray("students");

            if (students != null) {
                for (int ix = 0; ix < students.length(); ix++) {
                    JSONObject student = students.optJSONObject(ix);

                    String sID = student.optString("studentNumber", "");
                    int sStatus = student.optInt("status", -1);

                    String sFName = student.optString("firstName", "");
                    String sLName = student.optString("lastName", "");
                    String sMName = student.optString("middleName", "");
                    String sPN = student.optString("nickName", "");

                    // Students whose number or first name has fewer than 2 characters are skipped
                    // entirely, neither updated nor added.
                    if (sID.length() > 1 && sFName.length() > 1) {

                        Boolean addNeeded = true;
                        if (manager.getStudents() != null) {
                            for (int ir = 0; ir < manager.getStudents().size(); ir++) {
                                final ProviderInfoParcel listStudent = manager.getStudent(ir);

                                // A student is identified by the pair of student number (stored
                                // via setName) and the selected school's logo name. The same
                                // number under a different school therefore counts as a different
                                // entry.
                                if (listStudent.getName().equalsIgnoreCase(sID) &&
                                        listStudent.getLogoName().equalsIgnoreCase(infoObj.getLogoName())) {
                                    // Updates the existing entry in place with the field mapping
                                    // used at creation: last name to description, first name to
                                    // address, middle name to code, nickname to phone and status
                                    // to count.
                                    listStudent.setDescription(sLName);
                                    listStudent.setAddress(sFName);
                                    listStudent.setCode(sMName);
                                    listStudent.setPhone(sPN);
                                    listStudent.setCount(sStatus);

                                    addNeeded = false;

                                    ((Activity)context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AppDataManager.getInstance().refreshAdapter();
                                        }
                                    });
                                    // Stops at the first match, so only one entry per student
                                    // number and school pair is updated even if duplicates exist
                                    // in the list.
                                    break;
                                }
                            }
                        }

                        // The refresh is posted to the UI thread because this method runs inside
                        // fetchJson, which performs blocking network I/O and so is called off the
                        // main thread.
                        if (addNeeded) {
                            manager.getStudents().add(new ProviderInfoParcel(null, sID, sPN, sFName, sLName, sMName,
                                            infoObj.getLogoName(), infoObj.getCode(), sStatus, ""));

                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppDataManager.getInstance().refreshAdapter();
                                }
                            });
                        }
                    }
                }
            }

            manager.saveSchools();
            manager.saveStudents();
        }
    }

    /**
     * Order matters: the connectivity check comes first, then the request's own appStep is applied
     * locally before the POST, and the reply's appStep is applied only after it parses. Returns
     * null only for a null context; otherwise it returns the server reply or a stock document,
     * which itself is null if the stock file cannot be loaded.
     */
    @SuppressWarnings("deprecation")
    public static JSONObject fetchJson(Context context, JSONObject optionsObj) {
        if (context == null)
            return null;

        // Check if device has internet connection
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // A missing active network, or one that is neither connected nor connecting,
        // short-circuits to the stock network-error document without touching any state.
        if (networkInfo == null || !networkInfo.isConnectedOrConnecting()) {
            return loadStockJson(context, "jsonStockNetworkError");
        }

        String urlString = optionsObj.optString("fetchURL");
        String appStep = optionsObj.optString("appStep", "");

        if (urlString == null)
            return null;

        AppDataManager manager = AppDataManager.getInstance();

        manager.getEncoding(urlString.replace("\\", ""));

        if (appStep.length() > 0)
            applyAppStep(context, optionsObj);

        // The CookieManager is created once and kept on the singleton, then installed as the
        // process-wide default handler on every call, so later requests reuse the same cookie
        // store.
        if (manager.cookieManager == null)
            manager.cookieManager = new CookieManager();
        CookieHandler.setDefault(manager.cookieManager);

        JSONObject userJson;

        String rawStr;
        String jsonStr;

        try {
            // fails on a malformed URL, which leads to the error reply
            new URL(urlString);

            // fails on a URL shorter than six characters
            urlString.trim().substring(0, 6).equalsIgnoreCase("https:");

            // create a new HttpClient and Post Header
            org.apache.http.params.HttpParams httpParameters = new org.apache.http.params.BasicHttpParams();
            // Both limits are 30000 ms (30 seconds): one for opening the connection and one for
            // each wait on incoming data. Exceeding either throws into the catch below, which
            // returns the stock error document.
            int timeoutConnection = 30000;
            org.apache.http.params.HttpConnectionParams.setConnectionTimeout(httpParameters,
                    timeoutConnection);

            // Set the default socket timeout (SO_TIMEOUT)
            // in milliseconds which is the timeout for waiting for data.
            int timeoutSocket = 30000;
            org.apache.http.params.HttpConnectionParams.setSoTimeout(
                    httpParameters, timeoutSocket);

            org.apache.http.client.HttpClient httpClient = new org.apache.http.impl.client.DefaultHttpClient(httpParameters);

            // If https ensure that we are using the WildcardHostnameVerifier
            org.apache.http.conn.scheme.Scheme sch = httpClient
                    .getConnectionManager().getSchemeRegistry()
                    .getScheme("https");

            // The cast assumes the registered "https" scheme uses this library's SSLSocketFactory.
            // Any other factory throws ClassCastException and the call ends in the error reply.
            org.apache.http.conn.ssl.SSLSocketFactory sf =
                    (org.apache.http.conn.ssl.SSLSocketFactory) sch
                            .getSocketFactory();

            org.apache.http.conn.ssl.X509HostnameVerifier hv = sf.getHostnameVerifier();
            // The existing verifier is wrapped only when it is not already a
            // WildcardHostnameVerifier, so repeated calls do not stack wrappers.
            if (!(hv instanceof WildcardHostnameVerifier)) {
                sf.setHostnameVerifier(new WildcardHostnameVerifier(hv));
            }
            org.apache.http.client.methods.HttpPost httppost = new org.apache.http.client.methods.HttpPost(
                    urlString);

            // The whole options object, including fetchURL and appStep, is sent as the UTF-8 JSON
            // body.
            org.apache.http.entity.StringEntity se = new org.apache.http.entity.StringEntity(
                    optionsObj.toString(), "UTF-8");

            httppost.setEntity(se);
            httppost.setHeader("Accept", "application/json");
            httppost.setHeader("Content-type", "application/json");

            // Execute HTTP Post Request

            org.apache.http.client.ResponseHandler<String> rh = new org.apache.http.impl.client.BasicResponseHandler();

            // BasicResponseHandler returns the body as a String and throws for status codes of 300
            // or above, which routes such replies to the error document.
            rawStr = httpClient.execute(httppost, rh);

            // The connection manager is shut down only on success. A failed execute reaches the
            // catch without this line running.
            httpClient.getConnectionManager().shutdown();

            // Line breaks are flattened before parsing: "\n" becomes a space and "\r" is removed,
            // so "a\r\nb" becomes "a b".
            jsonStr = rawStr.replace("\n", " ").replace("\r", "");

            // correct the spelling of some labels sent by the server
            jsonStr = jsonStr.replace("Nick Name", "Nickname").replace("nick name", "nickname");
            // The lower-case "promisory" replacement also turns "promisories" into "promissories",
            // so the next line only catches text the earlier replacements missed.
            jsonStr = jsonStr.replace("Promisory", "Promissory").replace("promisory", "promissory");
            jsonStr = jsonStr.replace("promisories", "promissories");
        }

        catch (Exception e) {
            e.printStackTrace();

            String errMsg = e.getMessage();

            // Any exception from URL checks, the client setup or the request yields the stock
            // show-error document. In test mode its first row of the first section also receives
            // the exception message, and any failure while adding it is ignored.
            userJson = loadStockJson(context, "jsonStockShowError");
            if (AppDataManager.TEST_MODE) {
                try {
                    userJson.optJSONArray("sections").optJSONObject(0).optJSONArray("rows").optJSONObject(0).
                            putOpt("errorMessage", errMsg + " <-- Exception with functioning Network");
                } catch (Exception exr) {
                }
            }

            return userJson;
        }

        try {
            // Only a reply that parses as a JSON object reaches appStep handling and is returned.
            // Anything else, such as an HTML error page, takes the fallback below.
            userJson = new JSONObject(jsonStr);
        } catch (Exception e) {
            // Test mode picks a debug stock document whose first section must hold at least three
            // rows. Rows 1 and 2 receive the raw reply, as htmlValue and as Value. If that layout
            // is missing, the plain error document is returned instead.
            Boolean testMode = AppDataManager.TEST_MODE;
            if (testMode)
                userJson = loadStockJson(context, "jsonStockShowErrorDebug");
            else
                userJson = loadStockJson(context, "jsonStockShowError");

            if (testMode) {
                // show the raw server response
                try {
                    JSONArray msgRows = userJson.optJSONArray("sections").optJSONObject(0).optJSONArray("rows");
                    msgRows.optJSONObject(1).putOpt("htmlValue", rawStr);
                    msgRows.optJSONObject(2).put("Value", rawStr);
                    return userJson;
                } catch (Exception ext) {
                    ext.printStackTrace();

                    return loadStockJson(context, "jsonStockShowError");
                }
            }
            return userJson;
        }

        // Server replies can carry their own appStep, which updates local school and student data
        // before the reply is handed back to the caller.
        if (userJson.optString("appStep", "").length() > 0)
            applyAppStep(context, userJson);

        return userJson;
    }

    /**
     * Crops the centred square whose side is the shorter dimension. For 400x300 the side is 300
     * and cropW = 200 - 150 = 50, so columns 50 to 349 are kept. For 300x400, cropH = 50 and rows
     * 50 to 349 are kept.
     */
    public static Bitmap cropToSquare(Bitmap bitmap) {
        Bitmap outImage = null;
        int width  = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth  = (height > width) ? width : height;
        // When height > width this reduces to width, and otherwise it stays height, so in both
        // cases newHeight equals newWidth.
        int newHeight = (height > width)? height - ( height - width) : height;
        // Only the offset along the longer side is used. The other offset goes negative and is
        // clamped to 0 but is ignored by the branch below.
        int cropW = width / 2 - height / 2;
        cropW = (cropW < 0)? 0: cropW;
        int cropH = height / 2 - width / 2;
        cropH = (cropH < 0)? 0: cropH;
        if (width >= height)
            outImage = Bitmap.createBitmap(bitmap, cropW, 0, newWidth, newHeight);
        else
            outImage = Bitmap.createBitmap(bitmap, 0, cropH, newWidth, newHeight);
        return  outImage;
    }

    /**
     * Produces a circular crop with a transparent outside, or null if any step throws (for
     * example, on a null source).
     */
    public static Bitmap toCircleBitmap(Bitmap source) {
        Bitmap output;

        try {
            // The output has the source's full width and height. For a non-square source, the
            // circle's radius is half the width, so the source should normally be cropped to
            // square first.
            output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            Paint paint = new Paint();
            Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());

            paint.setAntiAlias(true);
            // paint background as transparent
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);

            canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
                    source.getWidth() / 2, paint);

            // SRC_IN keeps the source's pixels only where the opaque circle was drawn. The grey
            // fill colour is fully replaced inside the circle, and everything outside stays
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(source, rect, rect, paint);
        } catch (Exception ex){
            output = null;
        }

        return output;
    }

    /**
     * Ensures a "parentUpp" folder exists at the root of external storage and returns its path.
     * The result of mkdirs is not checked, so the returned path may still not exist.
     */
    public static String getAppDirectory() {
        File externalDataDirectory = new File(Environment.
                    getExternalStorageDirectory(), "parentUpp");

        if (!externalDataDirectory.exists())
                externalDataDirectory.mkdirs();

            // The returned path ends with a separator, so callers can append a file name directly.
            return Environment.getExternalStorageDirectory() + File.separator + "parentUpp" + File.separator;
    }

    /**
     * Reads a static int field by name through reflection. Any failure, such as a missing field, a
     * non-int type or an access error, returns -1, so callers cannot tell that apart from a
     * constant whose value really is -1.
     */
    public static int getIntConstant(String constantString, Class classToReview) {

        try {
            java.lang.reflect.Field field = classToReview.getDeclaredField(constantString);
            return field.getInt(field);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Returns a new filtered bitmap rotated by angle degrees. For angles that are not multiples of
     * 90, the result grows to the rotated bounding box.
     */
    public static Bitmap rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Scales uniformly so the longer side equals newSize. For 800x400 with newSize 200, the factor
     * is min(0.25, 0.5) = 0.25, giving 200x100. Smaller images are scaled up the same way.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float newSize, boolean filter) {
        // fit the longer side into newSize
        float multFactor = Math.min(newSize / bitmap.getWidth(), newSize / bitmap.getHeight());

        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * multFactor),
                Math.round(multFactor * bitmap.getHeight()), filter);
    }

    /**
     * Loads "<name>.json" from the app directory on external storage first, so a file placed there
     * overrides the bundled asset of the same name. If that file is absent, unreadable or not
     * valid JSON, the asset is used. Returns null when both fail.
     */
    public static JSONObject loadStockJson(Context context, String msgJsonFile) {
        File dataDir = new File(AppUtils.getAppDirectory(), msgJsonFile + ".json");
        if (dataDir.exists()) {
            InputStream iStream = null;
            int size = 0;
            byte[] bytes = null;

            try {
                iStream = new FileInputStream(dataDir);

                // The whole file is read in one call sized by available(), and decoded with the
                // platform default charset.
                size = iStream.available();
                bytes = new byte[size];
                iStream.read(bytes);
                iStream.close();
                String loadData = new String(bytes);
                JSONObject json = new JSONObject(loadData);

                return json;
            } catch (Exception ei) {
                ei.printStackTrace();
            }
        }

        try {
            InputStream is = context.getAssets().open(msgJsonFile + ".json");

            int size = is.available();

            byte[] bytes = new byte[size];
            is.read(bytes);
            is.close();

            String loadData = new String(bytes);

            JSONObject json = new JSONObject(loadData);
            return json;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isValidEmail(String emailAddress) {
        Pattern emailPattern = Pattern.compile(
                "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,}$",
                Pattern.CASE_INSENSITIVE);

        Matcher matchEmail = emailPattern.matcher(emailAddress);

        return matchEmail.matches();
    }

    /**
     * Turns string tokens such as "KT_EMAIL", "CAP_WORD" or "SECURE" into an Android input type
     * for the field. Tokens are applied in array order.
     */
    public static void applyInputTypes(EditText fieldView, JSONArray iTypesArray) {
        JSONObject typesSource = new JSONObject();

        try {
            // Bare prefixes map to category numbers, which the switch below uses to decide how
            // each full token is applied. Categories 4, 5, 7 and 8 have no branch, so tokens under
            // them change nothing.
            typesSource.put("KT", 1);
            typesSource.put("CAP", 2);
            typesSource.put("AC", 3);
            typesSource.put("RK", 4);
            typesSource.put("CB", 5);
            typesSource.put("SECURE", 6);
            typesSource.put("AUTOENABLE", 7);
            typesSource.put("CLEAR", 8);

            // KEYBOARD TYPES //
            typesSource.put("KT_ASCII", InputType.TYPE_CLASS_TEXT);
            typesSource.put("KT_NUMPUNCT", InputType.TYPE_CLASS_TEXT);
            typesSource.put("KT_URL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

            typesSource.put("KT_NUMPAD", InputType.TYPE_CLASS_NUMBER);

            typesSource.put("KT_PHONEPAD", InputType.TYPE_CLASS_PHONE);
            typesSource.put("KT_NAMEPHONE", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
            typesSource.put("KT_EMAIL", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

            typesSource.put("KT_DECIMAL", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

            typesSource.put("KT_TWITTER", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            typesSource.put("KT_WEBSEARCH", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);

            // CAPITALIZATION TYPES //
            typesSource.put("CAP_NONE", InputType.TYPE_CLASS_TEXT);
            typesSource.put("CAP_ALL", InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            typesSource.put("CAP_SENTENCE", InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            typesSource.put("CAP_WORD", InputType.TYPE_TEXT_FLAG_CAP_WORDS);

            // AUTO COMPLETION //
            typesSource.put("AC_NO", InputType.TYPE_CLASS_TEXT);
            typesSource.put("AC_YES", InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
        } catch (Exception exj) {
            exj.printStackTrace();

            return;
        }

        // Clears any earlier password masking first, so a field reused with a new token list shows
        // plain text unless "SECURE" appears again.
        fieldView.setTransformationMethod(null);
        int inputType = 0;
        if (iTypesArray != null) {
            for (int ix = 0; ix < iTypesArray.length(); ix++) {
                String itypeString = iTypesArray.optString(ix, "");
                if (itypeString.trim().length() > 0) {

                    // The category comes from the text before the first underscore. For
                    // "KT_EMAIL", the primary key is "KT" (1) and the full key maps to text class
                    // with the email variation.
                    String[] itypeStrings = itypeString.split("_");

                    // A token missing from the map reads as -1 and is skipped, so unknown tokens
                    // such as "CAP_FOO" are ignored.
                    int itypeInt = typesSource.optInt(itypeString, -1);
                    int itypePrimary = typesSource.optInt(itypeStrings[0], -1);

                    if (itypeInt >= 0) {
                        switch (itypePrimary) {
                            case 1:
                                // no-break intentional for occurrence of key-board type
                            case 2:
                                // no-break intentional for occurrence of capitalization preference
                            case 3:
                                // no-break intentional for occurrence of auto completion state
                                inputType |= itypeInt;

                                break;
                            // SECURE masks the field and replaces everything gathered so far with
                            // a password type. Later KT, CAP or AC tokens are still OR'ed onto it.
                            case 6:
                                fieldView.setTransformationMethod(
                                        PasswordTransformationMethod.getInstance());

                                inputType = (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                                        InputType.TYPE_TEXT_VARIATION_PASSWORD);

                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }

        // When no token contributed flags, the field keeps its current input type rather than
        // being set to 0.
        if (inputType > 0)
            fieldView.setInputType(inputType);
    }

    /**
     * Sets the ListView's height to the total of all item heights plus dividers so it can sit
     * inside another scrolling parent without its own scrolling. Every adapter view is inflated
     * once per call.
     */
    public static void fitListViewHeight(ListView toReview) {
        Adapter internalAdapter = toReview.getAdapter();
        if (internalAdapter == null)
            return;

        int listViewHeight = 0;
        // Items are measured against the list's current width, so this gives useful heights only
        // after the list has been laid out. Height is left unspecified so each item reports its
        // full height.
        int widthMode = View.MeasureSpec.makeMeasureSpec(toReview.getWidth(), View.MeasureSpec.AT_MOST);

        for (int ix=0; ix<internalAdapter.getCount(); ix++) {
            View itemView = internalAdapter.getView(ix, null, toReview);
            itemView.measure(widthMode, View.MeasureSpec.UNSPECIFIED);
            listViewHeight += itemView.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = toReview.getLayoutParams();
        // Adds one divider between each pair of items, for example 3 items of 50 px with 2 px
        // dividers give 150 + 4 = 154.
        params.height = listViewHeight + (toReview.getDividerHeight() * (internalAdapter.getCount() - 1));
        toReview.setLayoutParams(params);
        toReview.requestLayout();
    }

    /**
     * Shows a resource-based alert without an extra action, so actionID 3 does nothing here beyond
     * closing the dialog.
     */
    public static void showResourceAlert(Context context, int message, int title, int actionID) {
        AppUtils.showResourceAlertWithAction(context, message, title, actionID, null);
    }

    public static void showResourceAlertWithAction(Context context, int message, int title, int actionID, Runnable additionalAction) {
        if (context == null)
            return;

        String msgText = context.getApplicationContext().getResources().getString(message);
        // A title of -1 means no title. It becomes "", which showAlertWithAction treats as blank
        // and skips.
        String titleText = (title != -1 ? context.getApplicationContext().getResources().getString(title) : "");

        showAlertWithAction(context, msgText, titleText, actionID, additionalAction);
    }

    public static void showAlert(Context context, String message, String title, int actionID) {
        AppUtils.showAlertWithAction(context, message, title, actionID, null);
    }

    /**
     * Builds a single-button alert whose OK handler acts on actionID. Values 1 and 2 require
     * context to be an Activity, and any other value just closes the dialog.
     */
    public static void showAlertWithAction(Context context, String message, String title, final int actionID, final Runnable additionalAction) {
        if (context == null)
            return;

        AlertDialog.Builder alert = new AlertDialog.Builder(context);

        alert.setMessage(message);
        // A whitespace-only title is also skipped, and a null title would throw here.
        if (title.trim().length() > 0)
            alert.setTitle(title);

        alert.setNeutralButton(R.string.alert_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Action 1 closes the Activity with RESULT_CANCELED, using the slide-down exit
                // animation.
                if (actionID == 1) {
                    ((Activity) context).setResult(Activity.RESULT_CANCELED);
                    ((Activity) context).finish();
                    ((Activity) context).overridePendingTransition(R.anim.pull_in_up, R.anim.push_down_out);
                }

                // Action 2 closes the Activity with result code 100, so the caller can tell it
                // apart from a cancel.
                if (actionID == 2) {
                    ((Activity)context).setResult(100);
                    ((Activity)context).finish();
                    ((Activity)context).overridePendingTransition(R.anim.pull_in_up, R.anim.push_down_out);
                }

                // Action 3 runs the caller's Runnable, if one was given, on the dialog's click
                // thread before dismissal.
                if (actionID == 3) {
                    if (additionalAction != null)
                        additionalAction.run();
                }

                // The dialog is dismissed after every action. For actions 1 and 2, this happens
                // after finish() has already been requested on the Activity.
                dialog.dismiss();
            }
        });

        AlertDialog warningAlert = alert.create();
        warningAlert.show();
    }
}
