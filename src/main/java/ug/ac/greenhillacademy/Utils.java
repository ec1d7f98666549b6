/*
 * Gathers the app's shared helpers around one Context: form-encoded and XML command requests to
 * the school server, Volley requests carrying the saved token, local SQLite reads and writes
 * through DbUtils, preference access, and bitmap and text formatting. The XML and JSON endpoints
 * are chosen in the constructor, where a debug environment or the "server_url" preference replaces
 * the built-in addresses. fetchData pulls events, posts, chats and student details per campus and
 * hands each JSON reply to processFetchedData. That method stores rows not yet held locally,
 * updates students in place, and then stores each row's uploads, which readers such as getEvents
 * and getPosts later load back. Asynchronous calls report through a DoInFuture or
 * HandleHttpResponse callback, while fetchData, savePhoto, uploadData and httpRequestNonAsync
 * block and must run off the main thread.
 */
package ug.ac.greenhillacademy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ug.ac.greenhillacademy.common.VolleyMultiPartRequest;
import ug.ac.greenhillacademy.interfaces.HandleHttpResponse;
import ug.ac.greenhillacademy.models.Event;
import ug.ac.greenhillacademy.models.Message;
import ug.ac.greenhillacademy.models.Post;
import ug.ac.greenhillacademy.models.Student;
import ug.ac.greenhillacademy.models.Upload;

public class Utils {

    ArrayList<String[]> contacts;
    public ArrayAdapter<String> aAdapter;
    String[] student_ids, types;
    AutoCompleteTextView msg_to;
    String[] campuses;
    EditText msg_name, msg_lat, msg_lon, msg_phone, lat, lon, name;
    public List<String> contact_suggest;
    Spinner feature;
    private Context context;
    /**
     * Every local read and write below goes through this one DbUtils, created from the
     * constructor's Context.
     */
    private DbUtils dbutils;
    /**
     * Endpoint for the XML command requests sent by codeRequest, signUp and signIn; the
     * constructor may replace it.
     */
    private String xmlurl = "http://203.0.113.10/mustard";
    /**
     * Endpoint for getSettings and savePhoto; when server_url is set, every campus entry in urls
     * is pointed here as well.
     */
    private String jsonurl = "http://203.0.113.10/mustard.json";
    /**
     * Maps a campus key to the JSON endpoint that fetchData and postRecord post to; a key missing
     * here yields a null URL.
     */
    private HashMap<String, String> urls = null;
    /**
     * Passed to setUrls in the constructor; only the value debug changes the endpoints.
     */
    private String environment = "production";
    private ProgressDialog pdialog;
    private Dialog dlg;
    int dataIdx1 = 0;
    int dataIdx2 = 0;
    private SharedPreferences prefs;

    public Utils(Context context) {
        // setUrls runs before the server_url check below, so a saved server_url overrides even the
        // debug addresses.
        this.setUrls(this.environment);
        this.context = context;
        this.dbutils = new DbUtils(context);
        this.urls = new HashMap<String, String>();
        this.urls.put("kibuli-primary", "http://campus-a.example/mustard.json");
        this.urls.put("buwaate-primary", "http://campus-b.example/mustard.json");
        this.urls.put("kibuli-secondary", "http://campus-c.example:81/mustard.json");
        // The "server_url" setting (EditPreferences), when set, points every endpoint at that server.
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString("server_url", "");
        // Only a non-empty value counts, so the default empty string keeps the built-in endpoints;
        // a value S gives xmlurl S + "/mustard" and every campus URL S + "/mustard.json".
        if (server.length() > 0) {
            this.xmlurl = server + "/mustard";
            this.jsonurl = server + "/mustard.json";
            // Only values are replaced while iterating the key set, which is not a structural
            // change to the map, so the loop does not fail.
            for (String campus : this.urls.keySet()) {
                this.urls.put(campus, this.jsonurl);
            }
        }
    }

    /**
     * Creates a new cancelable progress dialog on each call and keeps it in pdialog; the Context
     * must be able to show windows, such as an Activity.
     */
    public void showStatus() {
        pdialog = new ProgressDialog(context);
        pdialog.setCancelable(true);
        pdialog.setMessage("Loading....");
        pdialog.show();
    }

    /**
     * Below 1000 the value is rounded half up to whole meters, otherwise divided by 1000 and
     * rounded to one decimal. Example: 532.4 gives "532 meters", and 1250 gives 1.25, which rounds
     * to "1.3 kilometers".
     */
    public String distanceToString(final double distance, final boolean longUnits) {
        String distanceStr, units;
        if (distance < 1000) {
            units = " meters";
            distanceStr = round(distance, 0) + units;
        } else {
            units = " kilometers";
            distanceStr = round(distance / 1000, 1) + units;
        }
        return distanceStr;
    }

    /**
     * Same thresholds and rounding as the long form but with m and km suffixes, e.g. 2345.0 gives
     * 2.345, rounded to "2.3km".
     */
    public String distanceToString(final double distance) {
        String distanceStr;
        if (distance < 1000) {
            distanceStr = round(distance, 0) + "m";
        } else {
            distanceStr = round(distance / 1000, 1) + "km";
        }
        return distanceStr;
    }
    /**
     * Applies the same meter and kilometer formatting as distanceToString to its argument.
     */
    public String timeMSToString(final double distance) {
        String distanceStr;
        if (distance < 1000) {
            distanceStr = round(distance, 0) + "m";
        } else {
            distanceStr = round(distance / 1000, 1) + "km";
        }
        return distanceStr;
    }

    /**
     * Building from Double.toString keeps the decimal text the double prints as, so 2.675 rounds
     * half up to 2.68, whereas new BigDecimal(2.675) would hold the binary value just below it and
     * give 2.67.
     */
    public static BigDecimal round(double d, int scale) {
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(scale, RoundingMode.HALF_UP);
        return bd;
    }

    /**
     * Posts one form field named data and hands the reply text to delegate; any failure gives an
     * empty string, and the status code is not checked, so the body of a non-200 reply is
     * delivered as is.
     */
    private void httprqst(final String data, final String url, DoInFuture delegate) {

        // An anonymous AsyncTask cannot take constructor arguments, so init copies url and data
        // into its fields and returns the task so execute can be chained onto it.
        new AsyncTask<Void, Void, String>() {

            String data, url;

            private AsyncTask<Void, Void, String> init(String url, String data) {
                this.data = data;
                this.url = url;
                return this;
            }

            protected String doInBackground(Void... value) {
                String result = "";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("data", this.data));

                try {

                    // Form encoding percent-encodes the XML text, so characters such as < and &
                    // travel inside the data field without breaking the form body.
                    UrlEncodedFormEntity rqst_data = new UrlEncodedFormEntity(nameValuePairs);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(this.url);
                    httppost.setEntity(rqst_data);
                    try {
                        HttpResponse response = httpclient.execute(httppost);
                        HttpEntity entity = response.getEntity();
                        result = EntityUtils.toString(entity);
                    } catch (Exception e) {
                        Log.e("HTTP ERROR", e.toString() + " " + this.url);
                    }

                } catch (Exception e) {
                    Log.e("HTTP ERROR", e.toString() + " " + this.url);
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the main thread, so the delegate may update views.
                delegate.onComplete(result);

            }

        }.init(url, data).execute();
    }

