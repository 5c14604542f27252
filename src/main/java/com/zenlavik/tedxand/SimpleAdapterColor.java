/*
 * Binds list rows like SimpleAdapter, but for a row whose map has a non-empty "format" entry it
 * replaces the text in R.id.text1 with its "typeName" rendered as HTML. stringFormatColor turns
 * that format into font-color spans over character ranges, and Html.fromHtml produces the styled
 * text. Rows without a format keep SimpleAdapter's plain binding.
 */
package com.zenlavik.tedxand;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class SimpleAdapterColor extends SimpleAdapter {

	Context contextA;
	
	public SimpleAdapterColor(Context context, ArrayList<Map<String,String>> items, int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        contextA = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = super.getView(position, convertView, parent);
        Map<String, String> items = (Map<String, String>) getItem(position);
        
        if ( items.get("format") != null && !items.get("format").equals("") ){
        	String typeNameFormatted = stringFormatColor( items.get("typeName").toString(), items.get("format").toString() ); 	
	        
        	// This is the app's own R.id.text1, so the row layout must contain a TextView with
        	// that id.
        	TextView text1 = (TextView) view.findViewById(R.id.text1);
        	
        	text1.setText( Html.fromHtml(typeNameFormatted) );
        }
        

        return view;
    }
    
    // Format entries are "start,length,color" separated by '|'
    private String stringFormatColor(String text, String format){
    	String ret = text;
    	// One tag slot per character boundary; the extra slot lets a span that ends at the last
    	// character close after it. Example: "Hello" with "1,3,ff0000" gives start 1 and end 4, so
    	// the output is "H<font color='#ff0000'>ell</font>o".
    	String[] tags = new String[text.length() + 1];
    	Arrays.fill(tags, "");
    	String formatA[] = format.split("\\|");
    	
    	for( int i = 0 ; i < formatA.length ; i++   ){
    		try{
	    		if( !formatA[i].equals("") ){		    		
		    		String formatB[] = formatA[i].split(",");
		    		
		    		int start = Integer.valueOf(formatB[0]);
		    		int end = Integer.valueOf(formatB[0]) + Integer.valueOf(formatB[1]);
		    				
		    		// substring throws for a start or end outside the text, and a missing or
		    		// non-numeric field also throws, so a bad entry is logged and skipped before
		    		// any tag is written.
		    		String textA = text.substring( start, end );
		    		
		    		// Opening tags are appended and closing tags prepended, so at a shared index a
		    		// span closes before the next one opens: "0,2,aa|2,2,bb" puts "</font><font
		    		// color='#bb'>" at index 2.
		    		tags[start] = tags[start] + "<font color='#"+formatB[2]+"'>";
		    		tags[end] = "</font>" + tags[end];
	    		}
    		}
    		catch ( Exception e){
    			Log.v("Exception :::", e.getMessage().toString() );
    		}
    	}
    	
    	StringBuilder sb = new StringBuilder();
    	// Interleaves each boundary's tags with the character after it; the last pass adds only
    	// the tags at the end of the text.
    	for( int j = 0 ; j <= text.length() ; j++ ){
    		sb.append(tags[j]);
    		if( j < text.length() ) sb.append(text.charAt(j));
    	}
    	ret = sb.toString();
    	
    	return ret;
    }
}
