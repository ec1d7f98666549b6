/*
 * Shows one student's name, code, form with stream, and photo, read from the local students table
 * for the id passed in the intent, and puts the name and id in the action bar title. onCreate
 * reads the id and name extras and calls loadStudent only when extras exist. Without extras the
 * defaults stay, and the views keep their layout contents.
 */
package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.EditPreferences;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;

public class StudentActivity extends AppCompatActivity {

	/**
	 * Defaults used when the intent has no extras: an empty id, and the school name for the title.
	 */
	String student_id = "";
	DbUtils dbutils;
	String student_name = "GREENHILL ACADEMY";
	ProgressDialog pdialog;
	TextView tvName, tvCode, tvForm;
	ImageView ivPhoto;
	String cName, cCode, cForm, cId, cGender;
	Utils utils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		utils = new Utils(this);
		dbutils = new DbUtils(this);
		pdialog = new ProgressDialog(this);
		pdialog.setMessage("Please wait...");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student);
		// Any failure while reading the extras or loading the row is dropped silently, and the
		// screen still gets its title.
		try {
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				student_id = extras.getString("id");
				student_name = extras.getString("name");

				loadStudent();
			}
		} catch (Exception e) {

		}
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The title is HTML so that it can be white, in the form name [id]; with id 42 it ends in
		// [42].
		getSupportActionBar().setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + student_name + " [" + student_id + "]" + "</font>"));
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#010230")));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both items are always shown; their listeners return false, so a tap goes on to
		// onOptionsItemSelected, where neither item's id matches a case and true is returned.
		menu.add(getResources().getString(R.string.online)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {

						return false;
					}
				}).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(getResources().getString(R.string.language)).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem arg0) {

						return false;
					}
				}).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		// This app's own home id opens the preferences screen and returns false.
		case R.id.home:
			startActivity(new Intent(StudentActivity.this, EditPreferences.class));
			return false;
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void loadStudent() {
		tvName = findViewById(R.id.tvName);
		tvCode = findViewById(R.id.tvCode);
		tvForm = findViewById(R.id.tvForm);

		ivPhoto = findViewById(R.id.iv_logo);
		String bPhoto = "";

		cName = cForm = cGender = cCode = "";

		// quotes in the id are doubled so they stay inside the SQL string literal
		String selectQuery = "SELECT name,studentid,campus,form,photo,stream FROM students where studentid = '"
				+ (student_id == null ? null : student_id.replace("'", "''")) + "'";
		Cursor cursor = dbutils.select_query_raw(selectQuery);
		// Every matching row is read in turn, so if several rows match, the last one's values are
		// shown; with no row the fields stay empty and the default photo is used.
		cursor.moveToFirst();

		while (cursor.isAfterLast() == false) {

			cName = cursor.getString(0);
			cCode = cursor.getString(1);
			// Column 3 is the form and column 5 the stream, joined by a space: S4 and East give S4
			// East.
			cForm = cursor.getString(3) + " " + cursor.getString(5);
			bPhoto = cursor.getString(4);

			cursor.moveToNext();
		}
		cursor.close();

		tvName.setText(cName);
		tvCode.setText(cCode);
		tvForm.setText(cForm);
		displayPhoto(ivPhoto, bPhoto);
	}

	public void displayPhoto(ImageView imgView, String pic) {
		// A null photo leaves the image view as it is, and an empty one shows the default students
		// drawable; any other text is Base64-decoded and then decoded as a bitmap.
		if (pic != null) {
			if (pic.length() > 0) {
				byte[] decodedString = Base64.decode(pic.getBytes(), Base64.DEFAULT);
				Bitmap bmp = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
				imgView.setImageBitmap(bmp);
			} else {
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.students));
			}
		}
	}

}
