package com.galratix.ColorNo33_dog.galratixColorByNumber;

/**
 * Holds four string fields that start empty rather than null.
 */
public class FigureInfo {
    public String primary = "";
    public String secondary = "";
    public String tertiary = "";
    public String quaternary = "";
}
