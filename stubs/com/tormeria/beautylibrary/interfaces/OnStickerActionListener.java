// Stand-in for the beauty library's sticker action callback.
package com.tormeria.beautylibrary.interfaces;

public interface OnStickerActionListener {

    void OnStickerAction(int action);
}
