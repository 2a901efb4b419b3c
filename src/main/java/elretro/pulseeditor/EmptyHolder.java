/*
 * Declares a package-private class with no members or behavior.
 */
package elretro.pulseeditor;

class EmptyHolder
{
}
