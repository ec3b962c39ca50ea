// Stand-in for the beauty library's sticker description.
package com.tormeria.beautylibrary.filter.glfilter.stickers.bean;

public class StickerData {

    public String name;
}
