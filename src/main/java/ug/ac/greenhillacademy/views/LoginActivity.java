/*
 * Lets a user sign in or register against the server through Utils, and on a successful sign-in
 * saves the account details to the default shared preferences and moves on to MainActivity. The
 * login button runs processSignIn, which checks the two fields, shows the wait dialog and calls
 * Utils.signIn; its callback closes the dialog and hands the reply to signInResult. The sign-up
 * button opens a dialog whose reply is only shown as a toast. Both paths derive the device id from
 * the e-mail with Utils.generateDeviceId.
 */
package ug.ac.greenhillacademy.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.w3c.dom.Document;

import ug.ac.greenhillacademy.DoInFuture;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;

public class LoginActivity extends Activity {

    /**
     * Created once in onCreate and used by both sign-in and sign-up for the server calls and the
     * device id.
     */
    Utils utils;
    /**
     * Shared wait dialog, shown before each server call and cancelled in that call's callback; it
     * is cancelable, so the user can close it while a call is still running.
     */
    ProgressDialog pdialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        utils=new Utils(this);
        pdialog = new ProgressDialog(this);
        pdialog.setCancelable(true);
        pdialog.setMessage(getResources().getString(R.string.wait));
        setContentView(R.layout.login);
        setTitleColor(Color.BLACK);

        getActionBar().setBackgroundDrawable(new ColorDrawable(
                Color.BLACK));

        setTitle(getResources().getString(R.string.client_login));
        // Runs after setContentView, because the buttons are looked up in the login layout.
        addListenerOnButton();

    }

    public void addListenerOnButton() {

        final Button loginBtn = findViewById(R.id.loginBtn);

        loginBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                processSignIn();
            }

        });

        final Button signupBtn = findViewById(R.id.signupBtn);

        signupBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                displaySignup();
            }

        });


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added; returning true still lets the options menu be created.
        return true;
    }
    /**
     * One dialog with the fields Utils.signUp takes; the device id is made from the e-mail as at
     * sign-in. The server's answer ("success" or its error) is shown.
     */
    public void displaySignup()
    {
        final View form = getLayoutInflater().inflate(R.layout.signup, null);
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.sign_up))
                .setView(form)
                .setPositiveButton(getResources().getString(R.string.sign_up), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The e-mail is read once, so the same text is sent as the account and
                        // used to derive the device id.
                        String email = ((EditText) form.findViewById(R.id.signupEmail)).getText().toString();
                        pdialog.show();
                        utils.signUp(new DoInFuture() {
                            @Override
                            public void onComplete(Object value) {
                                pdialog.cancel();
                                Toast.makeText(LoginActivity.this, (String) value, Toast.LENGTH_LONG).show();
                            }
                        }, email, ((EditText) form.findViewById(R.id.signupPassword)).getText().toString(),
                                utils.generateDeviceId(email), ((EditText) form.findViewById(R.id.signupPhone)).getText().toString(),
                                ((EditText) form.findViewById(R.id.signupName)).getText().toString());
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .show();
    }
    public void signInResult(String res,String email,String password,String deviceToken)
    {
        try{
            Log.e("XML",res);
            // A good reply is the text success: followed by an XML document; any other reply is
            // shown to the user as an error.
            if (res.startsWith("success:")) {
                // The limit of 2 splits only at the first colon, so colons inside the XML survive:
                // "success:<a>x:y</a>" gives parts[1] = "<a>x:y</a>".
                String[] parts = res.split(":", 2);
                Log.e("XML", parts[1]);
                Document doc = utils.getDomElement(parts[1]);
                // Takes the text of the first phone and name elements; if either is absent,
                // item(0) returns null and the resulting exception falls to the catch below, which
                // reports a failed login.
                String phone = doc.getElementsByTagName("phone").item(0).getFirstChild().getNodeValue();
                String name = doc.getElementsByTagName("name").item(0).getFirstChild().getNodeValue();
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor e = sharedPref.edit();
                // The device token is stored under both track_device and device_id.
                e.putString("track_device", deviceToken);
                e.putString("account_id", email);
                e.putString("account_password", password);
                e.putString("device_id", deviceToken);
                e.putString("phone", phone);
                e.putString("name", name);

                // commit writes synchronously, so the stored values are in place before
                // MainActivity starts.
                e.commit();

                startActivity(new Intent(this, MainActivity.class));
                // Finishing takes the login screen off the back stack, so Back from MainActivity
                // does not return here.
                this.finish();

            } else {
                Toast.makeText(this, "ERROR: " + res, Toast.LENGTH_LONG).show();
            }

        } catch (Exception e)
        {
            Toast.makeText(this, getResources().getString(R.string.failed_login), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
    public void processSignIn() {

        final EditText email = findViewById(R.id.emailTxt);
        final EditText password = findViewById(R.id.passwordTxt);
        // The token is derived before validation, from whatever is typed, even an empty e-mail; it
        // is only used once both checks pass.
        final String deviceToken=utils.generateDeviceId(email.getText().toString());

        if (email.getText().toString().length()==0) {
            Toast.makeText(this, getResources().getString(R.string.pemail), Toast.LENGTH_LONG).show();
        } else if (password.getText().toString().length()<1) {

            Toast.makeText(this, getResources().getString(R.string.ppassword), Toast.LENGTH_LONG).show();
        } else {
            pdialog.show();
            utils.signIn(new DoInFuture() {
                @Override
                public void onComplete(Object value) {


                    pdialog.cancel();
                    // The e-mail and password are read from the fields again when the reply
                    // arrives, not taken from the values that were sent.
                    signInResult((String)value,email.getText().toString(),password.getText().toString(),deviceToken);

                }
            }, email.getText().toString(), password.getText().toString(),deviceToken);

        }
    }
}
