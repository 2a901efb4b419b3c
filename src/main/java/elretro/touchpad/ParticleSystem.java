package elretro.touchpad;

import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Random;

/**
 *  the particle system that controls particle properties
 */
public class ParticleSystem
{
    private ArrayList<Particle> particleList;
    private boolean touchActive;

    private Random random;

    // particle system constructor
    public ParticleSystem()
    {
        random = new Random();
        particleList = new ArrayList<Particle>();
    }

    // function that fills the particle system with a list of particles
    public synchronized void populate(int count, int width, int height)
    {
        if (width == 0 || height == 0) return;

        touchActive = true;
        particleList.clear();

        for (int i = 0; i < count; i++)
            particleList.add(new Particle(random.nextInt(width), random.nextInt(height)));

        touchActive = false;
    }

    // function that updates the particle system according to time interval
    public synchronized void update(float frameTime)
    {
        ArrayList<Particle> updated = new ArrayList<Particle>();
        updated.addAll(particleList);

        for (Particle particle : updated)
            particle.update(frameTime);

        if (!touchActive)
        {
            particleList.clear();
            particleList.addAll(updated);
        }
    }

    // function that draws all the particles onto the canvas
    public synchronized void draw(Canvas canvas)
    {
        ArrayList<Particle> draw = new ArrayList<Particle>();
        draw.addAll(particleList);

        for (Particle particle : draw)
            particle.draw(canvas);

        if (!touchActive)
        {
            particleList.clear();
            particleList.addAll(draw);
        }
    }

    // function that applies a particles touch properties
    public synchronized void applyTouch(float x, float y)
    {
        ArrayList<Particle> touched = new ArrayList<Particle>();
        touched.addAll(particleList);

        for (Particle particle : touched)
            particle.applyTouch(x, y);

        if (!touchActive)
        {
            particleList.clear();
            particleList.addAll(touched);
        }
    }

    // function that settles a particle to a halt
    public synchronized void settle()
    {
        ArrayList<Particle> settled = new ArrayList<Particle>();
        settled.addAll(particleList);

        for (Particle particle : settled)
            particle.settle();

        if (!touchActive)
        {
            particleList.clear();
            particleList.addAll(settled);
        }
    }
}
