package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for android-gif-drawable's GifImageView, whose decoder is native Android code that
 * can't load here: an ImageView that shows the image still.
 */
public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
