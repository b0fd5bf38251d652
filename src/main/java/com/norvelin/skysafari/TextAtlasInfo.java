/*
 * Plain holder for a texture ID and sizes, per-character float arrays, and font ascent and
 * descent.
 */
package com.norvelin.skysafari;

public class TextAtlasInfo {
    int textureID;
    int textureWidth;
    int textureHeight;
    int width;
    int height;
    float charWidths[];
    float charHeights[];
    float charXs[];
    float charYs[];
    float fontAscent;
    float fontDescent;
} // class TextAtlasInfo
