/*
 * Draws a square ring gauge: a grey shadowed track, a dark full ring, and a coloured arc from the
 * top whose sweep is a value's share of a maximum, with the value and a second unit string centred
 * inside. onMeasure scales every stroke width, text size and baseline from the measured side, so
 * drawing relies on a measure pass first. animateValue stores the target and starts the inner
 * animation, whose frames write sweepAngle and displayValue for onDraw to read.
 */
package com.galletro.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import java.text.DecimalFormat;

public class CircleBar extends View {

	private Paint progressPaint;
	private Paint backgroundPaint;
	private Paint trackPaint;

	private float strokeWidth;
	private float padding;
	private RectF arcRect = new RectF();

	private float sweepAngle;
	private float targetValue;
	/**
	 * Value that maps to a full 360 degree sweep; with the default, 3000 gives 180 degrees.
	 */
	private float maxNum = 6000;
	private float displayValue;

	private Paint valuePaint;
	private Paint unitPaint;
	private float valueTextY;
	private float unitTextY;
	private DecimalFormat decimalFormat = new DecimalFormat("#.0");
	
	private SweepAnimation sweepAnimation;

	String unitA = ""; //单位1
	String unitB = ""; //单位2

	public CircleBar(Context context) {
		super(context);
		this.initPaints(null, 0);
	}

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPaints(attrs, 0);
	}
	
	public CircleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initPaints(attrs, defStyle);
	}
	
	private void initPaints(AttributeSet attrs, int defStyle) {
		progressPaint = new Paint();
		progressPaint.setColor(Color.rgb(163, 245, 55));
		progressPaint.setStyle(Paint.Style.STROKE);
		progressPaint.setStrokeCap(Paint.Cap.ROUND);
		progressPaint.setAntiAlias(true);

		backgroundPaint = new Paint();
		backgroundPaint.setColor(Color.rgb(47, 51, 62));
		backgroundPaint.setStyle(Paint.Style.STROKE);
		backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
		backgroundPaint.setAntiAlias(true);

		trackPaint = new Paint();
		trackPaint.setColor(Color.rgb(127, 127, 127));
		trackPaint.setStyle(Paint.Style.STROKE);
		trackPaint.setStrokeCap(Paint.Cap.ROUND);
		trackPaint.setAntiAlias(true);

	

		// value
		valuePaint = new Paint();
		valuePaint.setAntiAlias(true);
		valuePaint.setColor(Color.rgb(163, 245, 55));

		// unit
		unitPaint = new Paint();
		unitPaint.setAntiAlias(true);
		unitPaint.setColor(Color.WHITE);

		sweepAnimation = new SweepAnimation();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The track is drawn first and slightly narrower with a shadow, so the background ring
		// covers it and only its glow shows around the edges.
		canvas.drawArc(arcRect, 0, 359, false, trackPaint);
		canvas.drawArc(arcRect, 0, 359, false, backgroundPaint);
		// In Android angles 0 is three o'clock and angles run clockwise, so 270 starts the arc at
		// twelve o'clock.
		canvas.drawArc(arcRect, 270, sweepAngle, false, progressPaint);

		// Text is centred by shifting left half its measured width; displayValue is a float, so
		// the number prints with a decimal part such as 1500.0.
		canvas.drawText(displayValue+unitA, arcRect.centerX() - valuePaint.measureText(displayValue+unitA) / 2, valueTextY, valuePaint);
		canvas.drawText(unitB, arcRect.centerX() - unitPaint.measureText(unitB) / 2, unitTextY, unitPaint);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int minWidth = super.getSuggestedMinimumWidth();
		int minHeight = super.getSuggestedMinimumHeight();
		int desiredWidth = getDefaultSize(minWidth, widthMeasureSpec);
		int desiredHeight = getDefaultSize(minHeight, heightMeasureSpec);
		// The smaller side is used for both dimensions, keeping the view square.
		desiredWidth = Math.min(desiredWidth, desiredHeight);
		setMeasuredDimension(desiredWidth, desiredWidth);

		// Sizes come from a 500-unit design: on a 250 px view the stroke is 20 and padding 1, so
		// the rect is inset 21 on each side and the centred stroke stays inside the bounds.
		strokeWidth = scaleDimen(40, desiredWidth);
		padding = scaleDimen(2, desiredWidth);

		arcRect.set(strokeWidth + padding,
				strokeWidth + padding,
				desiredWidth - strokeWidth - padding,
				desiredWidth - strokeWidth - padding);

		valuePaint.setTextSize(scaleDimen(80, desiredWidth));
		unitPaint.setTextSize(scaleDimen(50, desiredWidth));

		valueTextY = scaleDimen(250, desiredWidth);
		unitTextY = scaleDimen(330, desiredWidth);

		progressPaint.setStrokeWidth(strokeWidth);
		backgroundPaint.setStrokeWidth(strokeWidth);
		trackPaint.setStrokeWidth(strokeWidth - scaleDimen(2, desiredWidth));
		trackPaint.setShadowLayer(scaleDimen(10, desiredWidth),
				0, 0, Color.rgb(127, 127, 127));

	}

	public void animateValue(float value , int duration){
		targetValue = value;
		sweepAnimation.setDuration(duration);	
		startAnimation(sweepAnimation);	
	}

	public class SweepAnimation extends Animation { 
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation transformation) {
			super.applyTransformation(interpolatedTime, transformation); 
			// Before the last frame the value is cut to a whole number; with target 3000, maximum
			// 6000 and time 0.5, the sweep is 90 degrees and the value 1500.
			if(interpolatedTime < 1.0f){
				sweepAngle = targetValue * interpolatedTime * 360/maxNum;
				displayValue = (int) (targetValue * interpolatedTime);
			}
				else{
					sweepAngle = targetValue * 360/maxNum;
					displayValue = targetValue;
				}
			// Redraw is requested every frame because onDraw only reads the fields set here.
			postInvalidate(); 
		}
	} 
	
	public void setMaxNum(float maxNum){
		// The sweep is recomputed only during animation, so a new maximum shows on the next
		// animateValue.
		this.maxNum = maxNum;
	}
	
	public void setUnitA(String unitA){
		this.unitA = unitA;
	}
	
	public void setUnitB(String unitB){
		this.unitB = unitB;
	}
	
	/**
	 * Only the progress arc and both texts change; the track and background keep their fixed
	 * colours.
	 */
	public void setThemeColor(int r,int g,int b) {//设置主题配色的画笔颜色
		progressPaint.setColor(Color.rgb(r, g, b));
		valuePaint.setColor(Color.rgb(r, g, b));
		unitPaint.setColor(Color.rgb(r, g, b));
	}
	
	public void setAnimationTime(int animationTime){
		// Duration scales with the target's share of the maximum: 1000 with target 3000 of 6000
		// gives 500 ms; animateValue sets its own duration and replaces this.
		sweepAnimation.setDuration((int) (animationTime * targetValue/maxNum));
	}
	

	/**
	 * Maps a length from the 500-unit design to the target size: scaleDimen(80, 250) is 40.
	 */
	public float scaleDimen(float value, float target){
		return value/500 * target;
	}
	
}
