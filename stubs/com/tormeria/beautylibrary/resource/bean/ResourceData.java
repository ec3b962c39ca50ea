// Stand-in for the beauty library's resource entry: names the file that holds a resource.
package com.tormeria.beautylibrary.resource.bean;

public class ResourceData {

    private final String fileName;

    public ResourceData(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
