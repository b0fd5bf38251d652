/*
 * Plain holder for a named rectangle given by float offset and size.
 */
package com.norvelin.skysafari;

public class TelescopeField {
    String name;
    float offsetX;
    float offsetY;
    float width;
    float height;
}
