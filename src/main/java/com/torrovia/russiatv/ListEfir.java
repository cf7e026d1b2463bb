/*
 * Drives the channel list: loadList fetches all entries through RequestToApi, keeps those flagged
 * as channels and binds them to a fresh EfirAdapter, while update binds a given list unfiltered. A
 * pull to refresh reloads the list. Tapping a row that carries an error message shows the message
 * in a dialog instead of opening the row. When that error is the region one, the device IP is also
 * reported to analytics. Any other row starts PlayerActivity in TV fullscreen mode, and the last
 * tapped row is kept in model for openVideoActivity to read.
 */
package com.torrovia.russiatv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.torrovia.russiatv.adapter.EfirAdapter;
import com.torrovia.russiatv.api.LiveData;
import com.torrovia.russiatv.api.RequestIp;
import com.torrovia.russiatv.api.RequestToApi;
import com.torrovia.russiatv.api.TorroviaModel;
import com.torrovia.russiatv.utils.AlertMessage;
import com.torrovia.russiatv.utils.Analitics;
import com.torrovia.russiatv.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import trikita.log.Log;

public class ListEfir {
	
	private static final String TAG = "AdflectoMediator";
    private EfirAdapter adapter;
    private ListView listView;
    private LiveData model;
    private Context mContext;
    /**
     * The application context is used for resources and for starting activities; the Activity is
     * kept for dialogs, which need an activity window.
     */
    private Activity mActivity;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private AlertDialog.Builder builder;

    public ListEfir(Activity activity, View layout) {
    	this.mContext = activity.getApplicationContext();
    	this.mActivity = activity;
    	listView = (ListView) layout.findViewById(R.id.listEfir);
    	progressBar = (ProgressBar) layout.findViewById(R.id.progressBarEfir);
    	
    	swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadList();
			}
		});
        
        // One builder is reused for every error dialog; each call to show creates a new dialog
        // from the builder's current title and message.
        builder = new AlertDialog.Builder(mActivity);
        
    	listView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d("", "itemClick: position = " + position + ", id = " + id);
				model = (LiveData) parent.getItemAtPosition(position);
				// элемент с ошибкой не открывается, показываем текст ошибки
				if (model != null && model.error != null && !model.error.equals("")) {
					
					builder.setTitle("")
					       .setMessage(model.error)
					       .setPositiveButton("OK", null)
					       .show();
					
					// Only the region error triggers an IP lookup. The IP is sent to analytics
					// once it arrives and is ignored when null.
					if (model.error.equals( mContext.getResources().getString(R.string.error_region) )) {
						new RequestIp(mContext, new RequestIp.OnComplete() {
							@Override
							public void completeLoad(String ip) {
								if (ip != null) {
									Log.i("", "IP "+ip);
									Analitics.eventSend(mContext, Analitics.UI_ACTION, Analitics.ERROR_REGION, ip);
								}
								
							}
						});
						
					}
					return;
				}
				
				if (model == null)
					return;
				
				
				Data.isAdvShow = false;
				openVideoActivity();
			}
		});
    	
    	// The constructor starts no load itself; when offline, the progress bar is hidden so no
    	// loading state is shown.
    	if (!Utils.isOnline(mContext)) {
    		progressBar.setVisibility(View.GONE);
    	}
    }
    
    private void openVideoActivity() {
		Intent intent = new Intent(mContext, PlayerActivity.class);
		intent.putExtra("remote_live_id", model.idLive);
		intent.putExtra("title", model.name);
		intent.putExtra("type", TorroviaModel.TV_FULLSCREEN);
		// The activity is started from the application context, which Android allows only with
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
		Analitics.eventSend(mContext, Analitics.OPEN_CHANEL, model.name);
    }
 
	public void loadList() {
		swipeRefreshLayout.setRefreshing(true);
		
		RequestToApi requestToApi = new RequestToApi();
		requestToApi.getList(mContext, new RequestToApi.OnCompliteLoad() {
			@Override
			public void compliteLoad(List<LiveData> list) {
				// Entries whose isChannel is false are dropped here, and a new adapter replaces
				// the old one on each load.
				List<LiveData> temp = new ArrayList<LiveData>();
			
				for (LiveData data: list) {
					if (data.isChannel)
						temp.add(data);
				}
				
				adapter = new EfirAdapter(mContext, temp);
		    	
		        listView.setAdapter(adapter);
		        
		        listView.setVisibility(View.VISIBLE);
		        progressBar.setVisibility(View.GONE);
		        
		        swipeRefreshLayout.setRefreshing(false);
			}

			@Override
			public void error(String error) {
				// The progress bar and refresh indicator stop, so a pull can retry.
				Log.d(error);
				progressBar.setVisibility(View.GONE);
				swipeRefreshLayout.setRefreshing(false);
				
				new AlertMessage(mActivity, error);
			}
			
		});
    }
	
	/**
	 * Hides only the list; the progress bar and refresh indicator keep their current state.
	 */
	public void disconect() {
		listView.setVisibility(View.GONE);
	}
	
	/**
	 * Binds the given list as is, without the isChannel filter that loadList applies. The refresh
	 * indicator is switched on and off within the same call.
	 */
	public void update(List<LiveData> list) {
		swipeRefreshLayout.setRefreshing(true);
		
		adapter = new EfirAdapter(mContext, list);
    	
        listView.setAdapter(adapter);
        
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        
        swipeRefreshLayout.setRefreshing(false);
	}

}
