/*
 * Shows one student's header and a list of their marks grouped by category. The header comes from
 * the local students table; the rows come from the constructor's JSON. processJSON flattens the
 * results into four parallel arrays: a heading row for each category, followed by one row per
 * subject. loadResults then passes those arrays to MarksArrayAdapter. A null names array signals
 * that nothing could be parsed, and no adapter is set in that case.
 */
package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Iterator;

import org.json.JSONObject;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.MarksArrayAdapter;

public class StudentResults extends Fragment {
	
	Context ctx;
	DbUtils dbutils;
	ProgressDialog pdialog;
	Utils utils;
	
	String cName, cCode, cId, cForm, cGender;
	String student_id ="";
	String json = "";
	/**
	 * Row i of the list is built from names[i], comments[i], marks[i] and scores[i]. Heading rows
	 * carry "" in the last three.
	 */
	String[] names;
	String[] comments;
	String[] marks;
	String[] scores;
	
	View rootView;
	
	ImageView ivPhoto;
	TextView tvName, tvCode, tvForm, tvGender;
	
	String student_name = "GREENHILL ACADEMY";
	
	
	public StudentResults(){
	
	}
	
	public StudentResults(String student_id, Context ctx, String json){
		this.student_id = student_id;
		this.ctx = ctx;
		this.json = json;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// Rebuilt by the system through the no-argument constructor, the fragment takes its
		// activity as the context.
		if(ctx == null){
			ctx = getActivity();
		}
		utils = new Utils(ctx);
		dbutils = new DbUtils(ctx);		
		// rootView must exist before loadStudent, which finds the header views in it.
		rootView = inflater.inflate(R.layout.student_results, container, false);
		loadStudent();
		loadResults();		
		return rootView;
	}	
	
	public void loadStudent(){
		
		tvName = rootView.findViewById(R.id.tvName);
		tvCode = rootView.findViewById(R.id.tvCode);
		tvForm = rootView.findViewById(R.id.tvForm);
		ivPhoto = rootView.findViewById(R.id.iv_logo);
		
		String logoData = "";
		cForm = "";
		cGender = "";
		cCode = "";
		cName = "";
		
		// A failing query is printed and the header keeps the empty values set above. The photo
		// step still runs with logoData "", which shows the default drawable.
		try {
			
			// quotes are doubled so the id cannot break out of the SQL literal
			String sql = "SELECT name,studentid,campus,form,photo,stream FROM students where studentid = '"+String.valueOf(student_id).replace("'", "''")+"'";
			Cursor c = dbutils.select_query_raw(sql);
			c.moveToFirst();
			
			// The last matching row wins. With no match the fields stay "".
			while(!c.isAfterLast()){		
				cName = c.getString(0);
				cCode = c.getString(1);
				cForm = c.getString(3)+" "+c.getString(5);
				logoData = c.getString(4);
				c.moveToNext();
			}
			c.close();
			
			tvName.setText(cName);
			tvCode.setText(cCode);
			tvForm.setText(cForm);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		displayPhoto(ivPhoto, logoData);		
		
	}
	
	/**
	 * 
	 * UTILITIES
	 * 
	 * */
	
	public void displayPhoto(ImageView imgView, String logoData){
		
		if(logoData != null){			
			
			if(logoData.length() > 0){
				byte[] decodedString = Base64.decode(logoData.getBytes(), Base64.DEFAULT);			
		        imgView.setImageBitmap(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
			}
			else{
				imgView.setImageDrawable(getResources().getDrawable(R.drawable.students));
			}		
		}
	}
	
	public void loadResults(){
		
		processJSON();
		
		try {
			ListView listMarks = rootView.findViewById(R.id.lv_results);			
			// names is null when json is empty or parsing fails; in that case no adapter is set.
			if(names != null){
				MarksArrayAdapter adapter = new MarksArrayAdapter(ctx, names, marks, comments, scores);
				listMarks.setAdapter(adapter);
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}	
			
		
		
	}
	
	
	/**
	 * Fills four rows of fixed sample values; jsonString is not read.
	 */
	public void processJSON(String jsonString)
	{
		
		names = new String[]{
				"English",
				"Mathematics",
				"SST",
				"Science"
		};
		
		comments = new String[]{
			"Good work! Keep it up.",
			"Very good",
			"Excellent",
			"Good work"
		};
		
		marks = new String[]{
				"84",
				"90",
				"95",
				"87"
		};	
		
		scores = new String[]{
				"D2","D1","D1","D2"
		};
		
	}
	
	public void processJSON()
	{
		if(json.length() > 0){
			try{								
				JSONObject obj = new JSONObject(json);				
				JSONObject results = obj.getJSONObject("results");				
				Iterator<String> iter1 = results.keys();
				// First pass only sizes the arrays. The second pass walks the same unchanged
				// object, so its keys come in the same order and the indices line up.
				int len = 0;
				// one row per non-empty category heading plus one per subject
				while(iter1.hasNext()){				
					String key1 = iter1.next();
					JSONObject category = results.getJSONObject(key1);				
					Iterator<String> iter2 = category.keys();
					if(iter2.hasNext()){
						len++;
						while(iter2.hasNext()){
							String key2 = iter2.next();
							len++;
						}
					}					
				}		
				// Example: {"T1": {"English": {...}, "Maths": {...}}, "T2": {}} gives len 3. "T1"
				// contributes 1 heading plus 2 subjects, and the empty "T2" contributes nothing.
				names = new String[len];
				comments = new String[len];
				marks = new String[len];
				scores = new String[len];
				int i = 0;
				Iterator<String> keys = results.keys();				
				while(keys.hasNext()){				
					String key1 = keys.next();
					JSONObject category = results.getJSONObject(key1);				
					Iterator<String> iter2 = category.keys();
					if(iter2.hasNext()){
						// Heading row: the category name with empty comment, mark and score,
						// written just before that category's subjects.
						names[i] = key1;
						comments[i] = "";
						marks[i] = "";
						scores[i] = "";
						i++;
						while(iter2.hasNext()){
							String key2 = iter2.next();
							JSONObject subject = category.getJSONObject(key2);
							names[i] = key2;
							comments[i] = subject.getString("comment");
							marks[i] = subject.getString("mark");
							// Each subject needs "comment", "mark" and "score". A missing key
							// throws and sends control to the catch below.
							scores[i] = subject.getString("score");
							i++;
						}						
					}	
				}	
							
			}
			catch(Exception e){
				// The raw json is logged in full. Partly filled arrays are dropped, so no list is
				// built from them.
				Log.e("JSON",json);
				e.printStackTrace();
				names = null;
			}
		}	
		
	}
	
	
	
	

}
