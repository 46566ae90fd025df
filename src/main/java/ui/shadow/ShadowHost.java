/*
 * Contract for a view that shows a painted shadow background with padding.
 */
package ui.shadow;

import android.graphics.drawable.Drawable;

public interface ShadowHost {
    boolean isShadowEnabled();
    void setShadowBackground(Drawable drawable);
    void setPadding(int left, int top, int right, int bottom);
}
