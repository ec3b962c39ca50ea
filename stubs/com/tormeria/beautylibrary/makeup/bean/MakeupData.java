// Stand-in for the beauty library's makeup description.
package com.tormeria.beautylibrary.makeup.bean;

public class MakeupData {

    public String name;
}
