/*
 * A mutable two-component float vector. add, subtract and scale change this vector in place, and
 * their one-argument forms apply the same amount to both components. Particle uses it for
 * positions, velocities and touch offsets.
 */
package elretro.touchpad;

/**
 * vector2 class
 */
public class Vector2
{
    /**
     * Public and changed directly by callers.
     */
    public float x, y;

    public Vector2(float x, float y)
    {
        this.x = x;
        this.y = y;
    }

    public String toString() { return x + Vector2.decode("") + y; }

    public void add(float amount)
    {
        add(amount, amount);
    }

    public void add(float x, float y)
    {
        this.x += x;
        this.y += y;
    }

    public float length()
    {
        return (float) Math.sqrt(x * x + y * y);
    }

    public void subtract(float amount)
    {
        subtract(amount, amount);
    }

    public void subtract(float x, float y)
    {
        this.x -= x;
        this.y -= y;
    }

    public void scale(float amount)
    {
        scale(amount, amount);
    }

    public void scale(float x, float y)
    {
        this.x *= x;
        this.y *= y;
    }

    public Vector2 normalize()
    {
        // The reciprocal is taken once and then multiplied into both components.
        double length = 1 / this.length();

        x *= length;
        y *= length;

        // The vector itself is already normalized; the returned copy is a separate object.
        return new Vector2(x, y);
    }

    // Decodes a string, alternating two XOR keys starting from the last character
    public static String decode(final String sequence)
    {
        // Works like BackgroundGrid.decode but with a different key pair, so a string meant for
        // one decoder does not decode correctly with the other.
        final char[] decoded = new char[sequence.length()];

        for (int i = decoded.length - 1; i >= 0; i--)
        {
            decoded[i] = (char) (sequence.charAt(i) ^ ((decoded.length - 1 - i) % 2 == 0 ? 0x16 : 0x2d));
        }

        return new String(decoded);
    }
}
