/*
 * Polls connectivity once a second, passing LBUtils.isInternetOn to the registered listener on
 * each tick. startListener creates the Handler and runs the first check at once; each tick then
 * reschedules itself. stopListener does nothing until startListener has created the handler.
 */
package ru.selrevio;

import android.content.Context;
import android.os.Handler;

public class CheckerInternet {
    private InternetListener internetListener;
    private final Context mContext;

    public CheckerInternet(Context context)
    {
        this.mContext = context;
    }

    Runnable mStatusChecker = new Runnable() {
        @Override
        public void run() {
            try
            {
                if(internetListener != null)
                    internetListener.internetListener(LBUtils.isInternetOn(mContext));
            }
            finally
            {
                // Rescheduling in finally keeps the loop going even when the listener throws,
                // though the exception still propagates from that tick.
                handler.postDelayed(mStatusChecker, 1000);
            }
        }
    };
    private Handler handler;
    interface InternetListener {
        void internetListener(boolean isOnline);
    }

    public void setInternetListener(InternetListener internetListener) {
        this.internetListener = internetListener;
    }

    public void startListener() {
        // The Handler binds to the calling thread's Looper, so startListener must run on a thread
        // that has one, such as the main thread.
        handler = new Handler();
        mStatusChecker.run();
    }

    public void stopListener()
    {
        if(handler != null)
            handler.removeCallbacks(mStatusChecker);
    }

}
