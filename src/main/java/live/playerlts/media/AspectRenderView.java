package live.playerlts.media;

import android.content.Context;
import android.view.SurfaceView;

/**
 * The surface the video is shown on. It measures itself for the chosen aspect ratio inside the size it is
 * given: 3 fills that size, 4 is the largest 16:9 box in it and 5 the largest 4:3 box (1000x1000 at 16:9
 * gives 1000x562).
 */
public class AspectRenderView extends SurfaceView {
    public static final int RATIO_FIT_PARENT = 3;
    public static final int RATIO_16_9 = 4;
    public static final int RATIO_4_3 = 5;
    private int aspectRatio = RATIO_FIT_PARENT;

    public AspectRenderView(Context context) {
        super(context);
    }

    public void setAspectRatio(int aspectRatio) {
        this.aspectRatio = aspectRatio;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (aspectRatio == RATIO_16_9 || aspectRatio == RATIO_4_3) {
            float ratio = aspectRatio == RATIO_16_9 ? 16f / 9f : 4f / 3f;
            if (width > height * ratio) {
                width = (int) (height * ratio);
            } else {
                height = (int) (width / ratio);
            }
        }
        setMeasuredDimension(width, height);
    }
}
