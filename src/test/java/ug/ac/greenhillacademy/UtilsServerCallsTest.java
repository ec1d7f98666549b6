package ug.ac.greenhillacademy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ug.ac.greenhillacademy.StandInServer.idleUntil;

import android.app.Application;

import com.google.gson.JsonObject;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import ug.ac.greenhillacademy.interfaces.HandleHttpResponse;

@RunWith(RobolectricTestRunner.class)
public class UtilsServerCallsTest {
    Application app;
    String server;
    Utils utils;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = StandInServer.pointAppAt(app);
        // Built after the server setting is written.
        utils = new Utils(app);
    }

    /** Collects what a delegate or a Volley handler is handed. */
    static class Reply extends DoInFuture implements HandleHttpResponse {
        /**
         * value is filled by either success callback; error and failed are set only by onError, so
         * a failure never leaves a value behind.
         */
        String value, error;
        boolean failed;

        @Override
        public void onComplete(Object response) {
            // onComplete receives an Object; every delegate call in these tests delivers a String,
            // so the cast is expected to hold.
            value = (String) response;
        }

        @Override
        public void onSuccess(String response) {
            value = response;
        }

        @Override
        public void onError(String message) {
            failed = true;
            error = message;
        }

        Reply await() throws InterruptedException {
            // Waits for whichever callback fires first and returns this so a test can write
            // reply.await().value in one expression.
            idleUntil(() -> value != null || failed);
            return this;
        }
    }

    @Test
    public void xmlCommandsDoTheirWorkOnTheAccounts() throws Exception {
        Reply signUp = new Reply();
        utils.signUp(signUp, "otim@example.com", "otim1", "imei", "+256700000077", "Otim Peter");
        assertEquals("success", signUp.await().value);
        // A second sign-up with the same e-mail still arrives through onComplete; the server's
        // refusal text is the value, not an error.
        Reply again = new Reply();
        utils.signUp(again, "otim@example.com", "otim1", "imei", "+256700000077", "Otim Peter");
        assertEquals("An account with this e-mail already exists.", again.await().value);

        Reply code = new Reply();
        utils.codeRequest(code, "0077", "+256700000077");
        assertEquals("success", code.await().value);
        Reply wrongCode = new Reply();
        utils.codeRequest(wrongCode, "1234", "+256700000077");
        assertEquals("Wrong code for this phone number.", wrongCode.await().value);

        // The account's e-mail and password are stored as preferences first, so the settings and
        // photo calls below act for Otim's account.
        utils.savePref("account_id", "otim@example.com");
        utils.savePref("account_password", "otim1");
        Reply settings = new Reply();
        utils.getSettings(settings);
        assertTrue(settings.await().value, settings.value.contains("<name>Otim Peter</name>"));
        // savePhoto returns its reply directly rather than through a delegate; after one upload
        // the account reports one photo.
        assertTrue(utils.savePhoto("Sports day", "aGVsbG8=").contains("<photos>1</photos>"));
    }

    @Test
    public void formPostsHandTheDelegateTheServersReply() throws Exception {
        List<NameValuePair> data = new ArrayList<>();
        data.add(new BasicNameValuePair("type", "studentinfo"));
        data.add(new BasicNameValuePair("studentid", "GHA2024001,GHA2024102"));
        Reply first = new Reply();
        // The two postData overloads take the delegate first or last; the second must hand back
        // exactly the first one's reply.
        utils.postData(first, data, server + "/mustard.json");
        assertTrue(first.await().value, first.value.contains("\"name\": \"Ruth Namara\""));

        Reply second = new Reply();
        utils.postData(data, server + "/mustard.json", second);
        assertEquals(first.value, second.await().value);
    }

    @Test
    public void volleyCallsSendTheTokenAndHandBackTheReply() throws Exception {
        utils.savePref("token", "token-1");
        utils.savePref("account_id", "parent@example.com");
        // Two calls must give the same device code.
        assertEquals("the device code stays the same", utils.getDeviceId(), utils.getDeviceId());
        Reply get = new Reply();
        utils.httpGet(server + "/mustard.json?type=library&studentid=GHA2024001", get);
        assertTrue(get.await().value, get.value.contains("Things Fall Apart"));

        HashMap<String, String> params = new HashMap<>();
        params.put("type", "code");
        params.put("studentid", "GHA2024001");
        params.put("campus", "kibuli-primary");
        Reply post = new Reply();
        // Form parameters go as a map; the reply names the phone the code was sent to.
        utils.generalHttpPost(server + "/mustard.json", params, post);
        assertTrue(post.await().value, post.value.contains("sent to +256700000001"));

        JsonObject body = new JsonObject();
        body.addProperty("type", "statement");
        body.addProperty("studentid", "GHA2024102");
        Reply json = new Reply();
        utils.httpPost(server + "/mustard.json", body, json);
        assertTrue(json.await().value, json.value.contains("900000"));

        HashMap<String, String> fields = new HashMap<>();
        fields.put("type", "studentinfo");
        fields.put("studentid", "GHA2024102");
        Reply multipart = new Reply();
        // The empty list sends the multipart post with fields only and no files.
        utils.httpMultpartPost(server + "/mustard.json", fields, multipart, new ArrayList<>());
        assertTrue(multipart.await().value, multipart.value.contains("\"form\": \"S2\""));
    }

    @Test
    public void serverFailuresReachTheCaller() throws Exception {
        // With a revoked token the GET ends in onError, so await returns on failed rather than on
        // a value.
        utils.savePref("token", "revoked");
        Reply get = new Reply();
        utils.httpGet(server + "/mustard.json?type=library&studentid=GHA2024001", get);
        assertTrue(get.await().failed);

        Reply post = new Reply();
        // An unknown path is not reported through onError: postData hands the delegate a value
        // made of "ERROR: " followed by the server's status text.
        utils.postData(post, new ArrayList<NameValuePair>(), server + "/nowhere");
        assertTrue(post.await().value, post.value.startsWith("ERROR: ") && post.value.endsWith("Not Found"));

        // a reply that is not the server's XML is no success
        utils.savePref("server_url", server + "/nowhere");
        Reply signUp = new Reply();
        // A new Utils is built after the server setting changes; the reply from the wrong address
        // must map to "Unknown error".
        new Utils(app).signUp(signUp, "okot@example.com", "okot1", "imei", "+256700000078", "Okot James");
        assertEquals("Unknown error", signUp.await().value);
    }
}
