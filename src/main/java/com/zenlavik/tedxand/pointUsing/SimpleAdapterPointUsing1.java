/*
 * Binds each list row from a map of strings, then fills a horizontal TwoWayView inside that row
 * from the row's promotionList JSON array. getView lets SimpleAdapter bind the row's own fields
 * first, then parses the array into one map per promotion, hands those maps to
 * SimpleAdapterPointUsing2 and wires item clicks to open PromotionAddBasket. Static helpers fetch
 * a bitmap from a URL and write or read a bitmap as a PNG in the app's private files. DownloadTask
 * runs the fetch in the background, then shows the image and saves it on the UI thread.
 */
package com.zenlavik.tedxand.pointUsing;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.zenlavik.tedxand.R;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lucasr.twowayview.TwoWayView;

public class SimpleAdapterPointUsing1 extends SimpleAdapter {
	/**
	 * Kept so that getView and DownloadTask can build the nested adapter, start activities and
	 * open private files after the constructor returns.
	 */
	Context contextA;

	public SimpleAdapterPointUsing1(Context context, ArrayList<Map<String, String>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		contextA = context;
    }
	
	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {  
		// SimpleAdapter binds this row's from/to fields and may reuse convertView, so the nested
		// list below is rebuilt on every call and replaces whatever a recycled row showed.
		View v = super.getView(position, convertView, parent);
		
		@SuppressWarnings("unchecked") 
		Map<String, String> dataItem = (Map<String, String>) getItem(position);
		// The promotions arrive as one JSON array string; a malformed value makes the JSONArray
		// constructor throw, so no nested adapter is set and the row keeps only its own fields.
		String promotionList = dataItem.get("promotionList");
		
		ArrayList<Map<String, String>> arrayList = new ArrayList<Map<String, String>>();
		
		try {
			JSONArray jArray = new JSONArray(promotionList);
			for (int l = 0; l < jArray.length(); l++){
				// getString throws JSONException if any of the seven keys is missing, and that
				// abandons the whole nested list, not just this entry, because the adapter is only
				// set after the loop.
				JSONObject jObject = jArray.getJSONObject(l);
				
	            FrameLayout frameLayout = new FrameLayout(contextA);
		        FrameLayout.LayoutParams l2 = new FrameLayout.LayoutParams(200,200);
		        frameLayout.setLayoutParams(l2);
		        
				ImageView imageView = new ImageView(contextA);
				LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(100,100);
				imageView.setLayoutParams(parms);
				
				Map<String, String> map;
				
				String promName = jObject.getString("promName");
				String promID = jObject.getString("promID");
				String point = jObject.getString("point");
				String pointName = jObject.getString("pointName");
				
				map = new HashMap<String, String>();
				
				map.put("promName", promName);
				map.put("promID", promID);
				map.put("point", point);
				map.put("pointName", pointName);
				// The two values are joined with a space, e.g. point 50 and pointName Stars give
				// "50 Stars", which is shown in text2.
				map.put("pointText", point + " " + pointName);
				map.put("stockCount", jObject.getString("stockCount"));
				map.put("imageUrl", jObject.getString("imageUrl"));
				
				arrayList.add(map);

			}
			// These four keys map in order onto text1, text2, text3 and image1 of
			// listview_point_horizontal.
			String[] anotherFrom = { "promName","pointText","stockCount","imageUrl" };
			

			TwoWayView horizontalListView = (TwoWayView) v.findViewById(R.id.listView2);
			horizontalListView.setItemMargin(10);

			//  Create adapter
			SimpleAdapterPointUsing2 adapter2 = new SimpleAdapterPointUsing2(contextA, arrayList ,R.layout.listview_point_horizontal, anotherFrom, new int[]{ R.id.text1, R.id.text2, R.id.text3, R.id.image1 });
			horizontalListView.setAdapter(adapter2);
			
			horizontalListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the horizontal list, which was built from arrayList in the
					// same order, so it selects the map for the tapped promotion.
					String promID = arrayList.get(position).get("promID");
					Intent intent = new Intent(contextA, PromotionAddBasket.class);
					intent.putExtra("promID", promID);
					intent.putExtra("selectedIndex", Integer.toString(position));
					// The whole ArrayList of HashMaps goes along as a Serializable extra, with
					// selectedIndex as a string, so the next screen gets every promotion of this
					// row as well as which one was tapped.
					intent.putExtra("promList", arrayList);
					contextA.startActivity(intent);
				}

			});

		} catch (JSONException je) {
			// Parse errors are only logged; the row view is still returned with its own fields
			// bound.
			Log.d("JSONException", je.getMessage());
		}
		
        return v;  
    } 
	
	/**
	 * Calls loadBitmap off the UI thread; onPostExecute then runs on the UI thread, where it can
	 * touch the ImageView.
	 */
	public class DownloadTask extends AsyncTask<String, Void, Boolean> {
		 
        ImageView imageView = null;
        Bitmap bitmap = null;
        String url;
        
        public DownloadTask(ImageView imageView) {
            this.imageView = imageView;
        }
 
        @Override
		protected Boolean doInBackground(String... params) {
            url = params[0];
            bitmap = loadBitmap(url);
 
            return true;
        }
 
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            // For a URL ending in /img/logo.png this gives logo and png, so the file is saved as
            // logo.png; a name with no extension gives "logo.".
            String imageName = FilenameUtils.getBaseName(url);
            String imageExt = FilenameUtils.getExtension(url);
            String imageNameFull = imageName + "." + imageExt;
            // A null bitmap clears the ImageView, and only a decoded bitmap is saved.
            imageView.setImageBitmap(bitmap);
            if ( bitmap != null ) {
            	saveLocalImage(contextA,bitmap,imageNameFull);
            }
        }
    }
	
	/**
	 * Returns null when the URL is malformed, the connection fails or BitmapFactory cannot decode
	 * the stream; the finally block closes the stream even if decoding throws.
	 */
	public static Bitmap loadBitmap(String url) {
        Bitmap bitmap = null;
        try {
            URL imageUrl = new URL(url);
            InputStream in = imageUrl.openConnection().getInputStream();
            try {
                bitmap = BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (MalformedURLException e) {
            Log.v("Image A : ",e.getMessage().toString());
        } catch (IOException e) {
            Log.v("Image B : ",e.getMessage().toString());
        }
 
        return bitmap;
    }
	
	/**
	 * Writes the bitmap as PNG into the app's private files under picName, replacing any file of
	 * that name; the quality value has no effect for PNG.
	 */
	public static void saveLocalImage(Context context,Bitmap image,String picName){
	    try {
	        FileOutputStream fos = context.openFileOutput(picName, Context.MODE_PRIVATE);
	        image.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.close();
	    }
	    catch (FileNotFoundException e) {
	        Log.d("Image Save A", e.getMessage().toString());
	    } 
	    catch (IOException e) {
	        Log.d("Image Save B", e.getMessage().toString());
	    }
	}

	/**
	 * Reads back a file written by saveLocalImage, returning null and logging when the file is
	 * absent; a file that cannot be decoded also yields null.
	 */
	public static Bitmap loadLocalImage(Context context,String picName){
	    Bitmap b = null;
	    try {
	        FileInputStream fis = context.openFileInput(picName);
	        b = BitmapFactory.decodeStream(fis);
	        fis.close();

	    }
	    catch (FileNotFoundException e) {
	        Log.d("Image Load A", e.getMessage().toString());
	    } 
	    catch (IOException e) {
	        Log.d("Image Load B", e.getMessage().toString());
	    }
	    return b;
	}

}
