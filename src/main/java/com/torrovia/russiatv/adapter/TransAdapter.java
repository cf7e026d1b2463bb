/*
 * Shows broadcast rows with a preview, date, name and start time, styled one way for live items
 * and another for upcoming ones. For upcoming rows, StorageData.isSetReminde chooses the initial
 * icon. Each row's icon is recorded in okBtn by position, so setEnabledOkBtn can later switch it
 * between the white and black images. CalendarDialog receives this adapter together with the row
 * position. Each row's popup menu opens either the info dialog, kept in the dialog field, or a
 * CalendarDialog.
 */
package com.torrovia.russiatv.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torrovia.russiatv.CalendarDialog;
import com.torrovia.russiatv.R;
import com.torrovia.russiatv.StorageData;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.SquadTransformation;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TransAdapter extends BaseAdapter {

    private Activity mContext;
    private List<LiveData> list;
    public ListView listView;
    private Dialog dialog;
    private Typeface faceLigth;
    private Typeface faceMedium;
    private ImageView close;
    /**
     * Maps a list position to the icon last bound for it. Because rows are recycled, one ImageView
     * can be stored under several positions, and a position that was never shown has no entry.
     */
    private Map<Integer, ImageView> okBtn = new HashMap<Integer, ImageView>();

    /**
     * If pos was never bound, get returns null and this throws NullPointerException. After
     * recycling, the stored icon may currently belong to a different row.
     */
    public void setEnabledOkBtn(int pos, boolean isEnabled){
        if(isEnabled)
            okBtn.get(pos).setImageResource(R.drawable.ok_white);
        else
            okBtn.get(pos).setImageResource(R.drawable.ok_black);
    }

    public TransAdapter(Activity context, List<LiveData> list){
        this.mContext = context;
        this.list = list;

        // The typefaces are created once here and shared by every row and by the info dialog.
        faceLigth = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeueCyr-Light.otf");
        faceMedium = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeueCyr-Roman.otf");
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // The cast assumes this adapter is only attached to a ListView.
        listView = (ListView)parent;
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            convertView = inflater.inflate(R.layout.item_trans, null);
        }

        final LiveData model = list.get(position);
        // For a null element, the view is returned untouched, so a recycled row keeps the previous
        // item's content and listeners.
        if(model != null) {
            ImageView image = (ImageView) convertView.findViewById(R.id.preview);
            Picasso.with(mContext)
                    .load(model.imageSrc)
                    .transform(new SquadTransformation())
                    .into(image);

            ImageView popupMenu = (ImageView) convertView.findViewById(R.id.popupmenu);
            popupMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final PopupMenu popupMenu = new PopupMenu(mContext, v);
                    MenuInflater inflater = popupMenu.getMenuInflater();

                    // Live and upcoming items inflate different menus. onMenuItemClick handles the
                    // info and remember ids and returns false for any other id.
                    if (model.isLive)
                        inflater.inflate(R.menu.live, popupMenu.getMenu());
                    else
                        inflater.inflate(R.menu.no_live, popupMenu.getMenu());

                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        public boolean onMenuItemClick(MenuItem item) {

                            switch (item.getItemId()) {
                                case R.id.info:
                                    callInfoDialog(model);
                                    return true;
                                case R.id.remember:
                                    // position is the final getView argument captured here; it is
                                    // the key that setEnabledOkBtn uses in okBtn.
                                    callCalendarDialog(model, position);
                                    return true;
                            }

                            return false;
                        }
                    });

                    popupMenu.show();
                }
            });

            TextView textView = (TextView) convertView.findViewById(R.id.chanel);
            Log.d("", " date " + model.timeStart);
            // These format patterns follow the device default locale; HH runs from 0 to 23, so
            // midnight shows as 00:00 of its own day.
            String date = new SimpleDateFormat("dd MMMM yyyy").format(new Date(model.timeStart));
            textView.setText(date);
            textView.setTypeface(faceLigth);

            textView = (TextView) convertView.findViewById(R.id.name);
            textView.setText(model.name);
            textView.setTypeface(faceMedium);

            textView = (TextView) convertView.findViewById(R.id.time);
            // The date and time labels both format the same timeStart, so they always describe the
            // same instant.
            date = new SimpleDateFormat("HH:mm").format(new Date(model.timeStart));
            textView.setText(date);
            textView.setTypeface(faceMedium);

            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            // Both branches set the background, icon and name colour, so a recycled row from the
            // other state is fully overwritten.
            if (model.isLive) {
                convertView.setBackgroundResource(0);
                icon.setImageResource(R.drawable.view);

                textView = (TextView) convertView.findViewById(R.id.name);
                textView.setTextColor(mContext.getResources().getColor(R.color.whiteblue));
            } else {
                // Each bind of an upcoming row reloads and parses the stored reminders from
                // SharedPreferences.
                if(StorageData.isSetReminde(mContext, model)) {
                    icon.setImageResource(R.drawable.ok_white);
                } else {
                    icon.setImageResource(R.drawable.ok_black);
                }

                convertView.setBackgroundResource(R.color.grey);
                textView = (TextView) convertView.findViewById(R.id.name);
                textView.setTextColor(mContext.getResources().getColor(R.color.textDisable));
            }

            // Only non-null items are registered, and only after their icon image has been chosen.
            okBtn.put(position, icon);
        }
        return convertView;
    }

    private void callCalendarDialog(LiveData liveData, int position){
        Log.i("", "position " + position);
        CalendarDialog calendarDialog = new CalendarDialog(mContext, liveData, position, TransAdapter.this);
        calendarDialog.show();
    }

    private void callInfoDialog(LiveData liveData){
        // Each call creates a new Dialog and overwrites the field, so clickClose only dismisses
        // the most recent one.
        dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.info_dialog);

        TextView tv = (TextView) dialog.findViewById(R.id.title);
        tv.setTypeface(faceLigth);

        tv = (TextView) dialog.findViewById(R.id.text);
        tv.setText(liveData.name);
        tv.setTypeface(faceMedium);

        Date datetime = new Date(liveData.timeStart);
        tv = (TextView) dialog.findViewById(R.id.date);
        String date1 = new SimpleDateFormat("dd MMMM yyyy").format(datetime);
        tv.setText(date1);
        tv.setTypeface(faceMedium);

        tv = (TextView) dialog.findViewById(R.id.time);
        String time = new SimpleDateFormat("HH:mm").format(datetime);
        tv.setText(time);
        tv.setTypeface(faceLigth);

        TextView cancel = (TextView) dialog.findViewById(R.id.cancel);
        // The cancel text and the close image share one listener.
        cancel.setOnClickListener(clickClose);

        close = (ImageView) dialog.findViewById(R.id.close);
        close.setOnClickListener(clickClose);

        dialog.show();
    }

    View.OnClickListener clickClose = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The isShowing check avoids dismissing twice. An IllegalArgumentException from
            // dismiss, for example when the window is no longer attached, is reported through
            // Analitics instead of crashing.
            if(dialog != null && dialog.isShowing()){
                try{
                    dialog.dismiss();
                }catch (IllegalArgumentException e){
                    Analitics.eventSend(mContext, Analitics.ERROR, "transAdapter " + e.getMessage());
                }

            }
        }
    };

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public LiveData getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, as in EfirAdapter.
        return 0;
    }
}
