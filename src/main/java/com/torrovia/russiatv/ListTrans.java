/*
 * Drives the broadcast list: loadList fetches all entries through RequestToApi, keeps those not
 * flagged as channels and binds them to a fresh TransAdapter, and update binds a given list as is.
 * Both show an empty-list label in place of the list when the adapter has no rows. A pull to
 * refresh reloads the list. A tap does something only when the row's broadcast is live: the stored
 * reminder for it is deleted, PlayerActivity opens in live fullscreen mode, and an analytics event
 * is sent.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torrovia.russiatv.adapter.TransAdapter;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.api.RequestToApi;
import com.torrovia.russiatv.api.TorroviaModel;
import com.torrovia.russiatv.utils.AlertMessage;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class ListTrans {

    private TransAdapter adapter;
    private ListView listView;
    private LiveData model;
    private Context mContext;
    private Activity mActivity;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView textView;
    
    public ListTrans(Activity activity, View layout) {
    	
    	mContext = activity.getApplicationContext();
    	mActivity = activity;
    	
    	progressBar = (ProgressBar) layout.findViewById(R.id.progressBarTrans);
    	listView = (ListView) layout.findViewById(R.id.listTrans);
        textView = (TextView) layout.findViewById(R.id.textEnptyList);
        
        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout2);
        
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadList();
			}
		});
        
        // Keeps focus on whole rows rather than on views inside them.
        listView.setItemsCanFocus(false);
        
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				
				model = (LiveData) parent.getAdapter().getItem(position);
				
				Log.d("remote_live_id", ""+model.idLive);
				// Taps on rows that are not live are ignored.
				if(model.isLive) {
					
					Log.d("remote_live_id", ""+model.idLive);
					
					// Opening a live broadcast removes its stored reminder through StorageData
					// before the player starts.
					StorageData.deleteReminde(mContext, model);
					Data.isAdvShow = false;
					openVideoActivity();
				}
			}
		});
        
        if (!Utils.isOnline(mContext)) {
    		progressBar.setVisibility(View.GONE);
    	}
    }
    
    private void openVideoActivity() {
    	
    	Log.d("id_live", model.idLive);
    	
		Intent intent = new Intent(mContext, PlayerActivity.class);
		intent.putExtra("remote_live_id", model.idLive);
		intent.putExtra("title", model.name);
		intent.putExtra("type", TorroviaModel.LIVE_FULLSCREEN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		// The analytics label joins the LIVE_ID prefix with the broadcast's id.
		Analitics.eventSend(mContext, Analitics.OPEN_TRANS, Analitics.LIVE_ID+model.idLive);
    }
    
    public void update(List<LiveData> list) {
    	swipeRefreshLayout.setRefreshing(true);
		
    	adapter = new TransAdapter(mActivity, list);
    	
        listView.setAdapter(adapter);
        
        progressBar.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);
        
        // When the adapter has zero rows, the placeholder text is shown and the list is hidden;
        // otherwise the reverse.
        if (adapter.getCount() == 0) {
        	textView.setVisibility(View.VISIBLE);
        	listView.setVisibility(View.GONE);
        } else {
        	listView.setVisibility(View.VISIBLE);
        	textView.setVisibility(View.GONE);
        }
	}

    public void loadList() {
		
    	swipeRefreshLayout.setRefreshing(true);
    	
		RequestToApi requestToApi = new RequestToApi();
		requestToApi.getList(mContext, new RequestToApi.OnCompliteLoad() {
			@Override
			public void compliteLoad(List<LiveData> list) {
				// Channel entries are left out; only entries whose isChannel is false are kept for
				// this list.
				List<LiveData> temp = new ArrayList<LiveData>();
				
				for (LiveData data: list) {
					if (!data.isChannel)
					{
						Log.d("t1t1", data.timeStart);
						temp.add(data);
					}
				}
				
				adapter = new TransAdapter(mActivity, temp);
		    	
		        listView.setAdapter(adapter);
		        progressBar.setVisibility(View.GONE);
		        
		        swipeRefreshLayout.setRefreshing(false);
		        
		        // Same empty-list switch as in update: zero kept entries shows the placeholder
		        // text instead of the list.
		        if (adapter.getCount() == 0) {
		        	textView.setVisibility(View.VISIBLE);
		        	listView.setVisibility(View.GONE);
		        } else {
		        	listView.setVisibility(View.VISIBLE);
		        	textView.setVisibility(View.GONE);
		        }
			}

			@Override
			public void error(String error) {
				// On error the refresh indicator and the progress bar stop, so a pull can retry.
				Log.d(error);
				progressBar.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
				new AlertMessage(mActivity, error);
			}
			
		});
    }
    
    /**
     * Hides only the list; the placeholder text and progress bar keep their current state.
     */
    public void disconect() {
    	listView.setVisibility(View.GONE);
    }
    
}
