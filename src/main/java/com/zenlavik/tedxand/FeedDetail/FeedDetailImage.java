/*
 * Shows a swipeable, zoomable gallery of feed images, with a title, like count and comment count
 * passed in through the launching Intent. onCreate reads the extras, fills the text views and
 * wires the click handlers. onPostCreate waits for the pager's first layout, then attaches
 * ImagePagerAdapterTouch and jumps to the chosen image. Each page derives a cache file name from
 * its URL. It decodes that file from app-private storage if present; otherwise DownloadImageTask
 * fetches the image off the main thread, stores it as PNG under the same name, and shows it.
 */
package com.zenlavik.tedxand.FeedDetail;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.zenlavik.tedxand.Global;
import com.zenlavik.tedxand.R;
import com.zenlavik.tedxand.ViewPager.ImageViewTouch;
import com.zenlavik.tedxand.ViewPager.ViewPagerEx;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class FeedDetailImage extends Activity {

	Global global;
	
	VideoView videoViewVideo;
	TextView textViewTitle, textViewTotalLike, textViewTotalComment;
	ImageView imageViewPlayButton;
	ImageButton buttonLikeSize;
	ViewPagerEx scrollViewImages;
	
	/**
	 * Start as empty strings so setText and the like-count parse never receive null when an extra
	 * is absent.
	 */
	String totalLike = "", totalComment = "", title = "";
	
	ProgressDialog progressDialog;
	/**
	 * Placeholders that are replaced by the pager's measured size once the first layout pass
	 * finishes.
	 */
	Integer imageViewHeight = 10, imageViewWidth = 10;
	Integer feedID, feedTypeID;
	/**
	 * Index into arrayListImages of the page shown first; defaults to 0 when the extra is missing.
	 */
	Integer selectedImageID;
	/**
	 * Each map's "imageURL" entry is what the adapters load; the list stays null if the Intent
	 * carries no "arrayListImages" extra.
	 */
	ArrayList<Map<String, String>> arrayListImages;
	
	CountDownTimer countDownTimer;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_detail_image);
        
        
        
		// get all views.
        textViewTitle = (TextView)findViewById(R.id.textViewTitle);
        videoViewVideo = (VideoView)findViewById(R.id.videoViewVideo);
        textViewTotalLike = (TextView)findViewById(R.id.textViewTotalLike);
        textViewTotalComment = (TextView)findViewById(R.id.textViewTotalComment);
        imageViewPlayButton = (ImageView)findViewById(R.id.imageViewPlayButton);
        buttonLikeSize = (ImageButton)findViewById(R.id.buttonLikeSize);
        scrollViewImages = (ViewPagerEx)findViewById(R.id.scrollViewImages);
        
        
        
        
		// get values from parents.
		if (getIntent().getStringExtra("totalLike") != null) {
			totalLike = getIntent().getStringExtra("totalLike");
		}
		if (getIntent().getStringExtra("totalComment") != null) {
			totalComment = getIntent().getStringExtra("totalComment");
		}
		if (getIntent().getStringExtra("title") != null) {
			title = getIntent().getStringExtra("title");
		}
		// Both ids default to 0 when absent and are only forwarded to FeedDetailLikes.
		feedID = getIntent().getIntExtra("feedID", 0);
		feedTypeID = getIntent().getIntExtra("feedTypeID", 0);
		
		

		// set textboxes.
		textViewTitle.setText(title);
		textViewTotalLike.setText(totalLike);
		textViewTotalComment.setText(totalComment);
		
		
		
		
		
		// images and the selected image.
		if (getIntent().getSerializableExtra("arrayListImages") != null) {
			// Unchecked cast: the sender must put an ArrayList of String maps under this key, or a
			// ClassCastException surfaces when the list is used.
			arrayListImages = (ArrayList<Map<String, String>>) getIntent().getSerializableExtra("arrayListImages");
		}
		selectedImageID = getIntent().getIntExtra("selectedImageID", 0);
		
		
		
		
		
		
		// Opens the likes list only when totalLike parses to a positive number. For example, "12"
		// opens it, while "", "0" or "abc" (parse fails, falls back to 0) do nothing.
		buttonLikeSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int likeCount;
				try {
					likeCount = Integer.valueOf(totalLike);
				} catch (NumberFormatException e) {
					likeCount = 0;
				}
				if (likeCount > 0) {
		    		// display like list.	
		    		Intent intent = new Intent(FeedDetailImage.this, FeedDetailLikes.class);
		    		intent.putExtra("feedID", feedID);
		    		intent.putExtra("feedTypeID", feedTypeID);
		    		startActivity(intent);
				}
			}
		});
		// Tapping either count closes this screen and returns to the one that launched it.
		textViewTotalLike.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FeedDetailImage.this.finish();
			}
		});
		textViewTotalComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				FeedDetailImage.this.finish();
			}
		});
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
    	super.onPostCreate(savedInstanceState);
		// The pager has no size during onCreate, so setup waits for a global layout, when
		// getHeight and getWidth return real values.
		scrollViewImages.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// run only once, after the first layout.
				if (Build.VERSION.SDK_INT > 16) {
					scrollViewImages.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				} else {
					scrollViewImages.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				
		    	// set image view size.
		    	imageViewHeight = scrollViewImages.getHeight();
		    	imageViewWidth = scrollViewImages.getWidth();
				
				ImagePagerAdapterTouch imagePagerAdapter = new ImagePagerAdapterTouch();
				scrollViewImages.setAdapter(imagePagerAdapter);
				// Set after the adapter so the index refers to existing pages.
				scrollViewImages.setCurrentItem(selectedImageID);
			}
		});
    }
    
    /**
     * Returns a new bitmap rotated by angle degrees, with filtering on; a 90-degree turn of a
     * 400x300 source yields 300x400. The source is left unchanged.
     */
    public static Bitmap RotateBitmap(Bitmap source, float angle) {
    	Log.v("Size : ", source.getWidth()+" : "+source.getHeight());
    	Matrix matrix = new Matrix();
    	matrix.postRotate(angle);
    	return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
    
    /**
     * Blocking network read, so it must run off the main thread. It returns null on a malformed
     * URL, an I/O failure or data BitmapFactory cannot decode.
     */
    public static Bitmap loadBitmap(String url) {
    	Bitmap bitmap = null;
        
		try {
			URL newurl = new URL(url);
			InputStream is = newurl.openConnection().getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(is);
			} finally {
				is.close();
			}
		}
		catch (MalformedURLException e) {
			Log.v("Image A : ", e.getMessage().toString());
		} catch (IOException e) {
			Log.v("Image B : ", e.getMessage().toString());
		}

        return bitmap;
    }
    
    public static void saveLocalImage(Context context, Bitmap b, String picName) {
    	try {
	        // Writes to the app's internal storage in private mode, replacing any existing file of
	        // that name.
	        FileOutputStream fos = context.openFileOutput(picName, FeedDetailImage.MODE_PRIVATE);
	        // PNG is lossless, so the quality value has no effect; the file is PNG whatever
	        // extension picName has.
	        b.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.close();
		} catch (FileNotFoundException e) {
			Log.d("Image Save A", e.getMessage().toString());
		} catch (IOException e) {
			Log.d("Image Save B", e.getMessage().toString());
		}
    }
    
    /**
     * Returns null when the file is absent or unreadable; the adapters treat null as a cache miss
     * and start a download.
     */
    public static Bitmap loadLocalImage(Context context, String picName){
    	Bitmap b = null;
		try {
			FileInputStream fis = context.openFileInput(picName);
	    	b = BitmapFactory.decodeStream(fis);
	    	fis.close();
		} catch (FileNotFoundException e) {
			Log.d("Image Load A", e.getMessage().toString());
		} catch (IOException e) {
			Log.d("Image Load B", e.getMessage().toString());
		}
    	return b;
    }
    
    /**
     * Downloads one image for a given ImageView. It caches the result to internal storage, then
     * sets the bitmap on the main thread.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;
        String imageURL;
        
        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            // Kept so onPostExecute can rebuild the same cache name the adapter looked up.
            imageURL = urls[0];
            Bitmap bitmap = null;
            try {
                InputStream in = new java.net.URL(urldisplay).openStream();
                try {
                    bitmap = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
        	DisplayMetrics displaymetrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				
            // save image into local.
            String imageName = imageURL.hashCode() + "_" + FilenameUtils.getBaseName(imageURL);
            String imageExt = FilenameUtils.getExtension(imageURL);
            final String imageNameFull = imageName+"."+imageExt;
            // A failed download is not cached, so the next time the page is built it tries again;
            // setImageBitmap(null) leaves the view blank.
            if (result != null) {
                FeedDetailImage.saveLocalImage(FeedDetailImage.this, result, imageNameFull);
            }
            bmImage.setImageBitmap(result);
        }
    }
    
    /**
     * Pager adapter building FIT_CENTER zoomable image views with the same cache-or-download
     * lookup as ImagePagerAdapterTouch.
     */
    private class ImagePagerAdapter extends PagerAdapter {
        
        @Override
        public int getCount() {
            return arrayListImages.size();
        }
        
        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // suffices.
            return view == ((ImageView) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = FeedDetailImage.this;
            ImageViewTouch imageView = new ImageViewTouch(FeedDetailImage.this);
            imageView.setLayoutParams(new ViewPager.LayoutParams());
            imageView.setMaxZoom(10f);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setClickable(true);
            
            // Both the cache name and the download use the "imageURL" entry; a map without it
            // gives null, and calling hashCode on it throws.
            String imageURL = arrayListImages.get(position).get("imageURL");
            String imageName = imageURL.hashCode() + "_" + FilenameUtils.getBaseName(imageURL);
            String imageExt = FilenameUtils.getExtension(imageURL);
            String imageNameFull = imageName+"."+imageExt;
            Bitmap localImage = loadLocalImage(context, imageNameFull);
            if (localImage != null) {
                imageView.setImageBitmap(localImage);
            } else {
                new DownloadImageTask(imageView)
                        .execute(imageURL);
            }

            ((ViewPagerEx) container).addView(imageView, 0);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPagerEx) container).removeView((ImageView) object);
        }

    }
    
    /**
     * Adapter attached in onPostCreate. Every page is a fresh ImageViewTouch capped at 10x zoom.
     */
    private class ImagePagerAdapterTouch extends PagerAdapter {
        @Override
        public int getCount() {
            return arrayListImages.size();
        }
        @Override
        public View instantiateItem(ViewGroup container, int position) {
            ImageViewTouch imageView = new ImageViewTouch(container.getContext());
            
            imageView.setMaxZoom(10f);
            imageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            
            String imageURL = arrayListImages.get(position).get("imageURL");
            String imageName = imageURL.hashCode() + "_" + FilenameUtils.getBaseName(imageURL);
            String imageExt = FilenameUtils.getExtension(imageURL);
            String imageNameFull = imageName+"."+imageExt;
            // A cache hit is decoded synchronously on the main thread; only misses go through
            // DownloadImageTask.
            Bitmap localImage = loadLocalImage(getBaseContext(), imageNameFull);
            if (localImage != null) {
                imageView.setImageBitmap(localImage);
            } else {
            	new DownloadImageTask(imageView)
                        .execute(imageURL);
            }
            
            // The explicit MATCH_PARENT sizes here make each page fill the pager, overriding the
            // WRAP_CONTENT params set above.
            container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is dropped without recycling, so swiping back rebuilds it and reloads
            // its bitmap from the cache file.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
    
}
