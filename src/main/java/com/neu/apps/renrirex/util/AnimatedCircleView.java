/*
 * Draws a progress-style ring: an arc that starts at the top and sweeps clockwise by angle
 * degrees, plus a filled dot where the arc ends. onDraw reads every setting through its getter on
 * each draw, and the setters only store values without calling invalidate(), so a change appears
 * on the next redraw.
 */
package com.neu.apps.renrirex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedCircleView extends View {
    public int strokeWidth = 10;
    /**
     * These initializers run during construction, before any layout, so getWidth() and getHeight()
     * return 0 and radius, cx and cy all start at 0 until set.
     */
    public int angle = 0, radius = getWidth()*2/3, cx = getWidth()/2, cy = getHeight()/3; // Initial angle (between 0 and 360)
    public String colorString = "#ffffffff";
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);


    public AnimatedCircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

    }

    public int getAngle(){
        return this.angle;
    }

    public void setAngle(int i){
        this.angle = i;
    }

    public String getColorString(){
        return this.colorString;
    }

    public void setColorString(String s){
        this.colorString = s;
    }

    public int getRadius(){
        return this.radius;
    }

    public void setRadius(int i){
        this.radius = i;
    }

    public int getCx(){
        return this.cx;
    }

    public void setCx(int i){
        this.cx = i;
    }

    public int getCy(){
        return this.cy;
    }

    public void setCy(int i){
        this.cy = i;
    }

    public int getStrokeWidth(){
        return this.strokeWidth;
    }

    public void setStrokeWidth(int i){
        this.strokeWidth = i;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        strokeWidth = this.getStrokeWidth();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
        // The shared paint is left in FILL style by the dot step below, so STROKE must be set
        // again on every draw.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(Color.parseColor(this.getColorString()));
        // The box edges lie radius + strokeWidth from the center; with cx = cy = 100, radius 50
        // and stroke 10 it spans 40 to 160.
        RectF rect = new RectF(
                getCx() - getRadius() - strokeWidth,
                getCy() - getRadius() - strokeWidth,
                getCx() + getRadius() + strokeWidth,
                getCy() + getRadius() + strokeWidth);
        canvas.drawArc(rect, -90, this.getAngle(), false, paint);

        // Adding 270 degrees lines the dot up with the arc's -90 start: at angle 0, cos 270 = 0
        // and sin 270 = -1, giving (cx, cy - 60) in the example above.
        float circleX = (float) (Math.cos(Math.toRadians(this.getAngle()+270)) * (this.getRadius()+strokeWidth) + this.getCx());
        float circleY = (float) (Math.sin(Math.toRadians(this.getAngle()+270)) * (this.getRadius()+strokeWidth) + this.getCy());

        // No end dot for an empty or full ring; the dot's radius is twice the stroke width.
        if(this.getAngle() != 360 && this.getAngle()!=0){
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(circleX, circleY, strokeWidth*2, paint);
        }

    }
}