    /**
     * Appends a ? when missing, then the form-encoded pairs: a base ending in /list with pairs a=1
     * and b=x y requests /list?a=1&b=x+y. Blocks the calling thread and returns null, not an empty
     * string, on any failure.
     */
    private String httpgetrqst(List<NameValuePair> rqst_data, String url) {
        String result = null;
        try {

            if (!url.endsWith("?"))
                url += "?";

            String paramString = URLEncodedUtils.format(rqst_data, "utf-8");
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url + paramString);

            HttpResponse response = client.execute(request);
            result = EntityUtils.toString(response.getEntity());
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Sends the code command to xmlurl and maps the reply for delegate: no reply or an unparsable
     * one gives "Unknown error", a reply whose root has result="error" gives its data text, and
     * anything else gives "success".
     */
    public void codeRequest(DoInFuture delegate, String smscode, String phone) {
        // Each value goes through escapeXml so quotes or angle brackets in user input cannot break
        // the request markup.
        String request_xml = "<request command=\"code\"><smscode>" + escapeXml(smscode) + "</smscode>";
        request_xml += "<phone>" + escapeXml(phone) + "</phone>";
        request_xml += "<code>101</code>";
        request_xml += "<category>client</category>";

        request_xml += "<xrhr>" + "YOUR_XRHR_KEY" + "</xrhr>";
        request_xml += "</request>";
        this.httprqst(request_xml, this.xmlurl, new DoInFuture() {
            String response;
            DoInFuture delegate;

            // Holds the caller's delegate for the anonymous callback; the same init pattern recurs
            // in every DoInFuture below.
            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.response = (String) result;
                if (this.response != null && this.response.length() > 0) {

                    // check for errors
                    this.response = xmlError(this.response);
                    // xmlError returns an empty string only when the reply parsed and its root was
                    // not marked as an error.
                    if (this.response.length() == 0) {

                        try {
                            this.response = "success";

                        } catch (Exception e) {
                            this.response = "Unknown error";
                        }
                    }
                } else {
                    this.response = "Unknown error";
                }

                this.delegate.onComplete(this.response);

            }

        }.init(delegate));

    }

