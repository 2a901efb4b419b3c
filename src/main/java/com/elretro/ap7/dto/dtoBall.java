/*
 * Animates a ball that wanders around the centre of a drawing area in timed bursts separated by
 * pauses, and draw paints it on a Canvas. setStrength sets its reach, its step size per update and
 * its colour, while setSpeed sets the burst and pause lengths. Movement is counted per update
 * call, so the frame rate affects how fast it travels.
 */
package com.elretro.ap7.dto;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.elretro.ap7.R;

public class dtoBall {

    private float x;
    private float y;
    private float radius;
    private Paint paint;
    private int MAX_SPEED = 350;

    private int INITIAL_X;
    private int INITIAL_Y;

    private double velocity;
    private int strength;

    private int speed;

    private int WIDTH;
    private int HEIGHT;
    private int BOUND_WIDTH;
    private int BOUND_HEIGHT;

    private DIRECTION direction_x;
    private DIRECTION direction_y;

    private long time;
    private long delay;

    private boolean isPause;

    public dtoBall(Context mContext, int in_x, int in_y) {
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setColor(Color.rgb(82, 163, 171));

        this.radius = (float)mContext.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        // WIDTH and HEIGHT, the area size minus the radius, are the base for the strength-scaled
        // bounds.
        this.WIDTH = (int)(in_x - this.radius);
        this.HEIGHT = (int)(in_y - this.radius);

        // Integer division places the start at the centre: a 1001x600 area starts at (500, 300),
        // which is also where the ball is parked.
        this.x = in_x/2;
        this.y = in_y/2;

        this.INITIAL_X = (int)this.x;
        this.INITIAL_Y = (int)this.y;

        this.BOUND_WIDTH = this.WIDTH;
        this.BOUND_HEIGHT = this.HEIGHT;

        this.velocity = 0;
        this.strength = 0;

        this.speed = 0;

        this.time = 0;
        this.isPause = false;

    }

    private enum DIRECTION {LEFT, RIGHT, UP, DOWN}

    public void update() {
        // Strength 0 together with setSpeed(0) keeps the ball at its start and skips all timing.
        if(strength == 0 && speed == MAX_SPEED) {
            this.x = this.INITIAL_X;
            this.y = this.INITIAL_Y;
            return;
        }

        if(isPause) {
            if(System.currentTimeMillis() - time >= delay){
                isPause = false;
                delay = speed;
                time = System.currentTimeMillis();
            }
        } else {
            if (System.currentTimeMillis() - time < delay){
                // Directions start null, which these tests treat as right and down. Vertical steps
                // are also scaled by a random factor in [0, 1).
                int x_dceleration = (direction_x == DIRECTION.LEFT) ? -1 : 1;
                int y_dceleration = (direction_y == DIRECTION.UP) ? -1 : 1;
                this.x += velocity * x_dceleration;
                this.y += velocity * Math.random() * y_dceleration;

                // Leaving INITIAL ± BOUND clamps the position and reverses that axis, so the ball
                // bounces inside the box.
                if(this.x < INITIAL_X - BOUND_WIDTH) {
                    this.x = INITIAL_X - BOUND_WIDTH;
                    direction_x = DIRECTION.RIGHT;
                } else if(this.x > INITIAL_X + BOUND_WIDTH) {
                    this.x = INITIAL_X + BOUND_WIDTH;
                    direction_x = DIRECTION.LEFT;
                }

                if(this.y < INITIAL_Y - BOUND_HEIGHT) {
                    this.y = INITIAL_Y - BOUND_HEIGHT;
                    direction_y = DIRECTION.DOWN;
                } else if(this.y > INITIAL_Y + BOUND_HEIGHT) {
                    this.y = INITIAL_Y + BOUND_HEIGHT;
                    direction_y = DIRECTION.UP;
                }
            }else {
                isPause = true;
                // speed / 300 is integer division, so speed 320 pauses for 1 * 150 = 150 ms, while
                // speed 200 pauses for 0 ms.
                delay = (int)(Math.abs(speed / 300) * 150);
                time = System.currentTimeMillis();
            }
        }
    }

    public void draw(Canvas canvas) {
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        canvas.drawCircle(this.x, this.y, this.radius, this.paint);
    }

    public void setStrength(int i) {
        strength = i;
        this.paint.setColor(Color.rgb((int) (82 - 44 * strength / 9.), (int) (162 - 43 * strength / 9.), (int) (171 - 43 * strength / 9.)));
        // With WIDTH 970 and radius 30 at strength 9, (323.33 - 30) * 1 gives a bound of 293
        // pixels.
        this.BOUND_WIDTH = (int) ((WIDTH / 3. - radius) * strength / 9.);
        this.BOUND_HEIGHT = (int) ((HEIGHT / 3. - radius) * strength / 9.);
        // The step per update grows from 1 at strength 0 to 21 at strength 9.
        this.velocity = 1 + 2 * strength / 0.9;
    }

    public void setSpeed(int i) {
        // Larger inputs give shorter bursts. Until this is called, speed 0 gives zero-length
        // bursts, so update never moves the ball.
        speed = this.MAX_SPEED - i;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getRadius() {
        return radius;
    }

    public int getColor() {
        return this.paint.getColor();
    }

}
