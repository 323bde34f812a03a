package com.galratix.ColorNo33_dog.galratixColorByNumber;

/**
 * One row of the tag file: the figure's tags, its page URL and the credit's name and link. The
 * fields start empty rather than null.
 */
public class FigureInfo {
    public String tags = "";
    public String pageUrl = "";
    public String creditName = "";
    public String creditUrl = "";
}
