package elretro.touchpad;

/**
 * Placeholder
 */
class Placeholder
{
}
