/*
 * A plain mutable holder for one action button's label, icons and click listener.
 */
package ru.selrevio;

import android.graphics.drawable.Drawable;
import android.view.View;

public class ActionButtonModel {
    public String name;
    public int resId;
    public Drawable drawable;
    public int resIdAction;
    public Drawable drawableAction;
    public View.OnClickListener onClickListener;
}
