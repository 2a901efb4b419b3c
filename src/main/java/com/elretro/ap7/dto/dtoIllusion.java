/*
 * Draws a grey circle at a dtoBall's position and radius, which fades out over successive update
 * calls.
 */
package com.elretro.ap7.dto;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class dtoIllusion {

	private float x, y;
	private float radius;
	private int alpha;
	private boolean isDead;
	private Paint paint;
	
	public dtoIllusion(dtoBall b){
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.rgb(150, 150, 150));
		
		this.x = b.getX();
		this.y = b.getY();
		this.radius = b.getRadius();
		
		this.alpha = 100;
		isDead = false;
	}
	
	/**
	 * From 100 the alpha goes to 80, 60, 40 and 20, and the fifth call marks the circle dead.
	 * Before the first call the paint is fully opaque.
	 */
	public void update(){
		alpha -= 20;
		if(alpha > 0){
			paint.setAlpha(alpha);
		}
		else{
			isDead = true;
		}
	}
	
	public void draw(Canvas canvas){
		if(!isDead){
			canvas.drawCircle(x, y, radius, paint);
		}
	}
	
	public boolean IsDead(){
		return isDead;
	}
}
