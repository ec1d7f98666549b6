/*
 * Shows one student's header and a bar chart of their marks. The student's name, code, form and
 * photo come from the local students table; the marks come from the JSON string passed to the
 * constructor. onCreateView inflates the layout and then calls loadStudent and loadGraph in that
 * order. loadGraph parses the JSON into the shared allData and dataCategeries lists, then
 * generateAllGraphs appends one chart card to root_layout. populateCharts reads those lists, so
 * parsing has to finish before any chart is drawn.
 */
package ug.ac.greenhillacademy.views;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ColorTemplate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import ug.ac.greenhillacademy.DbUtils;
import ug.ac.greenhillacademy.R;
import ug.ac.greenhillacademy.Utils;

public class StudentGraph extends Fragment {
	
	Context ctx;
	DbUtils dbutils;
	ProgressDialog pdialog;
	Utils utils;
	
	String cName, cCode, cId, cForm, cGender;
	String student_id ="";
	/**
	 * Expected shape is {"results": {category: {subject: {"mark": int}}}}. An empty string skips
	 * parsing, so no chart card is added.
	 */
	String json = "";
	View rootView;
	
	ImageView ivPhoto;
	TextView tvName, tvCode, tvForm, tvGender;
	
	String title = "", _title1 = "";
	/**
	 * Overwritten by each populate call, so it holds the x-axis labels of the most recently filled
	 * chart.
	 */
	ArrayList<String> labels;
	/**
	 * allData.get(i) holds the subject-to-mark map of the category named dataCategeries.get(i).
	 * Both lists only grow together, so their indices stay aligned.
	 */
	ArrayList<HashMap<String,Integer>> allData;
	ArrayList<String> dataCategeries;
	
	String student_name = "GREENHILL ACADEMY";
	
	
	public StudentGraph(){
	
	}
	
	/**
	 * When the system re-creates the fragment it uses the no-argument constructor, so student_id
	 * and json keep their empty defaults and the header and chart come out empty.
	 */
	public StudentGraph(String student_id, Context ctx, String json){
		this.student_id = student_id;
		this.ctx = ctx;
		this.json = json;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		// Inflated first because loadStudent and generateAllGraphs look up views inside rootView.
		rootView = inflater.inflate(R.layout.student_graph, container, false);
		// Rebuilt by the system through the no-argument constructor, the fragment takes its
		// activity as the context.
		if(ctx == null){
			ctx = getActivity();
		}
		// utils must exist before the graphs are built, since heading margins and chart heights go
		// through dpToPix.
		utils = new Utils(ctx);
		dbutils = new DbUtils(ctx);	
		pdialog = new ProgressDialog(ctx);
		pdialog.setMessage("Please wait...");
		loadStudent();
		loadGraph();
		return rootView;
	}	
	
	/**
	 * Not wrapped in a try, so a failing query propagates out of onCreateView.
	 */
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
		
		// quotes are doubled so the id cannot break out of the SQL literal
		String sql = "SELECT name,studentid,campus,form,photo,stream FROM students where studentid = '"+String.valueOf(student_id).replace("'", "''")+"'";
		Cursor c = dbutils.select_query_raw(sql);
		c.moveToFirst();
		
		// If several rows match, the last row's values win. If none match, the fields stay "" and
		// logoData stays "", so the default students drawable is shown.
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
		
		displayPhoto(ivPhoto, logoData);
		
	}
	
