/* Stand-in for the QuadFlask colour picker (not served by any registry here): a palette dialog; see README. */
package com.flask.colorpicker;

/** The picker's wheel; the stand-in shows every type as a palette of hues. */
public class ColorPickerView {
    public enum WHEEL_TYPE {
        FLOWER, CIRCLE
    }
}
