// Stand-in for the beauty library's colour filter description, as read from its JSON file.
package com.tormeria.beautylibrary.filter.glfilter.color.bean;

public class ColorFilterData {

    public int filterType;
    public String name;
}
