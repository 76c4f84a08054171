package ja.burhanrashid52.photoeditor;

import android.graphics.Paint;
import android.graphics.Path;

/**
 * One finished stroke: copies of its path and paint, so later changes to either don't alter it.
 */
class LinePath {
    private final Path drawPath;
    private final Paint drawPaint;

    LinePath(Path drawPath, Paint drawPaint) {
        this.drawPath = new Path(drawPath);
        this.drawPaint = new Paint(drawPaint);
    }

    Path getDrawPath() {
        return drawPath;
    }

    Paint getDrawPaint() {
        return drawPaint;
    }
}
