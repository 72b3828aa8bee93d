/*
 * Creates, styles and installs the buttons of a SegmentedControlView. TextButtonBuilder makes text
 * radio buttons, and its finish passes them to shapeButtons, which picks each background by
 * position from an Appearance. replaceButtons then swaps them into the control with equal widths.
 * AppearanceBuilder fills an Appearance from resource ids and returns copies of it.
 */
package common.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;

public class SegmentedControlViewUtil {

    @TargetApi(16)
    private static void setButtonBackground(View button, Drawable background) {
        if(background != null) {
            if (Build.VERSION.SDK_INT >= 16) {
                button.setBackground(background);
            } else {
                button.setBackgroundDrawable(background);
            }
        }
    }

    public static void replaceButtons(SegmentedControlView segmentedControl, List<RadioButton> newSet) {
        // Existing children are removed first, then the new buttons are added in list order.
        segmentedControl.removeAllViews();
        // Zero width with weight 1 gives every button an equal share of the control's width.
        RadioGroup.LayoutParams rprms = new RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.MATCH_PARENT, 1.0f);
        int num = newSet.size();
        for (int i = 0; i < num; ++i) {
            RadioButton button = newSet.get(i);
            segmentedControl.addView(button, i, rprms);
        }
    }

    public static void shapeButtons(SegmentedControlView.Appearance appearance, List<RadioButton> buttons) {
        int num = buttons.size();
        for (int i = 0; i < num; ++i) {
            RadioButton button = buttons.get(i);
            button.setTextColor(appearance.textColor);
            // An empty StateListDrawable replaces the radio indicator, so only the text and
            // background show.
            button.setButtonDrawable(new StateListDrawable());

            Drawable background;
            // With three buttons: 0 gets first, 1 gets intermediate, 2 gets last; with two, first
            // and last; with one, single.
            if (i == 0) {
                background = (num == 1) ? appearance.singleButtonBackground : appearance.firstButtonBackground;
            } else if (i + 1 == num) {
                background = appearance.lastButtonBackground;
            } else {
                background = appearance.intermediateButtonBackground;
            }
            setButtonBackground(button, background);
        }
    }

    public static class AppearanceBuilder {

        private Context context;
        private SegmentedControlView.Appearance appearance;

        public AppearanceBuilder(Context context) {
            this.context = context;
            this.appearance = new SegmentedControlView.Appearance();
        }

        public AppearanceBuilder(Context context, SegmentedControlView.Appearance copy) {
            this.context = context;
            this.appearance = new SegmentedControlView.Appearance(copy);
        }

        /**
         * Returns a copy, so later builder calls do not alter appearances already built.
         */
        public SegmentedControlView.Appearance build() {
            return new SegmentedControlView.Appearance(appearance);
        }

        private Resources getResources() {
            return context.getResources();
        }

        public AppearanceBuilder textColor(int resourceId) {
            // Resources are resolved at call time using the builder's context.
            appearance.textColor = getResources().getColorStateList(resourceId);
            return this;
        }

        public AppearanceBuilder firstButtonBackground(int resourceId) {
            appearance.firstButtonBackground = getResources().getDrawable(resourceId);
            return this;
        }

        public AppearanceBuilder lastButtonBackground(int resourceId) {
            appearance.lastButtonBackground = getResources().getDrawable(resourceId);
            return this;
        }

        public AppearanceBuilder intermediateButtonBackground(int resourceId) {
            appearance.intermediateButtonBackground = getResources().getDrawable(resourceId);
            return this;
        }

        public AppearanceBuilder singleButtonBackground(int resourceId) {
            appearance.singleButtonBackground = getResources().getDrawable(resourceId);
            return this;
        }
    }

    /**
     * Usage example:

     List<RadioButton> buttons = new SegmentedControlViewUtil.TextButtonBuilder(this, mAppearance)
                     .add(0, "Button 0")
                     .add(1, "Button 1")
                     .add(2, "Button 2")
                     .finish();

     SegmentedControlViewUtil.replaceButtons(mSegmentedControl, buttons);
     */

    public static class TextButtonBuilder {

        private Context context;
        /**
         * Kept by reference, not copied, so changes to the caller's Appearance before finish
         * affect the result.
         */
        private SegmentedControlView.Appearance appearance;
        private List<RadioButton> buffer;

        public TextButtonBuilder(Context context, SegmentedControlView.Appearance appearance) {
            this.context = context;
            this.appearance = appearance;
            this.buffer = new ArrayList<RadioButton>();
        }

        /**
         * Overridable hook; by default it creates a button with the small button style attribute.
         */
        protected RadioButton newButton(Context context) {
            return new RadioButton(context, null, android.R.attr.buttonStyleSmall);
        }

        public TextButtonBuilder add(int btnId, CharSequence btnText) {
            RadioButton button = newButton(context);
            // The id is how the RadioGroup identifies which button is checked.
            button.setId(btnId);
            button.setText(btnText);
            this.buffer.add(button);
            return this;
        }

        public List<RadioButton> finish() {
            // Buttons are shaped by their position in the buffer. A copy is returned and the
            // buffer is cleared, so the builder can be reused for a fresh set.
            SegmentedControlViewUtil.shapeButtons(this.appearance, this.buffer);
            List<RadioButton> result = new ArrayList<RadioButton>(this.buffer);
            this.buffer.clear();
            return result;
        }
    }
}
