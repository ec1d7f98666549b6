package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;
import ug.ac.greenhillacademy.adapters.CommentArrayAdapter;

/**
 * Lists remarks from the "remarks" array in json; each entry needs "title", "name", "date" and
 * "comment". Every row gets the same list icon.
 */
public class StudentRemarks extends Fragment {
	
	Context ctx;
	DbUtils dbutils;
	ProgressDialog pdialog;
	Utils utils;
	
	String cName, cCode, cId, cForm, cGender;
	String student_id ="";
	String json = "";
	String[] titles;
	String[] names;
	String[] dates;
	String[] comments;
	Drawable[] icons;
	
	
	View rootView;
	
	ImageView ivPhoto;
	TextView tvName, tvCode, tvForm, tvGender;	
	
	String student_name = "GREENHILL ACADEMY";
	
	
	public StudentRemarks(){
	
	}
	
	public StudentRemarks(String student_id, Context ctx, String json){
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
		pdialog = new ProgressDialog(ctx);
		pdialog.setMessage("Please wait...");
		rootView = inflater.inflate(R.layout.student_remarks, container, false);
		loadRemarks();
		return rootView;
	}	
	
	public void loadRemarks(){		
		
		ListView commentsView = rootView.findViewById(R.id.lv_remarks);
		// The arrays must be filled before the adapter is built. If json is empty or parsing fails,
		// they are null and the adapter receives nulls. Any exception from creating or setting the
		// adapter is caught here, so no list is shown.
		processJSON();		
		
		try {
			CommentArrayAdapter adapter = new CommentArrayAdapter(ctx,titles,names,dates,comments,icons);
			commentsView.setAdapter(adapter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void processJson(String jsonString)
	{
		titles = new String[]{
				"Class teacher's comment",
				"Head teacher's comment"
		};
		
		names = new String[]{
				"Jane Sample",
				"John Example"
		};
		
		dates = new String[]{
				"Sept 02 2017",
				"Sept 01 2017"
		};
		
		comments = new String[]{
				" it still holds all predefined color arrays (e.g. ColorTemplate.VORDIPLOM_COLORS and provides convenience methods for transforming colors from the resources (resource integers) into \"real\" colors.",
				"In this short example, we have our two different LineDataSet objects representing the quarterly revenues of two companies (previously mentioned in the Setting Data tutorial)"
		};
		
		icons = new Drawable[]{
				getResources().getDrawable(R.drawable.list),
				getResources().getDrawable(R.drawable.list)
		};
		
		
		
	}
	
	public void processJSON()
	{
		if(json.length() > 0){
			try{	
				JSONObject obj = new JSONObject(json);	
				JSONArray remarks = obj.getJSONArray("remarks");
				int i = 0;
				// All five arrays share the array's length, so index i describes the same remark
				// in each. A failure partway through drops the list (see the catch).
				titles = new String[remarks.length()];
				names = new String[remarks.length()];
				dates = new String[remarks.length()];
				comments = new String[remarks.length()];
				icons = new Drawable[remarks.length()];				
				while(i < remarks.length()){
					JSONObject remark = remarks.getJSONObject(i);
					titles[i] = remark.getString("title");
					names[i] = remark.getString("name");
					dates[i] = remark.getString("date");
					comments[i] = remark.getString("comment");
					icons[i] = getResources().getDrawable(R.drawable.list);
					i++;
				}
								
			}
			catch(Exception e){
				e.printStackTrace();
				titles = null;
			}
		}	
		
	}
	
	
	
	

}
