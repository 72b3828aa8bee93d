/*
 * A RadioGroup used as a segmented control. It is laid out horizontally unless XML sets
 * android:orientation. Its Appearance holds the text color and the positional button backgrounds
 * that SegmentedControlViewUtil applies.
 */
package common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioGroup;

public class SegmentedControlView extends RadioGroup {

    public SegmentedControlView(Context context) {
        super(context);
        this.setOrientation(HORIZONTAL);
    }

    public SegmentedControlView(Context context, AttributeSet attribute) {
        super(context, attribute);
        // Reads only android:orientation from the XML attributes, falling back to horizontal.
        TypedArray styled = context.obtainStyledAttributes(attribute, new int[] {android.R.attr.orientation});
        this.setOrientation(styled.getInt(0, HORIZONTAL));
        // The TypedArray must be recycled once its value has been read.
        styled.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    /**
     * Any field may be left null; a null background leaves that button's own background in place.
     */
    public static class Appearance {

        public ColorStateList textColor;
        public Drawable firstButtonBackground;
        public Drawable lastButtonBackground;
        public Drawable intermediateButtonBackground;
        public Drawable singleButtonBackground;

        public Appearance() {
        }

        /**
         * Copies references only, so the copy shares the same ColorStateList and Drawable objects
         * as the source.
         */
        public Appearance(Appearance another) {
            textColor = another.textColor;
            firstButtonBackground = another.firstButtonBackground;
            lastButtonBackground = another.lastButtonBackground;
            intermediateButtonBackground = another.intermediateButtonBackground;
            singleButtonBackground = another.singleButtonBackground;
        }
    }
}
