/*
 * Holds one grid entry's figure name, resource id or code, and file path.
 */
package com.galratix.ColorNo33_dog.galratixGridView;

public class GridItem {
    public String name;
    public Integer resId;
    public String path;
    public GridItem() {
        this.name = "";
        this.path = "";
    }
}
