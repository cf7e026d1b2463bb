/*
 * Supplies ListView rows for a list of LiveData, each showing a preview image, the name and the
 * subName. The preview is loaded by Picasso through SquadTransformation. Rows are recycled through
 * convertView. The adapter keeps the caller's list reference, so changes to that list appear once
 * the list view refreshes.
 */
package com.torrovia.russiatv.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.torrovia.russiatv.R;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.utils.SquadTransformation;

import java.util.List;

public class EfirAdapter extends BaseAdapter {

    private Context mContext;
    private List<LiveData> list;

    public EfirAdapter(Context context, List<LiveData> list ){
        this.mContext = context;
        this.list = list;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            LayoutInflater inflater = LayoutInflater.from(mContext);
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied to the row.
            convertView = inflater.inflate(R.layout.item_efir, null);
        }

        final LiveData model = list.get(position);

        ImageView image = (ImageView) convertView.findViewById(R.id.preview);
        Picasso.with(mContext)
                .load(model.imageSrc)
                .transform(new SquadTransformation())
                .into(image);

        // Both typefaces are loaded from assets again on every getView call, including for
        // recycled rows.
        Typeface faceLigth = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeueCyr-Light.otf");
        Typeface faceMedium = Typeface.createFromAsset(mContext.getAssets(), "HelveticaNeueCyr-Roman.otf");

        TextView tvName = (TextView) convertView.findViewById(R.id.chanel);
        tvName.setText(model.name);
        tvName.setTypeface(faceLigth);

        TextView tvSubName = (TextView) convertView.findViewById(R.id.name);
        tvSubName.setText(model.subName);
        tvSubName.setTypeface(faceMedium);

        return convertView;
    }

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
        // Every item reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

}
