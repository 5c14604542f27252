/*
 * An ImageView that shows a bitmap scaled and centred in the view, turns it as a finger drags, and
 * treats the circle as divCount equal slices. Each drag step rotates the shared matrix and adds to
 * totalRotation. On release the angle is reduced to whole slices crossed, which moves top; the
 * leftover is optionally snapped to a slice centre, and the slice before top is reported to the
 * listener. setWheelImage must be called before the view is first sized, and setDivCount before
 * the first release.
 */
package com.zenlavik.scenariowizard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class Wheel extends ImageView {

	//-----------------------------------------CONSTRUCTOR---------------------------------------//

	private Context context;
	private int divCount;
	private boolean snapToCenterFlag=true;
	private Matrix matrix;
	private Bitmap imageOriginal, imageScaled;
	private int wheelHeight, wheelWidth, divAngle;
	private double totalRotation;
	//top tracks alternate div which is recycled after being cross over
	private int top ;
	private int selectedPosition;
	private WheelChangeListener wheelChangeListener;

	public Wheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context){
		this.context = context;
		super.setScaleType(ScaleType.MATRIX);
		selectedPosition=0;
		if(matrix == null){
			matrix = new Matrix();
		}else{
			matrix.reset();
		}
		this.setOnTouchListener(new WheelTouchListener());
	}

	//-----------------------------------------PUBLIC METHODS---------------------------------------//

	public void setWheelChangeListener(WheelChangeListener wheelChangeListener){
		this.wheelChangeListener = wheelChangeListener;
	}

	public int getSelectedPosition(){
		return selectedPosition;
	}

	public void setDivCount(int divCount){
		this.divCount = divCount;
		// Integer division, so 360/7 gives 51 and slice counts that don't divide 360 leave a
		// remainder. totalRotation starts at minus half a slice: with 8 slices, 45/2 gives 22, so
		// it starts at -22.
		divAngle = 360/divCount;
		totalRotation = divAngle/2 * -1;
	}

	public void setSnapToCenterFlag(boolean snapToCenterFlag) {
		this.snapToCenterFlag = snapToCenterFlag;
	}

	public void setAlternateTopDiv(int newTopDiv){
		if(newTopDiv>=0 && newTopDiv<divCount){
			top = newTopDiv;
			selectedPosition = top;
		}
	}

	public void setWheelImage(int drawableId){
		imageOriginal = BitmapFactory.decodeResource(context.getResources(), drawableId);
	}

	//-----------------------------------------OTHER METHODS---------------------------------------//

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first size event scales and centres the image; later size changes keep the
		// first dimensions.
		if(wheelHeight==0 || wheelWidth==0){
			wheelHeight = h;
			wheelWidth = w;

			//Scale image
			Matrix resize = new Matrix();
			// Fits the image to a square of the smaller side: a 400x600 view and a 200x200 image
			// give a factor of 2 on both axes.
			resize.postScale((float)Math.min(wheelWidth, wheelHeight) / (float)imageOriginal.getWidth(), (float)Math.min(wheelWidth, wheelHeight) / (float)imageOriginal.getHeight());
			imageScaled = Bitmap.createBitmap(imageOriginal, 0, 0, imageOriginal.getWidth(), imageOriginal.getHeight(), resize, false);

			// Center the image
			float redundantXSpace = wheelWidth / 2 - imageScaled.getWidth() / 2;
			float redundantYSpace = wheelHeight / 2 - imageScaled.getHeight() / 2;

			matrix.postTranslate(redundantXSpace, redundantYSpace);
			setImageBitmap(imageScaled);
			setImageMatrix(matrix);
		}
	}

	private class WheelTouchListener implements OnTouchListener{

		private double getAngle(double xTouch, double yTouch) {
			// Moves the origin to the view centre and flips y to point up, so the returned angle
			// runs counterclockwise from the positive x axis, from 0 to 360.
			double x = xTouch - (wheelWidth / 2.0);
			double y = wheelHeight - yTouch - (wheelHeight / 2.0);

			switch (getQuadrant(x, y)) {
			case 1:
				return Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
			case 2:
				return 180 - Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
			case 3:
				return 180 + (-1 * Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI);
			case 4:
				return 360 + Math.asin(y / Math.hypot(x, y)) * 180 / Math.PI;
			default:
				return 0;
			}
		}

		private static final int QUADRANT1 = 1;
		private static final int QUADRANT2 = 2;
		private static final int QUADRANT3 = 3;
		private static final int QUADRANT4 = 4;

		private int getQuadrant(double x, double y) {
			if (x >= 0) {
				return y >= 0 ? QUADRANT1 : QUADRANT4;
			} else {
				return y >= 0 ? QUADRANT2 : QUADRANT3;
			}
		}


		private double startAngle;
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				startAngle = getAngle(event.getX(), event.getY());
				break;

			case MotionEvent.ACTION_MOVE:
				double currentAngle = getAngle(event.getX(), event.getY());
				// Start minus current makes a counterclockwise finger move a negative angle. On
				// screen, Android turns negative angles counterclockwise, so the wheel follows the
				// finger. Resetting startAngle makes each move event add only its own step.
				rotateWheel((float)(startAngle - currentAngle));
				startAngle = currentAngle;
				break;

			case MotionEvent.ACTION_UP:

				// Brings the sum into 0 to 360 before counting slices: with divAngle 45 and a sum
				// of 100, 2 slices are crossed, top goes from 0 to (8+0-2)%8 = 6, and 10 is left
				// over.
				totalRotation %= 360;
				if(totalRotation<0)totalRotation += 360;

				int no_of_divs_crossed = (int)(totalRotation/divAngle);
				//update top
				top = (divCount + top- no_of_divs_crossed) % divCount;

				totalRotation = totalRotation % divAngle;

				if(snapToCenterFlag){
					// With the leftover of 10, this turns 22-10 = 12 degrees to land on the slice
					// centre.
					double leftover =  (divAngle/2 - totalRotation);
					rotateWheel((float)leftover);
					totalRotation = divAngle/2;
				}
				// The selection is the slice before top, wrapping around: a top of 6 selects 5,
				// and a top of 0 selects divCount-1.
				if(top==0)selectedPosition=divCount-1;
				else selectedPosition = top-1;

				if(wheelChangeListener != null)
					wheelChangeListener.onSelectionChange(selectedPosition);
				break;
			}
			return true;
		}
	}


	private void rotateWheel(float degrees){
		matrix.postRotate(degrees, wheelWidth / 2, wheelHeight / 2);
		setImageMatrix(matrix);
		// Keeps the sum in step with the matrix so that release can count the slices crossed.
		totalRotation += degrees;
	}


	//interface
	public interface WheelChangeListener{
		void onSelectionChange(int position);
	}



}
