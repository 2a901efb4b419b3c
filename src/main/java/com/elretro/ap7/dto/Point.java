/*
 * Holds a position and a half-size: the constructor halves width and height, so a width of 10 is
 * stored as 5.
 */
package com.elretro.ap7.dto;

public class Point {
    public float x;
    public float y;
    public float width;
    public float height;

    public Point(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width/2;
        this.height = height/2;
    }
}
