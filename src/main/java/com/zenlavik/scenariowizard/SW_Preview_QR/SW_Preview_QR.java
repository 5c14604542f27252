/*
 * Shows a title and a QR code taken from the "QRCodeTitle" and "QRCodeCode" extras. ZXing encodes
 * the code into a square BitMatrix just under the screen width, and matrixToBitmap turns it into a
 * Bitmap for the ImageView. The Close button finishes the activity.
 */
package com.zenlavik.scenariowizard.SW_Preview_QR;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;

public class SW_Preview_QR extends Activity 
{
	ProgressDialog progressDialog;
	HashMap<String, String> languageFields;
	String QRCodeTitle = "", QRCodeCode = "";
	
	TextView textViewQRCodeTitle;
	ImageView imageViewQRCode;
	Button buttonClose;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sw_preview_qr);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		
        Global global = (Global) getApplicationContext();
        // languageFields supplies the Close button text through getFieldValue.
        languageFields = global.getLanguageValues(9999);
		
		buttonClose = (Button)findViewById(R.id.buttonClose);
		textViewQRCodeTitle = (TextView)findViewById(R.id.textViewQRCodeTitle); 
		imageViewQRCode = (ImageView)findViewById(R.id.imageViewQRCode);  
		
		if(getIntent().getStringExtra("QRCodeTitle")!= null)
			QRCodeTitle = getIntent().getStringExtra("QRCodeTitle");
		
		if(getIntent().getStringExtra("QRCodeCode")!= null)
			QRCodeCode = getIntent().getStringExtra("QRCodeCode"); 
		
		if(!QRCodeTitle.equals(""))
		{
			textViewQRCodeTitle.setText(QRCodeTitle);
		}
		// An empty or absent code leaves the image view empty; the title is handled separately.
		if(!QRCodeCode.equals(""))
		{
			DisplayMetrics metrics = new DisplayMetrics();
	        getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int fWidth = metrics.widthPixels;
			
			QRCodeWriter writer = new QRCodeWriter();
			try 
			{
				// Size is screen width less 20 pixels, so a 1080-pixel-wide screen gives a 1060 by
				// 1060 matrix; on WriterException the trace is printed and no image is set.
				BitMatrix qrCodeMatrix = writer.encode(QRCodeCode, BarcodeFormat.QR_CODE, fWidth - 20, fWidth - 20);
				Bitmap qrCodeBitmap = matrixToBitmap(qrCodeMatrix);
				imageViewQRCode.setImageBitmap(qrCodeBitmap);
			} 
			catch (WriterException e) 
			{
				e.printStackTrace();
			}
		}
		
		buttonClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) 
			{
				finish();
			}
		});
		
		buttonClose.setText(getFieldValue("b.Close"));
	}
	/**
	 * Returns the translation, or the key itself when none exists, so "b.Close" shows literally.
	 */
	private String getFieldValue(String fieldName)
	{
		String ret = fieldName;
		if(languageFields.get(fieldName) != null)
			ret = languageFields.get(fieldName);
		
		return ret;
	}
	/**
	 * Each set bit becomes a black pixel and every other bit white, one pixel per matrix cell;
	 * RGB_565 is enough because no transparency is needed.
	 */
	public static Bitmap matrixToBitmap(BitMatrix matrix)
	{
		int height = matrix.getHeight();
	    int width = matrix.getWidth();
	    Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
	    for (int x = 0; x < width; x++)
	    {
	        for (int y = 0; y < height; y++)
	        {
	            bmp.setPixel(x, y, matrix.get(x,y) ? Color.BLACK : Color.WHITE);
	        }
	    }
	    return bmp;
	}
	@Override
	public void onBackPressed() 
    {
    	super.onBackPressed();
    	finish();
    }
}
