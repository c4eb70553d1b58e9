/*
 * Draws a vertical signal bar filled from the bottom with a green-to-red gradient, plus up to two
 * dashed marker lines with numeric labels. Callers pass raw levels to updateMarkers and
 * updateSecondMarker. These convert the levels to percentages via clampPercent and store pixel
 * tops, which onDraw only reads. onSizeChanged sets the height, half width and gradient, so
 * positions computed before the first layout are 0.
 */
package fr.welvaro.enb4g;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class View_HUD_Bargraph extends View {
	
	private final String logTag = "[EA] View_BarGraph ";

	private int offsetY,
		barTop,
		markerTop,
		secondMarkerTop,
		markerValue,
		secondMarkerValue,
	    barHeight = 0,
		arrowHeight,
		halfWidth = 0;
	private Bitmap arrowBitmap;
  	private Paint barPaint, labelPaint, gridPaint;
  
  	/**
  	 * Green at the bottom blends through a muted yellow to red at the top, with the red band
  	 * taking the last 30% of the height.
  	 */
  	final int[] gradientColors = { Color.rgb(32,255,32), Color.rgb(196,196,127), Color.rgb(255, 0, 40) };
  	final float[] gradientStops = {0.0f, 0.7f, 1.0f};
  	Shader gradient;

  	public View_HUD_Bargraph(Context context, AttributeSet attrs) {
  		super(context,attrs);
  		
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

  		gridPaint = new Paint();
  		gridPaint.setColor(Color.LTGRAY);
  		gridPaint.setStrokeWidth(2.0f);
  		gridPaint.setPathEffect(new DashPathEffect(new float[]{3f, 3f}, 0));
  	
  		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
  		barPaint.setShader(gradient);
  		
  		labelPaint = new Paint();
  		labelPaint.setColor(Color.LTGRAY);
  		labelPaint.setAntiAlias(true);
  		labelPaint.setTextSize(10*scaledDensity);
  
  		// The arrow bitmap is used only for its height, which offsets the first marker.
  		arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hud_arrow);	
  	}

  	/**
  	 * Both levels go through clampPercent. With barHeight 200, a level of 25% gives gap 0.75 and
  	 * barTop 150. Before layout barHeight is 0, so everything lands at 0.
  	 */
  	protected void updateMarkers(int network, int level, int markerLevel) {

		// the marker value is the one drawn as label next to the marker line
		markerValue = markerLevel;

  	  	level = clampPercent(network, level);
  	  	markerLevel = clampPercent(network, markerLevel);

  	  	float gap = 1.0f - level / 100.0f;		
		barTop = (int) (barHeight * gap);
		
		// The first marker is hidden (top 0) when either the bar level or the marker level clamps
		// to 0.
		if (level > 0 && markerLevel > 0) {				
			// For example, with barHeight 200 and marker 50%, the top is 100 minus half the arrow
			// height. onDraw adds that half back, so the line sits at 100.
			markerTop = (int) ((int) (barHeight * (1.0f - markerLevel / 100.0f)) - arrowHeight / 2.0f);
		} else {
			markerTop = 0;
		}
	}

	protected void updateSecondMarker(int network, int value) {
	
		secondMarkerValue = value;
  		float factor;
		value = clampPercent(network, value);

  	  	factor = 1.0f - value / 100.0f;	
		
		if (value > 0) {				
			// A value that clamps to 0 hides the second line.
			secondMarkerTop = (int) (barHeight * factor);
		} else {
			secondMarkerTop = 0;
		}
	}

	@Override
  	public void onDraw(Canvas canvas) {
  		canvas.drawRect(0.0f, (offsetY+barTop), halfWidth, (offsetY+barHeight), barPaint);
  		
  		// A top of 0 serves as the hidden state, so a marker at exactly 100% (top 0) is not drawn
  		// either.
  		if (markerTop != 0) {
	  		canvas.drawLine(0, (offsetY+markerTop)+arrowHeight/2.0f, halfWidth, (offsetY+markerTop)+arrowHeight/2.0f, gridPaint);
	  		// The label sits at 1.15 times the half width, to the right of the bar, and 8 px below
	  		// the line.
	  		canvas.drawText(""+markerValue, (int)(halfWidth*1.15), markerTop+arrowHeight/2.0f + 8.0f, labelPaint);
  		}
  		
  		if (secondMarkerTop != 0) {
	  		canvas.drawLine(0, (offsetY+secondMarkerTop), halfWidth, (offsetY+secondMarkerTop), gridPaint);
	  		canvas.drawText(""+secondMarkerValue, (int)(halfWidth*1.15), offsetY+secondMarkerTop + 8, labelPaint);
  		}
  	}
  	
 	@Override
  	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged( w, h, oldw, oldh);

		barHeight = h;
		halfWidth = w/2;
		// Starting barTop at the full height draws an empty bar until updateMarkers runs.
		barTop = h;
		
		// The gradient is rebuilt on each resize so its colour stops span the new height.
		gradient = new LinearGradient(0.0f, offsetY, 0.0f, offsetY+barHeight, gradientColors, gradientStops, Shader.TileMode.CLAMP);		
		barPaint.setShader(gradient);
		arrowHeight = arrowBitmap.getHeight();
	}
	
	public void setColor(final int color) {
		gridPaint.setColor(color);
	}

	// maps a signal level to a percentage between 0 and 100
	private int clampPercent(int type, int raw) {
		int clamp;
		if (type == 3) {
			// With type 3, -120 maps to 0 and about -44 to 100. For example, -90 gives 30 × 1.32 +
			// 0.5 = 40.1, which becomes 40.
			clamp = (int) ((raw + 120) * 1.32f + 0.5);
		} else {
			// Otherwise -130 maps to 0 and about -44 to 100. For example, -90 gives 40 × 1.16 +
			// 0.5 = 46.9, which truncates to 46.
			clamp = (int) ((raw + 130) * 1.16f + 0.5);
		}
		// Results outside 0 to 100 are clamped, so levels beyond either end pin the bar empty or
		// full.
		if (clamp > 100) return 100;
		else if (clamp < 0) return 0;
		else return clamp;
	}
 
}
