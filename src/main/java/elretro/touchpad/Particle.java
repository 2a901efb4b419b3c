/*
 * A single drifting circle with three states: free, touched and settling. When free, update keeps
 * it wandering, picks a random heading every few seconds and turns it back when it leaves the
 * view. applyTouch marks it touched and reshapes its velocity around the touch point. settle then
 * moves it from touched to settling and slows it each call until it is free again. Bounds and
 * colours come from TouchPad's static fields.
 */
package elretro.touchpad;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Random;

/**
 * Class to declare particle instances and their functions
 */
public class Particle
{
    private Vector2 position;
    private Vector2 velocity;
    private Vector2 center;
    /**
     * Each particle has its own generator.
     */
    private Random random;
    private int radius;
    /**
     * Seconds since the last random heading change, summed from the frameTime values.
     */
    private float timer;
    private float changeInterval;
    private boolean touched;
    private boolean settling;

    private Paint paint;

    // function that returns a random number in a specified range
    private float randomRange(float min, float max)
    {
        // Uniform in [min, max); randomRange(-1, 1) can return anything from -1 up to just below
        // 1.
        return random.nextFloat() * (max - min) + min;
    }

    // function that returns a random velocity
    private float randomVelocity()
    {
        return randomRange(-1, 1);
    }

    // function that returns a random time interval
    private int randomInterval()
    {
        // A whole number of seconds from 2 to 5.
        return random.nextInt(4) + 2;
    }

    // function that updates the particle object
    public void update(float frameTime)
    {
        // Wandering and edge handling only run while free; in the other states applyTouch or
        // settle control the velocity.
        if (!touched && !settling)
        {
            // Leaving past an edge only sets a speed of 0.1 to 1 back inward; the position is not
            // clamped, so the particle drifts back over later frames.
            if (position.x < 0)
                velocity.x = randomRange(0.1f, 1);
            else if (position.x > TouchPad.width)
                velocity.x = randomRange(-1, -0.1f);

            if (position.y < 0)
                velocity.y = randomRange(0.1f, 1);
            else if (position.y > TouchPad.height)
                velocity.y = randomRange(-1, -0.1f);

            // When the sum passes the interval, for example 3 s, the timer resets and both a new
            // interval and a new heading are drawn.
            timer += frameTime;

            if (!settling && timer > changeInterval)
            {
                timer = 0;
                changeInterval = randomInterval();
                velocity.x = randomVelocity();
                velocity.y = randomVelocity();
            }
        }

        // update the particles position
        position.x += velocity.x;
        // Velocity is added once per call without scaling by frameTime, so speed is in pixels per
        // frame.
        position.y += velocity.y;
    }

    // function that updates a particles touch properties
    public void applyTouch(float x, float y)
    {
        // This stops wandering in update until settle clears the flag.
        touched = true;

        center.x = x;
        center.y = y;

        float dx = position.x - center.x;
        float dy = position.y - center.y;

        Vector2 offset = new Vector2(dx, dy);
        // normalize scales offset to unit length in place, so offset itself becomes the direction
        // from the touch point to the particle.
        offset.normalize();

        // Ranges from 0.5 at the bottom edge to 2.5 at the top; a touch at mid-height gives 1.5.
        float rotation = 0.5f + 2 * (TouchPad.height - y) / TouchPad.height;
        // Runs from 0.9 at the left edge to 0.94 at the right, so touches further left damp
        // harder.
        float decay = 0.9f + 0.04f * x / TouchPad.width;
        // A touch at the centre gives 1 + 2 + 1.5 = 4.5, so random jitter of up to ±4.5 per axis.
        float spread = 1 + 4 * x / TouchPad.width + rotation;

        // Order: damp the old velocity, add a swirl, pull toward the touch point, then add jitter.
        velocity.scale(decay);
        // (offset.y, -offset.x) is offset turned 90 degrees, which pushes the particle around the
        // touch point.
        velocity.add(rotation * offset.y, rotation * -offset.x);
        velocity.subtract(rotation * offset.x, rotation * offset.y);
        velocity.add(randomRange(-spread, spread), randomRange(-spread, spread));
    }

    // function that makes the particles come to a halt
    public void settle()
    {
        // The first settle call after a touch switches the particle to settling.
        if (touched)
        {
            touched = false;
            settling = true;
        }

        if (settling)
        {
            // Each call takes 5 % off each component, moving it toward zero; 10 becomes 9.5.
            float x = 0.05f * Math.abs(velocity.x);
            float y = 0.05f * Math.abs(velocity.y);

            velocity.x = velocity.x > 0 ? velocity.x - x : velocity.x + x;
            velocity.y = velocity.y > 0 ? velocity.y - y : velocity.y + y;

            // Once both components are below 0.5, the particle is free again and wanders.
            if (Math.abs(velocity.x) < 0.5f && Math.abs(velocity.y) < 0.5f)
                settling = false;
        }
    }

    // particle class constructor
    public Particle (float x, float y)
    {
        random = new Random();
        paint = new Paint();
        // The colour is chosen once here, so a later change to the colour array only reaches new
        // particles.
        paint.setColor(TouchPad.particleColors[random.nextInt(TouchPad.particleColors.length)]);
        paint.setAntiAlias(true);

        position = new Vector2(x, y);
        // The center starts at the view's middle and is replaced on every applyTouch.
        center = new Vector2(TouchPad.width / 2, TouchPad.height / 2);
        velocity = new Vector2(randomVelocity(), randomVelocity());

        // assign a random size to the particle
        radius = random.nextInt(TouchPad.maxParticleSize) + TouchPad.minParticleSize;

        timer = 0;
        changeInterval = randomInterval();
        touched = false;
        settling = false;
    }

    // function that draws a particle onto canvas
    public void draw(Canvas canvas)
    {
        canvas.drawCircle(position.x, position.y, radius, paint);
    }
}