public void loadGraph(){
		
		processAllJSON();	
				
	}
	
	/**
	 * Appends a white card with a bold heading and a single-colour chart to root_layout. Each call
	 * adds another card below the earlier ones.
	 */
	public void generateGraph(String heading, HashMap<String,Integer> grData)
	{
		
		LinearLayout root_layout = rootView.findViewById(R.id.root_layout);
		
		LinearLayout graphCanvas = new LinearLayout(this.getContext());
		graphCanvas.setPadding(0, 10, 0, 10);
		graphCanvas.setTop(10);
		graphCanvas.setOrientation(LinearLayout.VERTICAL);
		graphCanvas.setBackgroundColor(Color.WHITE);
		
		
		
		/**
		 * 
		 * GRAPH HEADING CONFIGS
		 * 
		 * */		
		
		TextView tvHeading = new TextView(this.getContext());
		tvHeading.setText(heading);
		tvHeading.setGravity(Gravity.LEFT);
		tvHeading.setAllCaps(true);
		tvHeading.setLeft(utils.dpToPix(15));
		tvHeading.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(
		                          LinearLayout.LayoutParams.MATCH_PARENT,
		                          LinearLayout.LayoutParams.WRAP_CONTENT
                           );
		hparams.setMargins(utils.dpToPix(15), utils.dpToPix(15), 0, utils.dpToPix(15));
		
		graphCanvas.addView(tvHeading, hparams);
		
		BarChart chart = new BarChart(this.getContext());
		chart.setBackgroundColor(Color.WHITE);
		chart.setTop(10);
		XAxis xAxis = chart.getXAxis();
		// Slants the x-axis labels so long subject names fit under narrow bars.
		xAxis.setLabelRotationAngle(-70f);
		YAxis lftAxis = chart.getAxisLeft();
		// Pins the scale at zero so bar heights are proportional to the marks instead of starting
		// at the lowest mark.
		lftAxis.setAxisMinValue(0);
		chart.setPadding(0, 10, 0, 10);
		graphCanvas.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root_layout.addView(graphCanvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		// The chart is attached to the layout before it receives data; the data then sets its
		// minimum height.
		populateBarChart(chart,grData, ColorTemplate.rgb("#8B008B"));
		
	}
	
/**
 * Same card as generateGraph, but its chart combines up to two categories, places the x-axis at
 * the bottom and hides the grid lines.
 */
public void generateAllGraphs()
{
		
		LinearLayout root_layout = rootView.findViewById(R.id.root_layout);
		
		LinearLayout graphCanvas = new LinearLayout(this.getContext());
		graphCanvas.setPadding(0, 10, 0, 10);
		graphCanvas.setTop(10);
		graphCanvas.setOrientation(LinearLayout.VERTICAL);		
		graphCanvas.setBackgroundColor(Color.WHITE);		
				
		/**
		 * 
		 * GRAPH HEADING CONFIGS
		 * 
		 * */		
		
		TextView tvHeading = new TextView(this.getContext());
		tvHeading.setText("PERFORMANCE GRAPH");
		tvHeading.setGravity(Gravity.LEFT);
		tvHeading.setAllCaps(true);	
		tvHeading.setLeft(utils.dpToPix(15));	
		tvHeading.setTypeface(Typeface.DEFAULT_BOLD);
		LinearLayout.LayoutParams hparams = new LinearLayout.LayoutParams(
		                          LinearLayout.LayoutParams.MATCH_PARENT,
		                          LinearLayout.LayoutParams.WRAP_CONTENT
                           );
		hparams.setMargins(utils.dpToPix(15), utils.dpToPix(15), 0, utils.dpToPix(15));		
		graphCanvas.addView(tvHeading, hparams);		
		
		BarChart chart = new BarChart(this.getContext());
		chart.setBackgroundColor(Color.WHITE);
		chart.setTop(10);
		XAxis xAxis = chart.getXAxis();
		xAxis.setLabelRotationAngle(-70f);
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setDrawGridLines(false);
		YAxis lftAxis = chart.getAxisLeft();
		lftAxis.setAxisMinValue(0);
		lftAxis.setDrawGridLines(false);
		// The right axis is pinned at zero as well, so both side scales start from the same
		// baseline.
		YAxis rhtAxis = chart.getAxisRight();
		rhtAxis.setAxisMinValue(0);
		rhtAxis.setDrawGridLines(false);
		chart.setPadding(0, 10, 0, 10);
		graphCanvas.addView(chart, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		root_layout.addView(graphCanvas, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));		
		populateCharts(chart);
		
	}

	/**
	 * Draws one series per category, each in its own color. Every subject gets one x position and
	 * label, shared by all categories, so each bar stands over its own subject's name.
	 */
	public void populateCharts(BarChart chart)
	{
		/**
		 * 
		 * Graph data 
		 * 
		 * */
		
		int color1 = ColorTemplate.rgb("#8B008B");
		int color2 = ColorTemplate.rgb("#006400");
		int[] colors = {color1,color2};
		
		ArrayList<IBarDataSet> dataSets = new ArrayList<IBarDataSet>();
		labels = new ArrayList<>();
		
		// at most two categories are drawn, one per color
		int usable = 2;
		// Example: three categories give usable 2 and the third is not drawn; one category gives
		// usable 1. Zero categories draw an empty chart.
		int dSize = dataCategeries.size();
		
		if(dSize <= 2){
			usable = dSize;
		}
		
		for(int i=0; i<usable; i++){
			
			ArrayList<BarEntry> barEntries = new ArrayList<>();     
	        HashMap<String,Integer> data = allData.get(i);	        
	        
	        for (Map.Entry<String,Integer> entry :data.entrySet()) {
	        	String key = entry.getKey();
	            Integer value = entry.getValue();
	            // The second argument is the bar's x index, the key's position in labels; a subject
	            // not seen in an earlier category gets the next position.
	            if(!labels.contains(key)){
	            	labels.add(key);
	            }
	            barEntries.add(new BarEntry(value,labels.indexOf(key)));
	        }
	                
	        BarDataSet bDataSet = new BarDataSet(barEntries, dataCategeries.get(i));	       
	        bDataSet.setColor(colors[i]);
	        dataSets.add(bDataSet);	        
			
		}
				
        // With the chart library's x-value list form of BarData, the labels list supplies the text
        // under each x index used in the entries.
        BarData bData = new BarData(labels,dataSets);
        chart.setData(bData);
        chart.setDescription("");
        chart.animateXY(2000, 2000);        
        // The height grows with the subject count: six subjects ask for dpToPix(360) as the
        // minimum height.
        chart.setMinimumHeight(utils.dpToPix((labels.size()*60)));	 
		
	}
	
	/**
	 * x positions follow the HashMap's iteration order, which is unrelated to the order in the
	 * JSON, so bar order is not predictable from the input.
	 */
	public void populateBarChart(BarChart chart, HashMap<String,Integer> grData, int color)
	{
		/**
		 * 
		 * Graph data 
		 * 
		 * */
		
		ArrayList<BarEntry> barEntries = new ArrayList<>();
        
        labels = new ArrayList<>();
        int count = 0;
        
        for (Map.Entry<String,Integer> entry : grData.entrySet()) {
        	String key = entry.getKey();
            Integer value = entry.getValue();
            barEntries.add(new BarEntry(value,count));
            labels.add(key);
            count ++;        
        }
                
        BarDataSet bDataSet = new BarDataSet(barEntries, "Scores");
        
       
        bDataSet.setColor(color);
        BarData bData = new BarData(labels,bDataSet);
        chart.setData(bData);
        chart.setDescription("");
        chart.animateXY(2000, 2000);
        // Each subject gets 40 units of height, so five subjects give dpToPix(200).
        chart.setMinimumHeight(utils.dpToPix((labels.size()*40))); 
		
	}
	
	/**
	 * Parses the same JSON shape as processAllJSON, but calls generateGraph inside the loop, which
	 * gives one single-colour card per category.
	 */
	public void processJSON()
	{
		allData = new ArrayList<HashMap<String,Integer>>();
		dataCategeries = new ArrayList<String>();
		
		if(json.length() > 0){
			try{								
				JSONObject obj = new JSONObject(json);				
				JSONObject results = obj.getJSONObject("results");				
				Iterator<String> iter1 = results.keys();				
				HashMap<String,Integer> oneData = null;
				while(iter1.hasNext()){				
					String key1 = iter1.next();
					JSONObject category = results.getJSONObject(key1);				
					Iterator<String> iter2 = category.keys();
					if(iter2.hasNext()){
						oneData = new HashMap<String,Integer>();
						while(iter2.hasNext()){
							String key2 = iter2.next();
							JSONObject subject = category.getJSONObject(key2);
							int mark = subject.getInt("mark");
							oneData.put(key2,mark);
						}
						allData.add(oneData);
						dataCategeries.add(key1);
					}					
					generateGraph(key1,oneData);
				}					
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}	
		
	}
	
	/**
	 * Any exception, such as a missing "results" key or a subject without an integer "mark", stops
	 * parsing and is only printed. In that case generateAllGraphs is never reached and no card is
	 * added.
	 */
	public void processAllJSON()
	{
		allData = new ArrayList<HashMap<String,Integer>>();
		dataCategeries = new ArrayList<String>();
		
		if(json.length() > 0){
			try{								
				JSONObject obj = new JSONObject(json);				
				JSONObject results = obj.getJSONObject("results");				
				Iterator<String> iter1 = results.keys();				
				while(iter1.hasNext()){				
					String key1 = iter1.next();
					JSONObject category = results.getJSONObject(key1);				
					Iterator<String> iter2 = category.keys();
					HashMap<String,Integer> oneData = null;
					// A category with no subjects adds nothing to allData or dataCategeries.
					if(iter2.hasNext()){
						oneData = new HashMap<String,Integer>();
						while(iter2.hasNext()){
							String key2 = iter2.next();
							JSONObject subject = category.getJSONObject(key2);
							int mark = subject.getInt("mark");
							oneData.put(key2,mark);
						}
						allData.add(oneData);
						dataCategeries.add(key1);
					}	
				}	
				// Runs once after every category is parsed, because populateCharts reads the
				// complete lists.
				generateAllGraphs();				
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		
		
	}
	
			
	/**
	 * 
	 * UTILITIES
	 * 
	 * */
	
	public void displayPhoto(ImageView imgView, String logoData){
		
		// BitmapFactory returns null for bytes it cannot decode, which leaves the ImageView blank.
		// A null logoData leaves whatever image the layout already set.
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
	

}
