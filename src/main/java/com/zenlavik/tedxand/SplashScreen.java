/*
 * Shows a splash screen for 1.2 seconds, then opens LoginActivity and finishes itself. Before that
 * it applies the app font scale and shows the app logo when Global supplies one. When the stored
 * langVersion is "0", it also clears the language database and the stored language version keys.
 */
package com.zenlavik.tedxand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.ImageView;

public class SplashScreen extends Activity {

    @Override 
    protected void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.splash_screen); 
        
      //Get Global Controller Class object
		final Global global = (Global) getApplicationContext();
		
		global.adjustFontScale(getResources().getConfiguration());
		
		final SharedPreferences settings = getSharedPreferences("userSettings", Context.MODE_PRIVATE);    	
        // A missing key also reads as "0", so a first launch takes the reset path.
        String langVersion = settings.getString("langVersion","0");
        Integer langVersionInt = 10121;
        
        //Check newest language file version 
        if(langVersion.equals("0")){
        	//Reset language file version info
        	global.clearLanguageDb();
        	SharedPreferences.Editor editor = settings.edit();
	        editor.putString("langVersion","0");
	        editor.putString("langFieldiVersion","0");
	        editor.putString("langFieldVersion","0");
	        editor.commit();
        }
        
        //Set app logo to ImageView
        final ImageView imageViewSplashScreen = (ImageView) findViewById(R.id.imageViewSplashScreen);
        if (global.getLogoApp()>0){
            // The two-argument overload takes a theme, passed as null; lower SDK levels use the
            // one-argument form.
            if(Build.VERSION.SDK_INT >= 22){
	    	    imageViewSplashScreen.setImageDrawable(getResources().getDrawable(global.getLogoApp(), null));
	        }else{
	    	    imageViewSplashScreen.setImageDrawable(getResources().getDrawable(global.getLogoApp()));
	        }
        }
        
        // Ticks every millisecond, but onTick does nothing; only onFinish after 1200 ms has an
        // effect.
        new CountDownTimer(1200, 1) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
            	clearCountdownTimer(this);
            	Intent intent = new Intent(SplashScreen.this, LoginActivity.class);
		        startActivity(intent);   
                // finish removes the splash screen from the back stack, so Back from the login
                // screen does not return here.
                finish();
            }
         }.start();

    }
    
    private void clearCountdownTimer(CountDownTimer countDownTimer) {
    	countDownTimer.cancel();
    }
}
