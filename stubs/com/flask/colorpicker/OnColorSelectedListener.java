/* Stand-in for the QuadFlask colour picker (not served by any registry here): a palette dialog; see README. */
package com.flask.colorpicker;

public interface OnColorSelectedListener {
    void onColorSelected(int selectedColor);
}
