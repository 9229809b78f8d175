/*
 * Paints the whole view in one color and then erases a filled circle from it, leaving a
 * see-through round hole at (cx, cy) with the given radius. Center and radius start at 0, as the
 * field initializers run before layout, and nothing changes on screen until a redraw.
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

public class InvertedCircleView extends View {
    public int radius = getWidth()*2/3, cx = getWidth()/2, cy = (int) ((float)getHeight()/3);
    public String colorString = "#ffffffff";
    public Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InvertedCircleView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setLayerType(View.LAYER_TYPE_SOFTWARE,null);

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

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // SRC_OUT keeps the paint only where the layer is still transparent, so the fill covers
        // whatever has not been drawn yet.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
        paint.setColor(Color.parseColor(this.getColorString()));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPaint(paint);
        // CLEAR sets every pixel the circle covers to fully transparent, whatever the paint color.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        //This is circle
        canvas.drawCircle(getCx(), getCy(), getRadius(), paint);
    }
}
