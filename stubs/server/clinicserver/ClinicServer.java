// Stand-in for the clinic's HTTP server, written for tests on this machine.
// It answers the app's form POSTs from small in-memory tables loaded from stubs/server/clinic-data.json.
package clinicserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClinicServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    // indexed by java.time.DayOfWeek.getValue() (1 = Monday)
    static final String[] DAYS = {"", "دوشنبه", "سه شنبه", "چهارشنبه", "پنجشنبه", "جمعه", "شنبه", "یکشنبه"};

    private final Map<String, JSONArray> tables = new HashMap<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final File detailDir;

    public static ClinicServer start() {
        try {
            ClinicFtpServer.ensureStarted();
            return new ClinicServer();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private ClinicServer() throws Exception {
        JSONObject data = loadData();
        for (Iterator<String> it = data.keys(); it.hasNext(); ) {
            String k = it.next();
            if (data.get(k) instanceof JSONArray) tables.put(k, data.getJSONArray(k));
        }
        detailDir = Files.createTempDirectory("clinic-qadetails").toFile();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        http.start();
    }

    static JSONObject loadData() throws IOException, JSONException {
        File f = new File(System.getProperty("user.dir"), "stubs/server/clinic-data.json");
        return new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    /** Ends with "/clinic/": the JDK server rejects a bare "//Name" path, which the app's address + "/Name" would make. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/clinic/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    public synchronized JSONArray table(String name) {
        return tables.computeIfAbsent(name, k -> new JSONArray());
    }

    public File qaDetailFile(JSONObject row) {
        return new File(row.optString("Path"));
    }

    private void exchange(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> form = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Object answer;
        try {
            answer = handle(name, form);
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] out = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer == null ? 404 : 200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    synchronized Object handle(String name, Map<String, String> f) throws Exception {
        switch (name) {
            case "GetPatientByFileNo": return patient(find("patients", "FileNo", f.get("FileNo")));
            case "GetPatientByNationalNo": return patient(find("patients", "NationalCode", f.get("NationalNo")));
            case "GetAllVisitDay": return visitDays(f);
            case "GetAllVisitByDate": return visitsByDate(f.get("VisitDate"));
            case "UpdateVisitByCode": return updateVisit(f);
            case "GetVisitByTraceNo": return visitByTrace(f.get("TarceNo"));
            case "GetAllUserMessage": {
                List<JSONObject> rows = rows("usermessages", "UserCode", f.get("UserCode"));
                return page(rows, f, "Id", "Description", "MessageDate");
            }
            case "GetQAAllByFileNo": {
                JSONArray out = new JSONArray();
                for (JSONObject r : rows("qa", "FileNo", f.get("FileNo"))) {
                    JSONObject o = pick(r, "code", "Question", "QuestionDate");
                    o.put("Response", r.isNull("Response") ? JSONObject.NULL : r.get("Response"));
                    out.put(o);
                }
                return out;
            }
            case "AddQA": {
                String id = nextId("qa", "code");
                JSONObject r = new JSONObject().put("code", id).put("QuestionDate", today()).put("Response", JSONObject.NULL);
                for (String k : new String[] {"Question", "Name", "FileNo", "NationalCode", "Mobile", "IsPublish"}) {
                    r.put(k, f.getOrDefault(k, ""));
                }
                table("qa").put(r);
                return new JSONObject().put("Code", id);
            }
            case "AddQADetail": return addQaDetail(f);
            case "GetChatAllBySenderReciever": {
                String a = f.get("SenderId"), b = f.get("RecieverId");
                List<JSONObject> rows = new ArrayList<>();
                for (JSONObject r : rows("chat", null, null)) {
                    String s = r.optString("SenderId"), t = r.optString("RecieverId");
                    if ((s.equals(a) && t.equals(b)) || (s.equals(b) && t.equals(a))) rows.add(r);
                }
                rows.sort(Comparator.comparingLong(r -> Long.parseLong(r.optString("Id"))));
                return page(rows, f, "Id", "Description", "Type", "RecieverId", "SenderId", "ChatDate");
            }
            case "AddChat": {
                String id = nextId("chat", "Id"), type = f.getOrDefault("Type", "");
                String desc = f.getOrDefault("Description", "");
                if (!type.equals("text")) desc = desc + "/" + id + "." + type;
                table("chat").put(new JSONObject().put("Id", id).put("Description", desc).put("Type", type)
                        .put("RecieverId", f.getOrDefault("RecieverId", "")).put("SenderId", f.getOrDefault("SenderId", ""))
                        .put("ChatDate", today()).put("code", f.getOrDefault("code", "")));
                return new JSONObject().put("Id", id);
            }
            default: return null;
        }
    }

    private JSONObject patient(JSONObject p) throws JSONException {
        return p == null ? new JSONObject().put("code", "0") : pick(p, "code", "FileNo", "Fname", "Lname", "NationalCode", "Mobile");
    }

    private JSONArray visitDays(Map<String, String> f) throws JSONException {
        List<JSONObject> free = new ArrayList<>();
        for (JSONObject v : sortedVisits()) {
            if (!LocalDate.parse(v.getString("VisitDate"), DATE).isBefore(LocalDate.now()) && v.optString("TraceNo").isEmpty()) {
                free.add(v);
            }
        }
        List<JSONObject> days = new ArrayList<>();
        for (JSONObject v : free) {
            String date = v.getString("VisitDate");
            if (!days.isEmpty() && days.get(days.size() - 1).getString("VisitDate").equals(date)) continue;
            String day = DAYS[LocalDate.parse(date, DATE).getDayOfWeek().getValue()];
            days.add(new JSONObject().put("code", v.getString("code")).put("VisitDate", date).put("DayOfWeek", day).put("PatientName", ""));
        }
        return page(days, f, "code", "VisitDate", "DayOfWeek", "PatientName");
    }

    private JSONArray visitsByDate(String date) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject v : sortedVisits()) {
            if (!v.getString("VisitDate").equals(date)) continue;
            String name = v.optString("TraceNo").isEmpty() ? "" : v.optString("PatientName");
            out.put(new JSONObject().put("code", v.getString("code")).put("VisitTime", v.getString("VisitTime")).put("PatientName", name));
        }
        return out;
    }

    private JSONObject updateVisit(Map<String, String> f) throws JSONException {
        JSONObject slot = find("visits", "code", f.get("Code"));
        boolean slotFree = slot != null && slot.optString("TraceNo").isEmpty();
        String trace = f.getOrDefault("TarceNo", "");
        JSONObject old = trace.isEmpty() ? null : find("visits", "TraceNo", trace);
        String fileNo = f.getOrDefault("FileNo", ""), name = f.getOrDefault("PatientName", ""), kind;
        if (old != null) {
            if (!slotFree) return new JSONObject().put("Code", "0").put("ResponseCode", "-1");
            fileNo = old.optString("FileNo");
            name = old.optString("PatientName");
            kind = old.optString("Kind");
            old.put("FileNo", "").put("PatientName", "").put("TraceNo", "").put("Kind", "");
        } else {
            JSONObject p = find("patients", "FileNo", fileNo);
            boolean real = !fileNo.isEmpty() && !fileNo.equals("-100");
            if (real && p == null) return new JSONObject().put("Code", "0").put("ResponseCode", "-2");
            if (!slotFree) return new JSONObject().put("Code", "0").put("ResponseCode", "-1");
            if (p != null && name.isEmpty()) name = p.optString("Fname") + " " + p.optString("Lname");
            kind = real ? "1" : "2";
        }
        String newTrace = nextId("visits", "TraceNo");
        slot.put("FileNo", fileNo).put("PatientName", name).put("Kind", kind).put("TraceNo", newTrace);
        return new JSONObject().put("Code", newTrace);
    }

    private JSONObject visitByTrace(String trace) throws JSONException {
        JSONObject v = trace == null || trace.isEmpty() ? null : find("visits", "TraceNo", trace);
        if (v == null) return new JSONObject().put("code", "-1");
        if (LocalDate.parse(v.getString("VisitDate"), DATE).isBefore(LocalDate.now())) return new JSONObject().put("code", "-2");
        String desc = "نوبت تاریخ " + v.getString("VisitDate") + " ساعت " + v.getString("VisitTime") + " به نام " + v.optString("PatientName");
        return new JSONObject().put("code", v.getString("code")).put("Description", desc)
                .put("PatientName", v.optString("PatientName")).put("PatientKind", v.optString("Kind"));
    }

    private JSONObject addQaDetail(Map<String, String> f) throws Exception {
        if (find("qa", "code", f.get("Code")) == null) return new JSONObject().put("Code", "0");
        String id = nextId("qadetails", "Id"), type = f.getOrDefault("GeneralFileType", "");
        byte[] bytes = Base64.getMimeDecoder().decode(f.getOrDefault("GeneralFile", ""));
        File file = new File(detailDir, id + "." + type);
        Files.write(file.toPath(), bytes);
        table("qadetails").put(new JSONObject().put("Id", id).put("Code", f.get("Code")).put("GeneralFileType", type)
                .put("Path", file.getAbsolutePath()).put("Size", String.valueOf(bytes.length)));
        return new JSONObject().put("Code", id);
    }

    // ---- table helpers ----

    private List<JSONObject> rows(String table, String key, String value) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        JSONArray t = table(table);
        for (int i = 0; i < t.length(); i++) {
            JSONObject r = t.getJSONObject(i);
            if (key == null || r.optString(key).equals(value)) out.add(r);
        }
        return out;
    }

    private JSONObject find(String table, String key, String value) throws JSONException {
        List<JSONObject> r = rows(table, key, value == null ? "\u0000" : value);
        return r.isEmpty() ? null : r.get(0);
    }

    private List<JSONObject> sortedVisits() throws JSONException {
        List<JSONObject> v = rows("visits", null, null);
        v.sort(Comparator.comparing((JSONObject r) -> r.optString("VisitDate")).thenComparing(r -> r.optString("VisitTime")));
        return v;
    }

    private String nextId(String table, String key) throws JSONException {
        long max = 0;
        for (JSONObject r : rows(table, null, null)) {
            String s = r.optString(key);
            if (!s.isEmpty()) max = Math.max(max, Long.parseLong(s));
        }
        return String.valueOf(max + 1);
    }

    private static JSONObject pick(JSONObject r, String... keys) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : keys) o.put(k, r.optString(k));
        return o;
    }

    private static JSONArray page(List<JSONObject> rows, Map<String, String> f, String... keys) throws JSONException {
        int p = Math.max(1, num(f.get("Page"), 1)), size = num(f.get("PageSize"), 0);
        if (size <= 0) size = Integer.MAX_VALUE;
        JSONArray out = new JSONArray();
        for (int i = (int) Math.min(rows.size(), (long) (p - 1) * size); i < rows.size() && out.length() < size; i++) {
            out.put(pick(rows.get(i), keys));
        }
        return out;
    }

    private static int num(String s, int def) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    static String today() {
        return LocalDate.now().format(DATE);
    }
}
