// Stand-in for the beauty library's colour filter file reader: parses the JSON description.
package com.tormeria.beautylibrary.resource;

import com.tormeria.beautylibrary.filter.glfilter.color.bean.ColorFilterData;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ColorFilterJsonParser {

    private ColorFilterJsonParser() {
    }

    /** IOException when the file cannot be read, JSONException when it is not a JSON object. */
    public static ColorFilterData parse(String path) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        JSONObject json = new JSONObject(text);
        ColorFilterData data = new ColorFilterData();
        data.filterType = json.optInt("filterType", 0);
        data.name = json.optString("name");
        return data;
    }
}