    /**
     * Same request shape and reply mapping as codeRequest, with the signup command and account
     * fields; the delegate receives "success", the server's error text, or "Unknown error".
     */
    public void signUp(DoInFuture delegate, String username, String password, String imei, String phone, String name) {
        String request_xml = "<request command=\"signup\"><username>" + escapeXml(username) + "</username>";
        request_xml += "<password>" + escapeXml(password) + "</password>";
        request_xml += "<imei>" + escapeXml(imei) + "</imei>";
        request_xml += "<phone>" + escapeXml(phone) + "</phone>";
        request_xml += "<name>" + escapeXml(name) + "</name>";
        request_xml += "<code>101</code>";
        request_xml += "<category>client</category>";

        request_xml += "<xrhr>" + "YOUR_XRHR_KEY" + "</xrhr>";
        request_xml += "</request>";

        this.httprqst(request_xml, this.xmlurl, new DoInFuture() {
            String response;
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.response = (String) result;
                if (this.response != null && this.response.length() > 0) {

                    // check for errors
                    this.response = xmlError(this.response);
                    if (this.response.length() == 0) {

                        try {
                            this.response = "success";

                        } catch (Exception e) {
                            this.response = "Unknown error";
                        }
                    }
                } else {
                    this.response = "Unknown error";
                }

                this.delegate.onComplete(this.response);

            }

        }.init(delegate));
    }

    /**
     * Unlike signUp, success carries the whole reply: the delegate gets "success:" followed by the
     * raw XML, so a caller can strip that eight-character prefix and parse the rest.
     */
    public void signIn(DoInFuture delegate, String username, String password, String imei) {
        String request_xml = "<request command=\"login\"><username>" + escapeXml(username) + "</username>";
        request_xml += "<password>" + escapeXml(password) + "</password>";
        request_xml += "<imei>" + escapeXml(imei) + "</imei>";
        request_xml += "</request>";
        this.httprqst(request_xml, this.xmlurl, new DoInFuture() {
            String response;
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.response = (String) result;
                if (this.response != null && this.response.length() > 0) {
                    // raw is kept because response is overwritten by xmlError's result on the next
                    // line.
                    String raw = this.response;

                    // check for errors
                    this.response = xmlError(this.response);
                    if (this.response.length() == 0) {

                        try {
                            this.response = "success:" + raw;

                        } catch (Exception e) {
                            this.response = "Unknown error";
                        }
                    }
                } else {
                    this.response = "Unknown error";
                }

                this.delegate.onComplete(this.response);

            }

        }.init(delegate));

    }

    /**
     * Multiplies by screen density and adds 0.5 before truncating, which rounds positive values to
     * the nearest pixel: 10dp at density 2.75 is 27.5 + 0.5 = 28.
     */
    public int dpToPix(int dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Parses a whole XML string into a DOM and returns null when the text is not well-formed;
     * xmlError relies on that null raising an exception inside its own try.
     */
    public Document getDomElement(String response) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // refuse DOCTYPE declarations where the parser supports it
        try {
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // parser without this feature
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(response));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
        return doc;
    }

    /**
     * Finds the first element with the given tag anywhere under item and returns its text; a
     * missing tag gives "" through getElementValue's null check.
     */
    public String getValue(Element item, String str) {
        NodeList n = item.getElementsByTagName(str);
        return this.getElementValue(n.item(0));
    }

    /**
     * Returns the first direct text child only: for <a><b/>hi</a> it skips the element and returns
     * "hi", while CDATA sections and text nested inside child elements are not read.
     */
    public final String getElementValue(Node elem) {
        Node child;
        if (elem != null) {
            if (elem.hasChildNodes()) {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling()) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        return child.getNodeValue();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns "" when the root's result attribute is not "error" (compared ignoring case), the
     * first data element's text for an error reply, and "Unknown error" when the reply cannot be
     * parsed or the error has no data element or text.
     */
    public String xmlError(String response) {
        String error = "";
        try {
            Document document = this.getDomElement(response);
            String result = document.getDocumentElement().getAttribute("result");
            if (result.equalsIgnoreCase("error")) {
                error = document.getElementsByTagName("data").item(0).getFirstChild().getNodeValue();
                if (error == null || error.length() == 0) {
                    error = document.getElementsByTagName("data").item(0).getFirstChild().getNodeValue();
                }
            }
        } catch (Exception e) {
            this.displayMessage("Ex.Error", "Error checking XML Error");
            // A reply that is not XML, or an error without its data, is no success.
            error = "Unknown error";
        }

        return error;
    }

    /**
     * Takes the first parent element in document order and returns the first child tag's text
     * beneath it; the XML must parse and contain the parent tag, because neither lookup result is
     * checked before use.
     */
    public String readXML(String parent, String child, String xml) {
        Document doc = this.getDomElement(xml);
        NodeList nl = doc.getElementsByTagName(parent);
        Element e = (Element) nl.item(0);
        return this.getValue(e, child);
    }

    /**
     * Builds the id once and reuses it from preferences: the first 10 characters of account_id
     * followed by System.nanoTime digits, so account abcdefghijklm gives abcdefghij plus the
     * current nano count. With no saved account it returns "" and stores nothing, so a later call
     * after an account id is saved still creates one.
     */
    public String getDeviceId() {
        // use account id to gen unique messaging id

        // check if a fake id was generated
        String device_id = this.getPref("device_id");
        if (device_id.length() == 0) {
            String account = this.getPref("account_id");
            if (account.length() > 0) {
                if (account.length() > 10)
                    account = account.substring(0, 10);
                device_id = account;
                device_id += Long.toString(System.nanoTime());
                // kept, so every later request sends the same device code
                this.savePref("device_id", device_id);
            }
        }
        return device_id;
    }

    /**
     * Same construction as getDeviceId but it neither reads nor stores a preference, so each call
     * gives a new value; text of 10 characters or fewer is used whole.
     */
    public String generateDeviceId(String text) {
        String deviceId = text;
        if (deviceId.length() > 10)
            deviceId = deviceId.substring(0, 10);
        deviceId += Long.toString(System.nanoTime());
        return deviceId;
    }

    /**
     * Writes to the error log with status as the tag; nothing is shown on screen.
     */
    public void displayMessage(final String status, String message) {
        Log.e(status, message);
    }

    /**
     * Every preference helper reads the app's default SharedPreferences; a missing key gives ""
     * here.
     */
    public String getPref(final String key) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this.context);
        return pm.getString(key, "");
    }

    /**
     * The float is kept as a string: a missing key parses the default "100" to 100.0, and a stored
     * non-numeric string throws NumberFormatException.
     */
    public float getFloatPref(final String key) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this.context);
        return Float.valueOf(pm.getString(key, "100"));
    }

    /**
     * A missing key reads as true.
     */
    public boolean getBoolPref(final String key) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this.context);
        return pm.getBoolean(key, true);
    }

    /**
     * commit writes synchronously before returning, so the value is on storage once this method
     * ends.
     */
    public void savePref(final String key, final String value) {
        SharedPreferences.Editor pf = PreferenceManager.getDefaultSharedPreferences(context).edit();
        pf.putString(key, value);
        pf.commit();
    }

    /**
     * Empties the seven local tables one statement at a time; the tables themselves remain, and
     * files recorded in uploads.fs_location are not removed by this method.
     */
    public void deleteAll() {
        ArrayList<String> cmds = new ArrayList<String>();

        cmds.add("DELETE FROM messages");
        cmds.add("DELETE FROM uploads");
        cmds.add("DELETE FROM events");
        cmds.add("DELETE FROM students");
        cmds.add("DELETE FROM journals");
        cmds.add("DELETE FROM journalentries");
        cmds.add("DELETE FROM posts");
        for (String cmd : cmds) {
            this.dbutils.query_raw(cmd);
        }
    }

    /**
     * Returns null rather than an empty list when there are no students; each row is a String[7]
     * in the order name, form, stream, photo, studentid, _id, campus, fixed by the SELECT and
     * copied by cursorToStudent.
     */
    public ArrayList<String[]> getStudents() {
        ArrayList<String[]> contacts = null;
        Cursor cursor = this.dbutils.select_query_raw("SELECT name, form, stream, photo, studentid, _id,campus FROM students order by name");
        if (cursor.getCount() > 0)
            contacts = new ArrayList<String[]>();
        // On an empty cursor isAfterLast is already true, so the loop never reaches the null list.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String[] contact = this.cursorToStudent(cursor);
            contacts.add(contact);
            cursor.moveToNext();

        }
        cursor.close();
        return contacts;
    }

    /**
     * Unlike getStudents this returns an empty list when the table is empty, and passes the first
     * six columns (name, studentid, form, stream, photo, campus) to the Student constructor in
     * that order; _id is selected but not passed.
     */
    public ArrayList<Student> getStudentList() {
        ArrayList<Student> contacts = new ArrayList<Student>();
        Cursor cursor = this.dbutils.select_query_raw("SELECT name, studentid, form, stream, photo,campus, _id FROM students order by name");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            Student contact = new Student(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getString(4),
                    cursor.getString(5)
            );

            contacts.add(contact);
            cursor.moveToNext();

        }
        cursor.close();
        return contacts;
    }

    /**
     * Reads attachments linked by entity_type and entity_id; the callers here pass "events",
     * "posts" or "chats" with the local _id of the parent row. Returns null when none match, and
     * the model setters receive that null as is.
     */
    public ArrayList<Upload> getUploads(int entity_id, String entity_type) {
        ArrayList<Upload> uploads = null;

        // entity_id is an int, so it is concatenated directly, while entity_type is quoted and
        // escaped.
        String sql = "SELECT title,web_url,fs_location,_id, entity_type, entity_id FROM uploads WHERE entity_id = " + entity_id + " AND entity_type = '" + escapeSql(entity_type) + "' order by _id";
        Cursor cursor = this.dbutils.select_query_raw(sql);

        if (cursor.getCount() > 0)
            uploads = new ArrayList<Upload>();

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Upload is built from title, web_url and fs_location; the other three columns are set
            // afterwards, so the indexes here follow the SELECT list order.
            Upload upload = new Upload(cursor.getString(0), cursor.getString(1), cursor.getString(2));

            upload.setEntityType(cursor.getString(4));
            upload.setEntityId(cursor.getInt(5));
            upload.setId(cursor.getInt(3));
            uploads.add(upload);

            cursor.moveToNext();
        }
        cursor.close();

        return uploads;
    }

    /**
     * Returns only events at or after the current minute, oldest first, or null when none remain.
     * The stored dates and currentDateTime share the yyyy-MM-dd HH:mm layout, whose fixed-width
     * fields put larger units first, so the string comparison and ORDER BY both match date order.
     */
    public ArrayList<Event> getEvents() {
        ArrayList<Event> events = null;
        String sql = "SELECT title,date,details,location,_id,cover_url,cover_path FROM events where date >= '" + this.currentDateTime() + "' order by date";
        Cursor cursor = this.dbutils.select_query_raw(sql);
        if (cursor.getCount() > 0)
            events = new ArrayList<Event>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Log.e("Date", cursor.getString(1));

            // stringToDate falls back to the current time when a stored date does not match the
            // pattern, so such an event still appears, dated now.
            Calendar task_date = this.stringToDate(cursor.getString(1));

            // Constructor argument order is title, location, date, details, local _id.
            Event event = new Event(cursor.getString(0), cursor.getString(3), task_date, cursor.getString(2), cursor.getInt(4));
            event.setCoverUrl(cursor.getString(5));
            event.setCoverPath(cursor.getString(6));
            event.setUploads(this.getUploads(event.getId(), "events"));

            events.add(event);

            cursor.moveToNext();

        }
        cursor.close();

        return events;

    }

    /**
     * Parses yyyy-MM-dd HH:mm in the default time zone; on failure it logs and returns a Calendar
     * set to now rather than null.
     */
    public Calendar stringToDate(String datestr) {
        Calendar task_date = Calendar.getInstance();
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            task_date.setTime(sdf.parse(datestr));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return task_date;
    }

    /**
     * Current local time in the same pattern the database dates use, so the result compares
     * directly against stored date columns.
     */
    public String currentDateTime() {
        Calendar output_cal = Calendar.getInstance();
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return formatter.format(output_cal.getTime());

    }

    /**
     * Parses a stored yyyy-MM-dd HH:mm time and hands its epoch seconds to timeago; an unparsable
     * string leaves temp at now, which gives about "0 seconds ago".
     */
    public static String datetimeToTimeAgo(final String time) {
        Calendar temp = Calendar.getInstance();

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            temp.setTime(sdf.parse(time));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // timeago expects seconds
        return timeago(temp.getTime().getTime() / 1000);
    }

    /**
     * Takes the text after the last dot, then drops anything from the first ?, so
     * "photo.jpg?size=2" gives "jpg". A name without a dot comes back whole minus any query, and
     * "..." splits to an empty array, giving "".
     */
    public String getExtension(final String file_name) {
        String[] parts = file_name.split("\\.");
        String ext = "";
        if (parts != null && parts.length > 0)
            ext = parts[parts.length - 1];
        ext = ext.split("\\?")[0];
        return ext;

    }


    /**
     * Fixed app colours, parsed from hex text on every call.
     */
    public int ghaBlue() {
        return Color.parseColor("#2E3092");
    }

    public int ghaVeryLightBlue() {
        return Color.parseColor("#8EDDFC");
    }

    public int ghaPurple() {
        return Color.parseColor("#652C90");
    }

    public int ghaLighBlue() {
        return Color.parseColor("#00ADEF");
    }

    public int white() {
        return Color.WHITE;
    }

    /**
     * Newest first by date text, or null when the table is empty. Each post's uploads are loaded
     * with one more query per row, so cost grows with the number of posts.
     */
    public ArrayList<Post> getPosts() {
        Post post;

        ArrayList<Post> posts = null;
        String query = "SELECT title, posted_by,date,details,_id, posted_by,cover_url,cover_path FROM posts order by date desc";
        Cursor cursor = this.dbutils.select_query_raw(query);
        if (cursor.getCount() > 0)
            posts = new ArrayList<Post>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // The fifth argument is an empty string and the sixth is column 5, the second
            // posted_by in the SELECT list, read as an int.
            post = new Post(cursor.getString(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), "", cursor.getInt(5));
            post.setId(cursor.getInt(4));
            post.setCoverUrl(cursor.getString(6));
            post.setCoverPath(cursor.getString(7));

            post.setUploads(this.getUploads(post.getId(), "posts"));

            posts.add(post);
            cursor.moveToNext();
        }
        cursor.close();
        return posts;

    }

    /**
     * Returns one student's chat history in date order as a list that is empty, never null, when
     * nothing matches. Rows with a null or empty message are left out, though their uploads are
     * still queried first.
     */
    public ArrayList<Message> getMessages(String student_id) {
        String str = "SELECT user, sender, studentid, message, date, _id FROM messages WHERE studentid = '" + escapeSql(student_id) + "' order by date";
        Cursor cursor = this.dbutils.select_query_raw(str);
        cursor.moveToFirst();
        ArrayList<Message> msg_items = new ArrayList<Message>();
        while (!cursor.isAfterLast()) {
            Message item = new Message();
            item.setMessage(cursor.getString(3));
            item.setSender(cursor.getString(1));
            item.setDate(cursor.getString(4));
            item.setStudentid(cursor.getString(2));
            item.setId(cursor.getInt(5));
            item.setUploads(this.getUploads(item.getId(), "chats"));
            if (item.getMessage() != null && item.getMessage().length() > 0)
                msg_items.add(item);
            cursor.moveToNext();

        }
        cursor.close();
        return msg_items;
    }

    public String[] cursorToStudent(Cursor cursor) {
        return new String[]{
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5),
                cursor.getString(6)
        };
    }


    /**
     * Looks up by server id (webId) and keeps the most recently inserted local row; LIMIT 1 means
     * the loop runs at most once. When nothing matches the caller gets an 18-slot array of nulls
     * instead of the 6-slot row.
     */
    public String[] getEvent(int event_id) {
        String[] data = new String[18];
        String query = "SELECT title,details,location,date,webId,_id FROM events WHERE webId = " + event_id + " ORDER BY _id desc LIMIT 1";
        Cursor cursor = this.dbutils.select_query_raw(query);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            data = this.cursorToEvent(cursor);
            cursor.moveToNext();
        }
        cursor.close();
        return data;
    }


    /**
     * Column order is title, details, location, date, webId, _id, as selected in getEvent.
     */
    public String[] cursorToEvent(Cursor cursor) {
        return new String[]{
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4),
                cursor.getString(5)
        };
    }


    /**
     * Formats with the default locale's currency pattern, strips $, £ and €, turns ( into -,
     * removes ), then deletes every character that is not a digit, dot or comma, and prefixes Ar.
     * In an English locale 1234.5 becomes "$1,234.50" and then "Ar 1,234.50"; zero skips
     * formatting and gives "Ar 0.0".
     */
    public String numberToCurrency(float num) {
        NumberFormat format = NumberFormat.getCurrencyInstance();
        String amount = "" + num;
        if (num != 0) amount = format.format(num).replace("$", "").replace("(", "-").replace(")", "").replace("£", "").replace("€", "").replaceAll("[^\\d.,]", "");
        return "Ar " + amount;
    }

    /**
     * Blocking form of the XML request: posts the save-photo command with the account id, caption
     * and photo text to jsonurl and returns the reply body, or "" on failure, without checking the
     * status.
     */
    public String savePhoto(String caption, String data) {
        String response = "";
        String request_xml = "<request command=\"save-photo\"><email>" + escapeXml(this.getPref("account_id")) + "</email>";
        request_xml += "<caption>" + escapeXml(caption) + "</caption>";
        request_xml += "<photo>" + escapeXml(data) + "</photo>";
        request_xml += "</request>";

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("data", request_xml));
        try {
            UrlEncodedFormEntity rqst_data = new UrlEncodedFormEntity(nameValuePairs);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(this.jsonurl);

            httppost.setEntity(rqst_data);
            try {
                HttpResponse rsp = httpclient.execute(httppost);
                HttpEntity entity = rsp.getEntity();
                response = EntityUtils.toString(entity);
            } catch (Exception e) {
                Log.e("HTTP ERROR", e.toString() + " " + this.jsonurl);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return response;
    }

    /**
     * Builds a chat id from a phone number: remove +, replace a leading 256 with 0, add rm and the
     * chat domain, then drop dashes and spaces. "+256 772-123456" becomes rm0772123456 plus the
     * domain; because spaces go last, 256 is only swapped when it starts the string once + is
     * removed.
     */
    public String xmppUserId(String account) {
        account = "rm" + account.replace("+", "").replaceFirst("^256", "0") + "@chat.example";
        account = account.replace("-", "");
        account = account.replace(" ", "");
        return account;
    }

    /**
     * A null string leaves the view untouched, an empty one shows the blank drawable, and
     * otherwise the Base64 text is decoded, clipped to a circle and given a 1 px light grey ring.
     */
    public void displayPhoto(ImageView photoView, String photo_text) {
        if (photo_text != null) {
            if (photo_text.length() > 0) {
                byte[] imageAsBytes = Base64.decode(photo_text.getBytes(), Base64.DEFAULT);
                Bitmap rounded = this.getRoundedBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));
                // addShadowToCircularBitmap recycles rounded, so only rounded_shadow may be used
                // after this.
                Bitmap rounded_shadow = this.addShadowToCircularBitmap(rounded, 1, Color.LTGRAY);
                photoView.setImageBitmap(rounded_shadow);
            } else {

                photoView.setImageDrawable(this.context.getResources().getDrawable(R.drawable.blank));
            }
        }
    }

    /**
     * Draws a circle of radius min(w, h)/2 into a bitmap 8 px larger each way, paints the source
     * only inside it, and traces the edge with a white 1 px stroke. Example: a 100 x 80 input
     * gives 108 x 88 output with centre (54, 44) and radius 40, so 10 px of picture are cut at
     * left and right. The input bitmap is not recycled.
     */
    public Bitmap getRoundedBitmap(final Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();

        final int radius = Math.min(h / 2, w / 2);

        final int padding = 4;
        final Bitmap output;
        output = Bitmap.createBitmap(w + 8, h + 8, Bitmap.Config.ARGB_8888);

        final Paint p = new Paint();
        p.setAntiAlias(true);

        final Canvas c = new Canvas(output);
        // Clears to fully transparent so everything outside the circle stays see-through.
        c.drawARGB(0, 0, 0, 0);


        p.setStyle(Paint.Style.FILL);
        c.drawCircle((w / 2) + padding, (h / 2) + padding, radius, p);

        // SRC_IN keeps only the parts of the picture that fall where the circle already drew
        // opaque pixels.
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        c.drawBitmap(bitmap, padding, padding, p);
        // Clearing the xfermode lets the border stroke draw normally over the result.
        p.setXfermode(null);


        p.setStyle(Paint.Style.STROKE);
        p.setColor(Color.WHITE);
        p.setStrokeWidth(1);
        c.drawCircle((w / 2) + padding, (h / 2) + padding, radius, p);

        return output;
    }

    /**
     * Crops to the centred square of side min(width, height) and masks it to a circle; the input
     * is recycled on success. A 200 x 100 input gives size 100 and the picture drawn at (-50, 0),
     * cutting 50 px from each side; if the square cannot be allocated, the original comes back
     * unrecycled.
     */
    protected Bitmap getCircularBitmap(Bitmap bitmap) {
        Bitmap output;
        //  This is square bitmap - we get minimum value from width and height for setting both sides
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        try {
            output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        } catch (Exception e) {
            e.printStackTrace();
            return bitmap;
        }
        try {
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            paint.setAntiAlias(true);


            final Rect rect = new Rect(0, 0, size, size);
            final RectF rectF = new RectF(rect);

            // the circle is the mask that SRC_IN keeps the picture inside
            canvas.drawOval(rectF, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2, (size - bitmap.getHeight()) / 2, paint);
            bitmap.recycle();
            return output;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * The output is square with side width + 2 * borderWidth, so the source's height is not used,
     * and the stroke is centred at radius side/2 - borderWidth/2 so it stays inside. Width 100
     * with border 4 gives side 108, centre 54, radius 52, ink from 50 to 54. srcBitmap is
     * recycled.
     */
    protected Bitmap addBorderToCircularBitmap(Bitmap srcBitmap, int borderWidth, int borderColor) {
        int dstBitmapWidth = srcBitmap.getWidth() + borderWidth * 2;
        Bitmap dstBitmap = Bitmap.createBitmap(dstBitmapWidth, dstBitmapWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, borderWidth, borderWidth, null);

        Paint borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);
        canvas.drawCircle(canvas.getWidth() / 2, canvas.getWidth() / 2, canvas.getWidth() / 2 - borderWidth / 2, borderPaint);
        srcBitmap.recycle();
        return dstBitmap;
    }

    /**
     * Same geometry as addBorderToCircularBitmap, computed from dstBitmapWidth instead of the
     * canvas width; with displayPhoto's border of 1, integer division makes borderWidth / 2 zero,
     * so the ring is centred exactly on radius side/2.
     */
    protected Bitmap addShadowToCircularBitmap(Bitmap srcBitmap, int borderWidth, int borderColor) {
        int dstBitmapWidth = srcBitmap.getWidth() + borderWidth * 2;
        Bitmap dstBitmap = Bitmap.createBitmap(dstBitmapWidth, dstBitmapWidth, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dstBitmap);
        canvas.drawBitmap(srcBitmap, borderWidth, borderWidth, null);

        Paint borderPaint = new Paint();
        borderPaint.setColor(borderColor);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setAntiAlias(true);
        canvas.drawCircle(dstBitmapWidth / 2, dstBitmapWidth / 2, dstBitmapWidth / 2 - borderWidth / 2, borderPaint);
        srcBitmap.recycle();
        return dstBitmap;
    }


    /**
     * Splits millis into hours (mod 24, so whole days drop), minutes and seconds, and lists only
     * the non-zero parts, each with a trailing space. 3,725,000 ms gives "1hr 2min 5sec ",
     * 90,000,000 ms (25 h) gives "1hr ", and under one second gives "".
     */
    public String timeToString(long millis) {
        String duration = "";
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long mins = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        long secs = TimeUnit.MILLISECONDS.toSeconds(millis) % 60;
        if (hours > 0) duration = String.format("%01d", hours) + "hr ";
        if (mins > 0) duration += String.format("%01d", mins) + "min ";
        if (secs > 0) duration += String.format("%01d", secs) + "sec ";

        return duration;
    }

    /**
     * Multiplies the argument by 1000 to compare with the clock in ms, turns the difference back
     * into whole seconds, and picks the first unit whose count is under its limit. 3,700 s ago is
     * 61 minutes, not under 60, so it reports 1 hour as "1 hours ago"; a time in the future yields
     * a negative seconds count.
     */
    public static String timeago(long timeInMillis) {
        String timeago = "";
        try {
            timeInMillis = timeInMillis * 1000;
            Date currentDate = new Date();
            long now = currentDate.getTime();

            final long diff = (now - timeInMillis) / 1000;
            if (diff < 60) {
                timeago = diff + " seconds ago";

            } else if (diff / 60 < 60) {
                timeago = (diff / 60) + " minutes ago";

            } else if ((diff / 60) / 60 < 24) {
                timeago = ((diff / 60) / 60) + " hours ago";

            } else {
                timeago = (((diff / 60) / 60) / 24) + " days ago";

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeago;
    }

    /**
     * Shows a long toast and logs the text; Toast needs a thread with a Looper, normally the main
     * thread.
     */
    private void logUser(String str) {
        Toast.makeText(this.context, str, Toast.LENGTH_LONG).show();
        Log.e("LOG", str);
    }

    /**
     * SimpleDateFormat.format accepts the boxed long as epoch milliseconds and prints it with
     * slashes, unlike the dashed pattern of the stored dates.
     */
    public String tsToString(long ts) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        return formatter.format(ts);
    }

    // synchronized: a fetch started while another runs must see the rows that one stores
    public synchronized HashMap<String, String> fetchData(String[] types, String[] student_ids, String[] campuses) {
        // Groups ids by campus into comma lists: ids A, B, C on campuses x, y, x give x as "A,C"
        // and y as "B". campuses must be at least as long as student_ids, since both are indexed
        // with the same i.
        HashMap<String, String> idsByCampus = new HashMap<String, String>();

        for (int i = 0; i < student_ids.length; i++) {
            String student_id = student_ids[i];
            String campus = campuses[i];
            String campus_ids = student_id;
            if (idsByCampus.keySet().contains(campuses[i])) {
                campus_ids = idsByCampus.get(campuses[i]) + "," + student_id;

            }
            idsByCampus.put(campus, campus_ids);

        }

        String data = "", reply;
        reply = "";

        HashMap<String, String> output = new HashMap<String, String>();
        // Seeding the four known types lets a caller read any of them even when it was not
        // requested or fetched nothing.
        output.put("events", "");
        output.put("chats", "");
        output.put("posts", "");
        output.put("studentinfo", "");

        // One POST per type and campus; each reply is stored by processFetchedData, and its
        // newline-ended list of new titles or messages is appended to that type's text. Campuses
        // are visited in HashMap order, which is not fixed.
        for (int j = 0; j < types.length; j++) {
            String type = types[j];
            data = "";

            for (HashMap.Entry<String, String> campusIds : idsByCampus.entrySet()) {
                try {
                    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                    nameValuePairs.add(new BasicNameValuePair("type", type));
                    nameValuePairs.add(new BasicNameValuePair("campus", campusIds.getKey()));
                    nameValuePairs.add(new BasicNameValuePair("studentid", campusIds.getValue()));
                    // A campus missing from urls gives a null URL; failed requests come back as
                    // "ERROR: ..." text, which processFetchedData cannot parse as a JSON array, so
                    // they add nothing.
                    reply = this.httpRequestNonAsync(nameValuePairs, this.urls.get(campusIds.getKey()));

                    data += processFetchedData(reply, type);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            output.put(type, data);

        }


        return output;
    }

    /**
     * Blocking form POST. Only status 200 returns the body; other statuses log, close the body
     * stream and throw, and the inner catch then rewrites the result, so a 404 with reason Not
     * Found gives "ERROR: java.io.IOException: Not Found", logged twice along the way.
     */
    public String httpRequestNonAsync(List<NameValuePair> nameValuePairs, String url) {
        String result = "";
        try {

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nameValuePairs);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            httppost.setEntity(entity);
            try {
                HttpResponse response = httpclient.execute(httppost);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    result = EntityUtils.toString(response.getEntity());
                } else {
                    this.handleRequestError(statusLine.getReasonPhrase());
                    result = "ERROR: " + statusLine.getReasonPhrase();
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
            } catch (Exception e) {
                this.handleRequestError(e.toString());
                result = "ERROR: " + e.toString();
            }

        } catch (Exception e) {
            this.handleRequestError(e.toString());
            result = "ERROR: " + e.toString();
        }
        return result;
    }

    /**
     * Today's date only, yyyy-MM-dd in the default time zone.
     */
    public static String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());

    }

    /**
     * Static twin of currentDateTime with the same pattern.
     */
    public static String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Calendar c = Calendar.getInstance();
        return sdf.format(c.getTime());

    }


    /**
     * Creates a new Volley queue per call and issues a GET; Volley delivers both callbacks on the
     * main thread. The Authorization header is added only when the token preference is non-empty.
     */
    public void httpGet(String url, HandleHttpResponse handleHttpResponse) {

        RequestQueue queue = Volley.newRequestQueue(this.context);
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleHttpResponse.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handleHttpResponse.onError(error.getMessage());
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                String auth_token = getAuthToken();
                if (auth_token.length() > 0) {
                    headers.put("Authorization", "Bearer " + auth_token);

                }
                return headers;
            }

        };

        queue.add(stringRequest);
    }

    /**
     * POSTs postparams as a form with the token in both a Bearer header and a PHPSESSID field.
     * getParams writes PHPSESSID into the caller's own map when a token exists, so the map passed
     * in is changed.
     */
    public void generalHttpPost(String url, final HashMap<String, String> postparams, HandleHttpResponse handleHttpResponse) {
        RequestQueue queue = Volley.newRequestQueue(this.context);
        int MY_SOCKET_TIMEOUT_MS = 10000;
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleHttpResponse.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handleHttpResponse.onError(error.getMessage());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                String auth_token = getAuthToken();

                if (auth_token.length() > 0) {
                    postparams.put("PHPSESSID", auth_token);
                }
                return postparams;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                String auth_token = getAuthToken();
                if (auth_token.length() > 0) {
                    headers.put("Authorization", "Bearer " + auth_token);

                }
                return headers;
            }

        };

        // DefaultRetryPolicy takes timeout ms, max retries and backoff multiplier; with multiplier
        // 1 Volley doubles the timeout for the single retry, to 20 s.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(MY_SOCKET_TIMEOUT_MS, 1, 1));
        queue.add(stringRequest);
    }

    /**
     * Adds device_code to the caller's body map before sending, and hands the map to
     * VolleyMultiPartRequest both through getParams and through addParam. Headers carry the Bearer
     * token when present and tenant_id from an int preference, "0" when unset.
     */
    public void httpMultpartPost(
            String url,
            final Map<String, String> body,
            final HandleHttpResponse handleHttpResponse,
            final List<Upload> uploads) {
        body.put("device_code", getDeviceId());
        RequestQueue queue = Volley.newRequestQueue(this.context);


        VolleyMultiPartRequest stringRequest = new VolleyMultiPartRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleHttpResponse.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handleHttpResponse.onError(error.getMessage());
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                return body;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String auth_token = getAuthToken();
                if (auth_token.length() > 0) {
                    headers.put("Authorization", "Bearer " + auth_token);

                }
                // getIntPref reads with getInt, so a tenant_id saved as a string would make
                // SharedPreferences throw ClassCastException.
                headers.put("tenant_id", getIntPref("tenant_id") + "");
                return headers;
            }

        };


        // pass the body fields as request params
        for (String key : body.keySet()) {
            stringRequest.addParam(key, body.get(key));
        }

        queue.add(stringRequest);
    }

    /**
     * Sends the Gson object as a UTF-8 JSON body after adding device_code to it, so the caller's
     * object is changed; getDeviceId returns "" until an account id has been saved.
     */
    public void httpPost(
            String url, final JsonObject body, final HandleHttpResponse handleHttpResponse
    ) {
        body.addProperty("device_code", getDeviceId());
        RequestQueue queue = Volley.newRequestQueue(this.context);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleHttpResponse.onSuccess(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                handleHttpResponse.onError(error.getMessage());
            }
        }) {
            @Override
            public byte[] getBody() throws AuthFailureError {

                try {
                    return body == null ? null : body.toString().getBytes("utf-8");
                } catch (Exception uee) {
                    VolleyLog.wtf("Unsupported Encoding while trying to get the bytes of %s using %s", body.toString(), "utf-8");
                    return null;
                }
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                String auth_token = getAuthToken();
                if (auth_token.length() > 0) {
                    headers.put("Authorization", "Bearer " + auth_token);

                }
                headers.put("tenant_id", getIntPref("tenant_id") + "");
                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

        };

        queue.add(stringRequest);
    }

    /**
     * The token lives in the string preference named token; an empty value leaves the
     * Authorization header out of every Volley helper here.
     */
    public String getAuthToken() {
        return getPref("token");
    }

    /**
     * Defaults to 0 for a missing key.
     */
    public int getIntPref(String token) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(this.context);
        return pm.getInt(token, 0);
    }

    /**
     * Parses data as a JSON array and stores each item by type: events and posts insert rows
     * tagged with tenantcode, chats insert into messages, and studentinfo updates an existing
     * student by studentid. Returns the titles or message texts of newly inserted rows, each
     * ending in a newline, so two posts where one is already stored give just the other's title.
     * Any exception stops the loop, keeps earlier inserts, and returns the text gathered so far.
     */
    public String processFetchedData(String data, String type) {
        Log.e("Res", data);
        String tData = "", str1 = "", table = "";
        ContentValues values;
        JSONObject result;
        JSONArray results;
        try {
            // One ContentValues is reused for every item; each item of a type puts the same keys,
            // so earlier values are overwritten rather than carried into the next insert.
            values = new ContentValues();
            results = new JSONArray(data);
            int i = 0;
            while (i < results.length()) {
                result = results.getJSONObject(i);
                if (type.equalsIgnoreCase("events")) {
                    values.put("title", result.getString("title"));
                    values.put("details", result.getString("details"));
                    values.put("location", result.getString("location"));
                    values.put("date", result.getString("date"));
                    values.put("cover_url", result.getString("cover"));
                    str1 = result.getString("tenantcode");
                    table = "events";
                } else if (type.equalsIgnoreCase("posts")) {
                    values.put("title", result.getString("title"));
                    values.put("details", result.getString("details"));
                    values.put("posted_by", result.getString("name"));
                    values.put("date", result.getString("date"));
                    values.put("cover_url", result.getString("cover"));
                    str1 = result.getString("tenantcode");
                    table = "posts";
                } else if (type.equalsIgnoreCase("chats")) {

                    values.put("message", result.getString("message"));
                    values.put("date", result.getString("date"));
                    values.put("user", result.getString("user"));
                    values.put("sender", result.getString("sender"));
                    values.put("studentid", result.getString("student_id"));

                    table = "messages";
                } else if (type.equalsIgnoreCase("studentinfo")) {
                    Log.e("RES", data);
                    // Values are quoted with escapeSql, so an apostrophe in a name is doubled
                    // rather than ending the literal.
                    str1 = "UPDATE students set form = '" + escapeSql(result.getString("form")) + "', stream = '" + escapeSql(result.getString("stream")) + "', name = '" + escapeSql(result.getString("name")) + "' WHERE studentid = '" + escapeSql(result.getString("studentid")) + "'";
                    Log.e("SQL", str1);
                    this.dbutils.query_raw(str1);
                    // An empty table skips the insert and upload steps below; an unknown type also
                    // leaves it empty, so such items are ignored.
                    table = "";

                }
                if (table.length() > 0) {
                    String query;
                    // Duplicates are detected by the server id; for events and posts the tenant
                    // code must also match, so the same id from another tenant is stored as a
                    // separate row.
                    int webId = result.getInt("id");
                    values.put("webId", webId);
                    query = "SELECT * FROM " + table + " where webId = " + webId;
                    if (str1.length() > 0) {
                        values.put("tenantcode", str1);
                        query = "SELECT * FROM " + table + " where webId = " + webId + " AND tenantcode = '" + escapeSql(str1) + "'";
                    }

                    Cursor stored = this.dbutils.select_query_raw(query);
                    boolean isNew = stored.getCount() == 0;
                    stored.close();
                    if (isNew) {
                        this.dbutils.insert(table, values);

                        if (table.equalsIgnoreCase("messages")) {
                            tData += values.getAsString("message");
                        } else {
                            tData += values.getAsString("title");
                        }
                        tData += "\n";

                    }

                    // Uploads are processed even when the parent row already existed, attached to
                    // the local _id that getIdFromWebId finds for the table and server id;
                    // processUploads itself skips uploads already stored.
                    if (result.has("uploads")) {
                        this.processUploads(type, result.getJSONArray("uploads"), this.dbutils.getIdFromWebId(table, webId));
                    }
                }
                i++;

            }
        } catch (Exception e) {
            Log.e("NETWORK", data);
            e.printStackTrace();
        }
        return tData;
    }

    /**
     * Each upload has its own try, so a malformed entry is skipped without stopping the rest.
     * Duplicates are judged by webId alone, across all entity types.
     */
    public void processUploads(String type, JSONArray uploads, int parent_id) {
        ContentValues values;
        JSONObject upload;
        for (int x = 0; x < uploads.length(); x++) {
            try {
                values = new ContentValues();
                type = type.replaceAll("/s$/", "");
                upload = uploads.getJSONObject(x);
                values.put("webId", upload.getInt("id"));
                values.put("title", upload.getString("title"));


                values.put("web_url", upload.getString("web_url"));
                values.put("format", upload.getString("format"));
                values.put("entity_type", type);
                // parent_id is the local _id of the parent row, which getUploads later matches as
                // entity_id.
                values.put("entity_id", parent_id);
                String query = "SELECT * FROM uploads where webId = " + upload.getInt("id");

                Cursor stored = this.dbutils.select_query_raw(query);
                boolean isNew = stored.getCount() == 0;
                stored.close();
                if (isNew) {
                    this.dbutils.insert("uploads", values);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds campus_id to the caller's list, so the list passed in is changed, then posts it to that
     * campus's URL; the delegate gets the body or an "ERROR: ..." string.
     */
    public void postRecord(DoInFuture delegate, List<NameValuePair> data, String campus) {
        String url = this.urls.get(campus);
        data.add(new BasicNameValuePair("campus_id", campus));

        this.postData(data, url, new DoInFuture() {
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.delegate.onComplete((String) result);
            }

        }.init(delegate));


    }

    /**
     * Forwards straight to the list form of httprqst; the other postData overload does the same
     * with its arguments in a different order.
     */
    public void postData(List<NameValuePair> data, String url, DoInFuture delegate) {

        this.httprqst(data, url, new DoInFuture() {
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.delegate.onComplete((String) result);
            }

        }.init(delegate));
    }

    /**
     * Sends the saved account id and password as a settings command to jsonurl and passes the raw
     * reply, or "" on failure, to the delegate without any error mapping.
     */
    public void getSettings(DoInFuture delegate) {
        String email = this.getPref("account_id");
        String password = this.getPref("account_password");
        String request_xml = "<request command=\"settings\"><username>" + escapeXml(email) + "</username>";
        request_xml += "<password>" + escapeXml(password) + "</password>";
        request_xml += "</request>";
        this.httprqst(request_xml, this.jsonurl, new DoInFuture() {
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.delegate.onComplete((String) result);
            }

        }.init(delegate));

    }

    public void postData(DoInFuture delegate, List<NameValuePair> data, String url) {

        this.httprqst(data, url, new DoInFuture() {
            DoInFuture delegate;

            private DoInFuture init(DoInFuture delegate) {
                this.delegate = delegate;
                return this;
            }

            @Override
            public void onComplete(Object result) {
                this.delegate.onComplete((String) result);
            }

        }.init(delegate));
    }

    /**
     * List-based twin of the XML httprqst: the pairs are form-encoded as given, only status 200
     * yields the body, and every failure reaches the delegate as "ERROR: " plus the exception
     * text, logged through handleRequestError from the background thread.
     */
    private void httprqst(final List<NameValuePair> data, final String url, final DoInFuture delegate) {

        new AsyncTask<Void, Void, String>() {

            List<NameValuePair> data;
            String url;

            private AsyncTask<Void, Void, String> init(String url, List<NameValuePair> data) {
                this.data = data;
                this.url = url;
                return this;
            }

            protected String doInBackground(Void... value) {
                String result = "";

                try {
                    UrlEncodedFormEntity rqst_data = new UrlEncodedFormEntity(this.data);
                    HttpClient httpclient = new DefaultHttpClient();
                    HttpPost httppost = new HttpPost(this.url);

                    httppost.setEntity(rqst_data);
                    try {
                        HttpResponse response = httpclient.execute(httppost);
                        StatusLine statusLine = response.getStatusLine();
                        if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                            result = EntityUtils.toString(response.getEntity());
                        } else {
                            handleRequestError(statusLine.getReasonPhrase());
                            result = "ERROR: " + statusLine.getReasonPhrase();
                            response.getEntity().getContent().close();
                            // Throwing here lands in the catch just below, which replaces the
                            // reason-only text with the exception's own text.
                            throw new IOException(statusLine.getReasonPhrase());
                        }
                    } catch (Exception e) {
                        handleRequestError(e.toString());
                        result = "ERROR: " + e.toString();
                    }

                } catch (Exception e) {
                    handleRequestError(e.toString());
                    result = "ERROR: " + e.toString();
                }

                return result;
            }

            @Override
            protected void onPostExecute(String result) {
                delegate.onComplete(result);
            }

        }.init(url, data).execute();
    }

    /**
     * Only logs under the HTTP tag; no UI is touched, so the background-thread callers above can
     * call it.
     */
    public void handleRequestError(String errorMsg) {
        this.displayMessage("HTTP", errorMsg);
    }

    // doubles single quotes so a value can sit inside a quoted SQL literal
    private String escapeSql(String value) {
        // String.valueOf turns null into the text null; it's becomes it''s.
        return String.valueOf(value).replace("'", "''");
    }

    // encodes XML special characters so a value can sit inside element text
    private String escapeXml(String value) {
        // & is replaced first, so the & inside the entities added afterwards is not escaped again:
        // a<b & c becomes a&lt;b &amp; c.
        return String.valueOf(value)
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }


    /**
     * Reverses xmppUserId: keeps the part before any / resource, then removes every rm and the
     * chat domain, so rm0772123456 with the domain and a /res suffix gives 0772123456.
     */
    public String jidToPhone(final String jid) {
        String phone = "";
        String[] parts = jid.split("/");
        phone = parts[0];
        phone = phone.replace("rm", "");
        phone = phone.replace("@chat.example", "");
        return phone;
    }

    /**
     * Blocking form POST that returns the body whatever the status, or "" on failure.
     */
    public String uploadData(List<NameValuePair> rqst_data, String url) {
        String result = "";
        try {

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(rqst_data);
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(url);

            httppost.setEntity(entity);
            try {
                HttpResponse response = httpclient.execute(httppost);
                HttpEntity resEntity = response.getEntity();
                result = EntityUtils.toString(resEntity);
            } catch (Exception e) {
                Log.e("HTTP ERROR", e.toString() + " " + url);
            }

        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Renders text into a fixed 48 x 48 px bitmap whatever the density, with text size sPixels
     * times density; textColor is a colour resource id resolved through ContextCompat, and a null
     * typeface means default bold.
     */
    public static Drawable getDrawableText(Context context, String text, Typeface typeface, int textColor, int sPixels) {
        Resources resources = context.getResources();
        float scale = resources.getDisplayMetrics().density;
        int width = 48;
        int height = 48;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

// create a canvas where we can draw on
        Canvas canvas = new Canvas(bitmap);

// create a paint, that will be used to draw on the canvas
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (typeface == null) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        paint.setTypeface(typeface);
        paint.setColor(ContextCompat.getColor(context, textColor));
        paint.setTextSize((int) (sPixels * scale));

// get proper text bounds
        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

// set the text starting position
        int xPos = (canvas.getWidth() - textRect.width()) / 2;
        // x centres the text bounds; adding half the text height to the middle gives a baseline
        // that roughly centres the text vertically. Bounds of 20 x 14 in 48 px give x 14 and y 31.
        int yPos = (canvas.getHeight() + textRect.height()) / 2;

// draw the text to the canvas
        canvas.drawText(text, xPos, yPos, paint);

// convert the bitmap to a Drawable
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Only "debug" switches to the local development server; any other value leaves the current
     * endpoints unchanged.
     */
    public void setUrls(String env) {
        if ("debug".equals(env)) {
            this.xmlurl = "http://192.168.43.74:3000/mustard";
            this.jsonurl = "http://192.168.43.74:3000/mustard.json";
        }
    }

    /**
     * Groups digits for the default locale, so 1234567 becomes 1,234,567 in English locales.
     */
    public String getFormatedAmount(int amount) {
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(amount);
    }

    /**
     * Stores where an upload's file was saved, matched by local _id; a null location is written as
     * the text null through escapeSql.
     */
    public void updateUpload(Upload upload) {
        String query = "UPDATE uploads set fs_location = '" + escapeSql(upload.getLocation()) + "' WHERE _id = " + upload.getId();
        Log.e("SQL", query);
        this.dbutils.query_raw(query);
    }

    /**
     * Records the local cover image path for one post by _id; updateEvent below does the same for
     * events.
     */
    public void updatePost(Post post) {
        String query = "UPDATE posts set cover_path = '" + escapeSql(post.getCoverPath()) + "' WHERE _id = " + post.getId();
        this.dbutils.query_raw(query);
    }

    public void updateEvent(Event event) {
        String query = "UPDATE events set cover_path = '" + escapeSql(event.getCoverPath()) + "' WHERE _id = " + event.getId();
        this.dbutils.query_raw(query);
    }

    /**
     * Multiplies meters by 1000/3600 and then by 30 as a float: 10 gives 2.777... times 30, about
     * 83.33.
     */
    public float distanceFactor(double distanceMeters) {
        return ((float) (distanceMeters * 1000.0 / 3600.0)) * 30f;
    }
}
