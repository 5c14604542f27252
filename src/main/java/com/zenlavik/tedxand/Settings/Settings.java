/*
 * Shows one language-debug checkbox, stores its state as the device parameter "langDebugMode" ("1"
 * or "0") in the shared Global object, and restarts at the login screen whenever it changes.
 * onCreate loads language group 999 for the label text, restores the checkbox from the stored
 * value, and only then attaches the change listener, so restoring the saved state neither saves
 * nor reloads.
 */
package com.zenlavik.tedxand.Settings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.LoginActivity;
import com.zenlavik.tedxand.R;

import java.util.HashMap;

public class Settings extends Activity{

	ProgressDialog progressDialog;	
	Global global;
	TextView textView_1;
	TableLayout tableLayout_1;
	CheckBox checkBox_1;
	
	HashMap<String, String> languageFields;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings);
		
		this.global = (Global)getApplicationContext();
		
		this.progressDialog = new ProgressDialog( this );
		this.progressDialog.setCancelable( false );
		this.progressDialog.setIndeterminate( false );	
		
		this.languageFields = ((Global)getApplicationContext()).getLanguageValues( 999 );
		this.tableLayout_1 = (TableLayout)findViewById( R.id.tableLayout_1 );
		this.textView_1 = (TextView)findViewById( R.id.textView_1 );
		this.checkBox_1 = (CheckBox)findViewById( R.id.checkbox_1 );
		
		
		// Tapping anywhere in the table flips the checkbox, and that flip fires the change
		// listener below, so one tap both saves the value and reloads the app.
		this.tableLayout_1.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ( checkBox_1.isChecked() ){
					checkBox_1.setChecked( false );	
				} else {
					checkBox_1.setChecked( true );
				}				
			}
		});
		
		// A missing parameter counts as "0". A stored value that is not a number makes
		// Integer.valueOf throw NumberFormatException.
		String langDebugMode_ = ( global.getParameterDevice( "langDebugMode" ) ==null )? "0" : global.getParameterDevice( "langDebugMode" );
		Integer langDebugMode = Integer.valueOf( langDebugMode_ );
		this.checkBox_1.setChecked( langDebugMode == 1 ? true : false );
		// Any real change, from the box itself or from the table tap, writes "1" or "0" and then
		// leaves this screen through reloadApplication.
		this.checkBox_1.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				global.setParameterDevice( "langDebugMode", ( isChecked )? "1" : "0" );
				reloadApplication();
			}
		});
		
		this.textView_1.setText( getFieldValue( "t.LangDebugMode" ) );
	}
	
	/**
	 * CLEAR_TOP finishes any activities above an existing LoginActivity in the task, and
	 * SINGLE_TOP reuses that instance. finish() then closes this screen as well.
	 */
	private void reloadApplication(){
		Intent finishActivity = new Intent(this,  LoginActivity.class );
		finishActivity.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP );	
		startActivity(finishActivity);			
		finish();
	}
		
	/**
	 * Returns the translated text for the key, or the key itself when the group has no entry. For
	 * example, "t.LangDebugMode" is shown literally if it is missing.
	 */
	private String getFieldValue( String fieldName ){
		String ret = fieldName;
		if ( this.languageFields.get( fieldName )!= null ) {
			ret = this.languageFields.get( fieldName );
		}
		return ret;
	}
}
