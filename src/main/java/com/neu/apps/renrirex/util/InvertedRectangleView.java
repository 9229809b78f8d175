/*
 * Covers the view with a half-transparent layer of one color and erases a rectangle from it,
 * leaving a clear window. The bounds are doubles that all start at 0, giving an empty rectangle
 * and so no window until they are set.
 */
package com.neu.apps.renrirex.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class InvertedRectangleView extends View {
    public double left = 0, top = 0, right = 0, bottom= 0;
    public String colorString = "#ffffffff";
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InvertedRectangleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    public String getColorString(){
        return this.colorString;
    }

    public void setColorString(String s){
        this.colorString = s;
    }

    /**
     * Calling this with an int argument picks View's own setLeft(int), which moves the view
     * instead of setting this field, so pass a double; the same holds for setTop, setRight and
     * setBottom.
     */
    public void setLeft(double i){
        this.left = i;
    }

    public double gettingLeft(){
        return this.left;
    }

    public void setTop(double i){
        this.top = i;
    }

    public double gettingTop(){
        return this.top;
    }

    public void setRight(double i){
        this.right = i;
    }

    public double gettingRight(){
        return this.right;
    }

    public void setBottom(double i){
        this.bottom = i;
    }

    public double gettingBottom(){
        return this.bottom;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.parseColor(this.getColorString()));
        // Set after setColor, so alpha is always 128 of 255 no matter what alpha the color string
        // carries.
        paint.setAlpha(128);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        //This is rectangle
        canvas.drawRect((float)gettingLeft(), (float)gettingTop(), (float)gettingRight(), (float)gettingBottom(), paint);
    }
}
