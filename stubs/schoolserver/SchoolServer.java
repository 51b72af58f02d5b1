package schoolserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for a school's server (none can be had here). It listens on 127.0.0.1, takes the
 * app's JSON posts, dispatches on "appStep" and answers from the parent accounts and students
 * seeded from stubs/schoolserver/school-seed.json, which it keeps and changes in memory.
 */
public class SchoolServer {
    private final HttpServer server;
    private final JSONArray parents;
    private final JSONArray students;

    private SchoolServer(JSONObject seed) throws IOException {
        parents = seed.optJSONArray("parents");
        students = seed.optJSONArray("students");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SchoolServer start() throws IOException, JSONException {
        String seed = new String(Files.readAllBytes(Paths.get("stubs/schoolserver/school-seed.json")), StandardCharsets.UTF_8);
        return new SchoolServer(new JSONObject(seed));
    }

    /** The address a school is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/pcAPI.php";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                reply = answer(request).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (JSONException e) {
            code = 400;
            reply = "Bad request".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    JSONObject answer(JSONObject request) throws JSONException {
        String step = request.optString("appStep");
        JSONObject parent = find(parents, "userName", request.optString("userName"));
        switch (step) {
            case "login":
                if (parent == null || !parent.optString("password").equals(request.optString("password"))) {
                    return message(8, "The email or password is incorrect.");
                }
                return new JSONObject().put("status", parent.optInt("status")).put("students", linkedStudents(parent));
            case "forgotPASS":
                if (parent == null) {
                    return message(4, "No account uses " + request.optString("userName") + ".");
                }
                return message(0, "Password reset instructions were sent to " + parent.optString("userName") + ".");
            case "newPARENT":
                return registrationForm();
            case "addPARENT":
                return addParent(request);
            case "newSTUDENT":
                return studentForm(request, null);
            case "findSTUDENT":
                return studentForm(request, find(students, "studentNumber", rowValue(request, "search").trim()));
            case "addSTUDENT":
                return addStudent(request, parent);
            case "getPARENT":
                return parentPage(parent);
            default:
                return report(request, step, parent);
        }
    }

    private static JSONObject message(int status, String text) throws JSONException {
        return new JSONObject().put("status", status).put("serverMessage", text);
    }

    private static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (list.optJSONObject(i).optString(key).equalsIgnoreCase(value)) {
                return list.optJSONObject(i);
            }
        }
        return null;
    }

    private static String rowValue(JSONObject form, String dataTag) {
        JSONArray sections = form.optJSONArray("sections");
        for (int s = 0; sections != null && s < sections.length(); s++) {
            JSONArray rows = sections.optJSONObject(s).optJSONArray("rows");
            for (int r = 0; rows != null && r < rows.length(); r++) {
                JSONObject row = rows.optJSONObject(r);
                if (row != null && row.optString("dataTag").equals(dataTag)) {
                    return row.optString("Value");
                }
            }
        }
        return "";
    }

    private static JSONObject row(String prototype, String label, String value) throws JSONException {
        return new JSONObject().put("prototype", prototype).put("labelName", label).put("Value", value);
    }

    private static JSONObject section(String title, JSONObject... rows) throws JSONException {
        return new JSONObject().put("title", title).put("rows", new JSONArray(java.util.Arrays.asList(rows)));
    }

    private static JSONObject form(JSONObject... sections) throws JSONException {
        return new JSONObject().put("status", 0).put("sections", new JSONArray(java.util.Arrays.asList(sections)));
    }

    private JSONArray linkedStudents(JSONObject parent) throws JSONException {
        JSONArray linked = new JSONArray();
        JSONArray numbers = parent.optJSONArray("students");
        for (int i = 0; i < numbers.length(); i++) {
            JSONObject student = find(students, "studentNumber", numbers.optString(i));
            linked.put(new JSONObject(student, new String[] {"studentNumber", "firstName", "lastName", "middleName", "status", "blockMenu"})
                    .put("nickName", student.optString("firstName").split(" ")[0]));
        }
        return linked;
    }

    private static final String[][] PARENT_FIELDS = {
            {"userName", "Email", "KT_EMAIL"}, {"firstName", "First Name", "CAP_WORD"}, {"familyName", "Family Name", "CAP_WORD"},
            {"middleName", "Middle Name", "CAP_WORD"}, {"homePhone", "Home Phone", "KT_PHONEPAD"},
            {"mobilePhone", "Mobile Phone", "KT_PHONEPAD"}, {"secondEmail", "Second Email", "KT_EMAIL"}, {"newPassword", "Password", "SECURE"}};

    private JSONObject registrationForm() throws JSONException {
        JSONObject fields = section("Parent Registration", row("cellText", "", "Register with your email address."));
        for (String[] field : PARENT_FIELDS) {
            fields.getJSONArray("rows").put(row("cellInput", field[1], "").put("dataTag", field[0]).put("inputTypes", new JSONArray().put(field[2])));
        }
        fields.getJSONArray("rows").put(row("cellAction", "Register", "").put("nextStep", "addPARENT"));
        return form(fields);
    }

    private JSONObject addParent(JSONObject request) throws JSONException {
        JSONObject parent = new JSONObject().put("status", 0).put("students", new JSONArray());
        for (String[] field : PARENT_FIELDS) {
            parent.put(field[0].equals("newPassword") ? "password" : field[0], rowValue(request, field[0]).trim());
        }
        for (String required : new String[] {"userName", "firstName", "familyName", "password"}) {
            if (parent.optString(required).isEmpty()) {
                return message(4, "Please fill in every required field.");
            }
        }
        if (find(parents, "userName", parent.optString("userName")) != null) {
            return message(4, parent.optString("userName") + " is already registered.");
        }
        parents.put(parent);
        return message(0, "Your account was created.");
    }

    private JSONObject studentForm(JSONObject request, JSONObject found) throws JSONException {
        JSONObject search = row("cellSearchView", "Student Number", found == null ? "" : found.optString("studentNumber"))
                .put("dataTag", "search").put("nextStep", "findSTUDENT");
        JSONObject student = section("Student", search);
        if (found != null || !request.optString("appStep").equals("findSTUDENT")) {
            String[][] fields = {{"studentNumber", "Student Number"}, {"lastName", "Last Name"}, {"firstName", "First Name"}};
            for (String[] field : fields) {
                student.getJSONArray("rows").put(row("cellLabelValue", field[1], found == null ? "" : found.optString(field[0])).put("dataTag", field[0]));
            }
        }
        return form(section("Add a Student", row("cellText", "", "Search for your child's student number.")), student,
                section("", row("cellAction", "Add Student", "").put("nextStep", "addSTUDENT")))
                .put("userName", request.optString("userName")).put("logoSchool", request.optString("logoSchool"));
    }

    private JSONObject addStudent(JSONObject request, JSONObject parent) throws JSONException {
        if (parent == null) {
            return message(8, "Please log in again.");
        }
        JSONObject student = find(students, "studentNumber", rowValue(request, "studentNumber"));
        if (student == null) {
            return message(4, "Search for a student number first.");
        }
        JSONArray numbers = parent.getJSONArray("students");
        if (!numbers.toString().contains("\"" + student.optString("studentNumber") + "\"")) {
            numbers.put(student.optString("studentNumber"));
        }
        return message(parent.optInt("status"), student.optString("firstName") + " was added.")
                .put("appStep", "addSTUDENT").put("students", linkedStudents(parent));
    }

    private JSONObject parentPage(JSONObject parent) throws JSONException {
        if (parent == null) {
            return message(8, "Please log in again.");
        }
        JSONObject children = section("Students");
        JSONArray linked = linkedStudents(parent);
        for (int i = 0; i < linked.length(); i++) {
            JSONObject student = linked.getJSONObject(i);
            children.getJSONArray("rows").put(row("cellLabelValue", student.optString("studentNumber"),
                    student.optString("firstName") + " " + student.optString("lastName")));
        }
        return form(section("Parent", row("cellLabelValue", "Email", parent.optString("userName")),
                row("cellLabelValue", "Name", parent.optString("firstName") + " " + parent.optString("familyName"))), children);
    }

    // A menu request: the student's data for that step, refused for a student not linked to the
    // parent named in the request.
    private JSONObject report(JSONObject request, String step, JSONObject parent) throws JSONException {
        JSONObject student = find(students, "studentNumber", request.optString("studentNumber"));
        if (student == null || !step.startsWith("get")) {
            return message(4, "Unknown request.");
        }
        if (request.has("userName") && (parent == null || !parent.getJSONArray("students").toString().contains("\"" + student.optString("studentNumber") + "\""))) {
            return message(4, "This student is not linked to your account.");
        }
        JSONObject data = section(student.optString("firstName") + " " + student.optString("lastName"));
        JSONArray entries = student.has("reports") ? student.getJSONObject("reports").optJSONArray(step) : null;
        if (step.equals("getPROFILE")) {
            entries = new JSONArray().put(new JSONArray().put("Student Number").put(student.optString("studentNumber")))
                    .put(new JSONArray().put("Last Name").put(student.optString("lastName")))
                    .put(new JSONArray().put("First Name").put(student.optString("firstName")))
                    .put(new JSONArray().put("Middle Name").put(student.optString("middleName")));
        }
        if (entries == null) {
            data.getJSONArray("rows").put(row("cellText", "", "No records yet."));
        }
        for (int i = 0; entries != null && i < entries.length(); i++) {
            data.getJSONArray("rows").put(row("cellLabelValue", entries.getJSONArray(i).optString(0), entries.getJSONArray(i).optString(1)));
        }
        return form(data);
    }
}
