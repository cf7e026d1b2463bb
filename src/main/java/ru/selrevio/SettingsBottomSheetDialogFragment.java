/*
 * Bottom-sheet settings panel for a video player that offers a quality choice and a radio action.
 * setupDialog inflates the layout, forces the sheet fully open after layout, attaches a callback
 * so that hiding dismisses the dialog, and builds the quality rows. It reads the models once, so
 * setQuality must come before the dialog is set up. Picking a quality stores its id under
 * qualityVideo in shared preferences, tells the quality listener and hides the sheet. Cancelling
 * hides the activity's controller view and returns the main layout to fullscreen.
 */
package ru.selrevio;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torrovia.russiatv.R;
import com.torrovia.russiatv.utils.Utils;

import java.util.List;

import trikita.log.Log;

public class SettingsBottomSheetDialogFragment extends BottomSheetDialogFragment {
    private View contentView;
    private ClickQualityListener clickQualityListener;
    private ClickRadioListener clickRadioListener;

    /**
     * Quality options, read only once while the dialog is being set up; later changes do not
     * rebuild the rows.
     */
    private List<ILBPlayer.QualityModel> quelity;
    private BottomSheetBehavior behavior;

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);
        contentView = View.inflate(getContext(), R.layout.lb_player_bottom_sheet, null);
        dialog.setContentView(contentView);

        // Runs on every layout pass, setting the sheet to expanded with zero peek height so it
        // opens fully rather than partway.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                final BottomSheetDialog dialog = (BottomSheetDialog) getDialog();
                final BottomSheetBehavior behavior = BottomSheetBehavior.from((FrameLayout) dialog.findViewById(R.id.design_bottom_sheet));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setPeekHeight(0);
            }
        });

        // set callback for changes
        behavior = (BottomSheetBehavior) ((CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams()).getBehavior();
        // The behavior is taken from the parent's coordinator layout params, and the
        // hide-to-dismiss callback is attached only when one is present.
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            behavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
        }
        setQualityLayout();
        // The quality row swaps the main level for the list of quality options inside the same
        // sheet.
        contentView.findViewById(R.id.quality).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contentView.findViewById(R.id.level_main).setVisibility(View.GONE);
                contentView.findViewById(R.id.level_quality).setVisibility(View.VISIBLE);
            }
        });
        contentView.findViewById(R.id.radio).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Radio taps do nothing until a listener has been set.
                if (clickRadioListener == null){
                    return;
                }
                clickRadioListener.onClick();
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // On cancel, the controller is hidden and the main layout goes back to immersive
        // fullscreen with the navigation bar hidden.
        getActivity().findViewById(R.id.controller).setVisibility(View.GONE);
        getActivity().findViewById(R.id.main_layout).setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void setQualityLayout() {
        // With a null list or at most two models, the quality row stays hidden and no option rows
        // are built.
        if (quelity == null || quelity.size() <=2) {
                contentView.findViewById(R.id.quality).setVisibility(View.GONE);
                return;
        }
        TextView quality = (TextView) contentView.findViewById(R.id.quality);
        quality.setVisibility(View.VISIBLE);
        // The stored id defaults to 0. The model with the matching id gets the check mark and
        // supplies the row's summary; if none matches, the summary keeps the layout's text.
        int qualityId = Utils.getSharedPreferences(getContext()).getInt("qualityVideo", 0);
        LinearLayout layout = (LinearLayout) contentView.findViewById(R.id.level_quality);
        for (ILBPlayer.QualityModel qualityModel:quelity) {
            if (qualityId == qualityModel.id) {
                // The auto option shows its name alone, while the others get a kbit/s suffix: a
                // model named 1500 reads "Качество: 1500 кбит/сек".
                if (qualityModel.name.equals(LBExoPlayer.AUTO_QUALITY)) {
                    text(quality,"Качество: ", qualityModel.name);
                }else{
                    text(quality,"Качество: ", qualityModel.name+" кбит/сек");
                }
                layout.addView(getTextView(qualityModel.name,qualityModel.id,true));
            }else {
                layout.addView(getTextView(qualityModel.name,qualityModel.id,false));
            }
        }
    }

    private TextView getTextView(String name,final int id, boolean selected) {
        TextView textView = new TextView(getContext());
        textView.setText(name);
        textView.setTextColor(Color.parseColor("#de212121"));
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Resolves the theme's selectableItemBackground so each row shows the standard touch
        // feedback; the TypedArray is recycled once the id is read.
        int[] attrs = new int[]{R.attr.selectableItemBackground /* index 0 */};
        TypedArray ta = getContext().obtainStyledAttributes(attrs);
        int selectableItemBackgroundResourceId = ta.getResourceId(0, 0);
        textView.setBackgroundResource(selectableItemBackgroundResourceId);
        ta.recycle();
        textView.setHeight(LBUtils.dptopx(getContext(),48));
        // Selected rows carry the check icon with a 32 dp gap and 16 dp sides. Unselected rows
        // instead start at 16+32+24 = 72 dp, which keeps the text aligned when the icon is 24 dp
        // wide.
        if (selected) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_done,0,0,0);
            textView.setCompoundDrawablePadding(LBUtils.dptopx(getContext(),32));
            textView.setPadding(LBUtils.dptopx(getContext(),16),0,LBUtils.dptopx(getContext(),16),0);
        }else {
            textView.setPadding(LBUtils.dptopx(getContext(),(16+32+24)),0,LBUtils.dptopx(getContext(),16),0);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("quality", id);
                // commit writes the id at once, before the listener runs. Setting the state to
                // hidden then reaches the sheet callback, which dismisses the dialog.
                Utils.getSharedPreferencesEditor(getContext()).putInt("qualityVideo",id).commit();
                clickQualityListener.onClick(id);
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
        return textView;
    }

    public void setSelectQualityListener(ClickQualityListener clickQualityListener) {
        this.clickQualityListener = clickQualityListener;
    }

    public void setClickRadioListener(ClickRadioListener clickRadioListener) {
        this.clickRadioListener = clickRadioListener;
    }

    public void setQuality(List<ILBPlayer.QualityModel> quelity) {
        this.quelity = quelity;
    }

    /**
     * Whenever the sheet reaches the hidden state, including after a quality pick, the fragment is
     * dismissed.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override public void onSlide(@NonNull View bottomSheet, float slideOffset) {
        }
    };

    /**
     * Joins two colored parts with a space: the label in opaque black and the value in black at
     * 0x8a alpha, about 54 percent.
     */
    public void text (TextView textView, String textStr1, String textStr2) {
        SpannableString spanString = new SpannableString(textStr1);
        spanString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff000000")), 0, textStr1.length(), 0);

        SpannableString spanString2 = new SpannableString(textStr2);
        spanString2.setSpan(new ForegroundColorSpan(Color.parseColor("#8a000000")), 0, textStr2.length(), 0);
        textView.setText(TextUtils.concat(spanString, " ", spanString2));
    }

    /**
     * Receives the chosen quality id, the same value stored under qualityVideo.
     */
    interface ClickQualityListener {
        void onClick(int type);
    }

    interface ClickRadioListener {
        void onClick();
    }

}
