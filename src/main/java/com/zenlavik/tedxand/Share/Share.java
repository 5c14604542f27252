/*
 * Takes text or an image shared through ACTION_SEND, shows them for editing, and on the button
 * press packs them into scenario wizard JSON before opening ScenarioWizardSave. Users who are not
 * logged in are sent to LoginActivity2: for result 100 from onCreate, and directly from the
 * button. The data travels through the Global scenario wizard map under the key "sw_tranID_115".
 * shareContent first stores a tab skeleton under that key and then has addTabData look it up and
 * fill it, so the order matters. The activity closes only when the save screen returns RESULT_OK
 * under request 101.
 */
package com.zenlavik.tedxand.Share;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenlavik.scenariowizard.ScenarioWizardSave;
import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity2;
import com.zenlavik.tedxand.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Share extends Activity {
	
	ProgressDialog progressDialog;	
	Global global;
	EditText editTextShare;
	Button buttonShare;
	ImageView imageViewShare;
	Boolean shareTextStatus = false;
	/**
	 * Set to true only after the shared image has been decoded into the view. It guards the
	 * BitmapDrawable cast in shareContent.
	 */
	Boolean shareImageStatus = false;
	HashMap<String, String> languageFields;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_share);
     
        this.editTextShare = (EditText)findViewById(R.id.editTextShare);
        this.imageViewShare = (ImageView)findViewById(R.id.imageViewShare);
        this.buttonShare = (Button)findViewById(R.id.buttonShare);
        
        this.global = (Global)getApplicationContext();
        this.languageFields = this.global.getLanguageValues( 128 );
        
        // The login screen opens on top of this one, but the shared intent below is still read, so
        // the content is ready once the user comes back.
        if ( !checkUserLoginStatus() ){
			Intent intent = new Intent( Share.this, LoginActivity2.class );
			startActivityForResult( intent, 100 );
		}
        
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        // Only ACTION_SEND with a MIME type is handled. Any other launch shows an empty form.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
            	if ( intent.getStringExtra(Intent.EXTRA_TEXT) != null ){
                	String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
                	editTextShare.setText( shareText );
            	}
            	this.imageViewShare.setVisibility( View.GONE );
             } else if (type.startsWith("image/")) {
            	 if ( intent.getStringExtra(Intent.EXTRA_TEXT) != null ){
	         		String shareText = intent.getStringExtra(Intent.EXTRA_TEXT);
	         		editTextShare.setText( shareText );
            	 }
                // If decoding fails, the IOException is swallowed, the image view stays empty and
                // shareImageStatus stays false, so only the text is shared.
                try {
            		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            		Bitmap imageBitmap = MediaStore.Images.Media.getBitmap( getContentResolver(), imageUri);
            		this.imageViewShare.setImageBitmap( imageBitmap );
            		this.shareImageStatus = true;
            	} catch (IOException e) { 
            	}
           }
        }
     
		this.buttonShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Login is checked again at click time because the user may have backed out of the
				// login screen.
				if ( checkUserLoginStatus() ){
					shareContent( editTextShare.getText().toString(), imageViewShare );
				} else {
					Intent intent = new Intent( Share.this, LoginActivity2.class );
					startActivity( intent );
				}
			}
		});	
		
		
		this.editTextShare.setHint( getFieldValue( "h.ShareText" ) );
		this.buttonShare.setText( getFieldValue( "b.Share" ) );
	}
	
	@Override
    protected void onResume(){
        super.onResume();
        checkUserLoginStatus();
    }
     	
	/**
	 * Works with fixed IDs: text field 597 in table 138, image field 599 in table 136, tab 125 and
	 * transaction 115. A second share replaces the earlier entry under the same key.
	 */
	private void shareContent( String shareText, ImageView shareImageView ){
		Integer tiID_text = 597;
		Integer tableID_text = 138;
		Integer tiID_image = 599;
		Integer tableID_image = 136;
		Integer tabID = 125;
		Integer tranID = 115;
		String swUUID = "sw_tranID_" + tranID;
		
		try {
			JSONArray tabList = new JSONArray();
			HashMap<String, String> tabRow = new HashMap<String, String>();
			tabRow.put( "tabID", tabID.toString() );
			tabRow.put( "tabName", "" );
			tabRow.put( "imageURL", "" );
			tabRow.put( "imageURLX2", "" );
			tabRow.put( "imageURLX3", "" );
			tabRow.put( "detailTabCount", "0" );
			tabRow.put( "inputTypeID", "0" );
			tabRow.put( "sortID", "0" );
			

			JSONObject tabListAdd = new JSONObject();
			// The tabID is stored as the string "125". addTabData reads it with getInt, which
			// accepts numeric strings, so the match still succeeds.
			tabListAdd.put( "tabID", tabID.toString() );
			
			JSONArray tabData = new JSONArray();
			tabListAdd.put( "tabData", tabData );

			tabList.put( tabListAdd );
							
			JSONArray filterData = new JSONArray();
			
			JSONArray fTabData = new JSONArray();
			
			JSONObject tabListA = new JSONObject();
			tabListA.put( "tabs", tabList );
			tabListA.put( "filterData", filterData );
			tabListA.put( "fTabData", fTabData );
			
			// Creates the entry {tabs:[{tabID, tabData:[]}], filterData:[], fTabData:[]} that
			// addTabData expects to find.
			this.global.getScenarioWizardData().put( swUUID, tabListA );
	
		} catch (JSONException e2) {
			Log.v("JSONException", e2.getMessage().toString());
		}
	    
		
		try {
			JSONArray jsonArray_1 = new JSONArray();
			Boolean multipleStatus = false;
			
			// The first row carries the text as both value and valueText, with empty image and
			// video arrays.
			JSONObject jsonObject_1 = new JSONObject();
			jsonObject_1.put("tiID", tiID_text );
	    	jsonObject_1.put("tableID", tableID_text );
	    	jsonObject_1.put("name", "");
	    	jsonObject_1.put("conditionName", "");
	    	jsonObject_1.put("prmInput", "" );
	    	jsonObject_1.put("value", shareText );
	    	jsonObject_1.put("valueText", shareText );
	    	jsonObject_1.put("valueImage", new JSONArray() );
	    	jsonObject_1.put("valueVideo", new JSONArray() );
	    	jsonArray_1.put( jsonObject_1 );
			
	    	JSONArray imageListJSON = new JSONArray();
	    	// The cast holds because the flag is set only after setImageBitmap.
	    	if ( this.shareImageStatus ){
				Bitmap imageBitmap = ((BitmapDrawable)shareImageView.getDrawable()).getBitmap();
				String imageString = imageBitmapBase64( imageBitmap );
				JSONObject imageListDetailNew;
				imageListDetailNew = new JSONObject();
				imageListDetailNew.put("tiID", tiID_image );
	        	imageListDetailNew.put("tableID", tableID_image );
	        	imageListDetailNew.put("fieldValue", "1" );
	        	imageListDetailNew.put("fieldValueText", imageString );
	        	imageListDetailNew.put("editID", "0" );
				imageListJSON.put( imageListDetailNew );				
	    	}

	    	// The second row has the same IDs but value "1", and it holds the image list, which is
	    	// empty when no image was shared.
	    	jsonObject_1 = new JSONObject();
	    	jsonObject_1.put("tiID", tiID_text );
	    	jsonObject_1.put("tableID", tableID_text );
	    	jsonObject_1.put("name", "");
	    	jsonObject_1.put("conditionName", "");
	    	jsonObject_1.put("prmInput", "" );
	    	jsonObject_1.put("value", "1" );
	    	jsonObject_1.put("valueText", shareText );
	    	jsonObject_1.put("valueImage", imageListJSON );
	    	jsonObject_1.put("valueVideo", new JSONArray() );
	    	jsonArray_1.put( jsonObject_1 );
	
			// Wraps both rows for tab 125, with multiple set to false and dataID and ID set to 0.
			JSONObject jsonObject_999 = new JSONObject();	
			jsonObject_999.put("multiple", multipleStatus );
			jsonObject_999.put("tabID", tabID );
			jsonObject_999.put("dataID", 0 );
			jsonObject_999.put("ID", 0 );
			jsonObject_999.put("dataArray", jsonArray_1 );
		
			addTabData( tabID, jsonObject_999, tranID   );
			
		} catch (JSONException e2) {
			Log.v("JSONException_End", e2.getMessage().toString());
		}

    	// Marks the scenario's state as "1". The same state is passed below as the stateID extra.
    	this.global.addSwStateData( swUUID, "1" );

		Intent SW_tabs = new Intent( this, ScenarioWizardSave.class );
		SW_tabs.putExtra( "editID", "0" );
		SW_tabs.putExtra( "stateID", "1" );
		SW_tabs.putExtra( "tranID", tranID );
		SW_tabs.putExtra( "swUUID", swUUID );
		startActivityForResult( SW_tabs, 101 );
	}
	
    /**
     * Replaces, not appends, the tabData of every tab whose tabID matches, setting it to a
     * one-element array holding tabData. A JSONException on any tab, for example a missing key, an
     * absent "tabs" or a non-integer tabID, is logged and ends the loop, so tabs after it are left
     * unchanged.
     */
    private void addTabData( Integer tabID, JSONObject tabData, Integer tranID  ){
    	String swUUID  = "sw_tranID_" + tranID;
		try {
			JSONArray tabs = this.global.getScenarioWizardData().getJSONObject( swUUID ).getJSONArray( "tabs" );
			for (int i =0; i<tabs.length(); i++){
				JSONObject _tabs = tabs.getJSONObject(i);
				// fails with JSONException when the tab has no "tabData" array
				_tabs.getJSONArray( "tabData" );
				Integer tabIDA = _tabs.getInt( "tabID" );
				Log.v("ID:::", tabIDA + " :: " + tabID );
					
				// Integer.equals compares values, so boxed IDs match even when they are different
				// objects.
				if ( tabIDA.equals( tabID ) ){
					JSONArray newRow = new JSONArray();
					newRow.put( tabData );
					_tabs.put( "tabData", newRow );
				}
			}							
		} catch (JSONException e2) {
			Log.v("JSONException", e2.getMessage().toString());
		}
    }
    
    /**
     * Scales the longer side down to at most 1000 px, keeping the aspect ratio with integer
     * division and a floor of 1. For example, 3000x2000 becomes 1000x666 (2000*1000/3000), and
     * 1500x1500 becomes 1000x1000. Images within the limit are not scaled. The result is encoded
     * as JPEG at quality 100, then as Base64 DEFAULT, which inserts line breaks.
     */
    private String imageBitmapBase64( Bitmap imageBitmapA ){
		String ret = "";
		Integer imageMaxWidth = 1000;
		Integer imageMaxHeight = 1000;
		Boolean imageResize = false;
		Integer imageSizeHeight = imageBitmapA.getHeight();
		Integer imageSizeWidth = imageBitmapA.getWidth();
		
		if ( imageSizeHeight > imageSizeWidth ){
			if ( imageSizeHeight > imageMaxHeight ){
				imageSizeWidth = Math.max( 1, ( imageSizeWidth * imageMaxHeight ) / imageSizeHeight );
				imageSizeHeight = imageMaxHeight;
				imageResize = true;				
			}
		} else if ( imageSizeWidth > imageSizeHeight ){
			if ( imageSizeWidth > imageMaxWidth ){
				imageSizeHeight = Math.max( 1, ( imageSizeHeight * imageMaxWidth ) / imageSizeWidth );
				imageSizeWidth = imageMaxWidth;
				imageResize = true;
			}
		} else {
			if ( imageSizeHeight > imageMaxHeight ){
				imageSizeWidth = Math.max( 1, ( imageSizeWidth * imageMaxHeight ) / imageSizeHeight );
				imageSizeHeight = imageMaxHeight;
				imageResize = true;				
			}
		}
		
		if ( imageResize ){
			imageBitmapA = Bitmap.createScaledBitmap( imageBitmapA, imageSizeWidth, imageSizeHeight, false );
		}
		
		// A null bitmap yields the empty string.
		if (  imageBitmapA != null ){
			ByteArrayOutputStream baos = new ByteArrayOutputStream();	
			imageBitmapA.compress( Bitmap.CompressFormat.JPEG, 100, baos );
			byte[] b = baos.toByteArray();
			ret = Base64.encodeToString( b, Base64.DEFAULT );
		}
		return ret;
    }
    
    /**
     * Returns true only when the stored login email is neither empty nor the fixed guest address.
     */
    private boolean checkUserLoginStatus(){
		boolean ret = false;
		if ( !this.global.getLoginEmail().equals( "guest@demo.example" ) && !this.global.getLoginEmail().equals( "" ) ){
			ret = true;
		}
		return ret;
    }
    
    /**
     * Falls back to the key itself when language group 128 has no translation for it.
     */
    private String getFieldValue( String fieldName ){
		String ret = fieldName;
		if ( this.languageFields.get( fieldName )!= null ) {
			ret = this.languageFields.get( fieldName );
		}
		return ret;
	}
    
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data) {
    	if ( requestCode == 100 ){
    		if ( !checkUserLoginStatus() ){
    			Intent intent = new Intent( Share.this, LoginActivity2.class );
    			startActivity( intent );
    		}
    	} else if ( requestCode == 101 ){
    		 if ( resultCode == RESULT_OK ){
    			 finish();
    		 }
    	}    	
    }
    	
}
