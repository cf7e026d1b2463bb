/*
 * Logs each call-state change with the reported number and calls the OnCallState callback given at
 * construction only when the phone starts ringing. Idle and off-hook states are only logged.
 */
package ru.selrevio;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import trikita.log.Log;

public class PhoneListener extends PhoneStateListener {
    private Context context;
    private OnCallState onCallState;

    public PhoneListener(Context context, OnCallState onCallState) {
        Log.d("CallRecorder","PhoneListener constructor");
        this.context = context;
        this.onCallState = onCallState;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_IDLE:
                Log.d("CallRecorder", "CALL_STATE_IDLE", incomingNumber);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Log.d("CallRecorder", "CALL_STATE_OFFHOOK", incomingNumber);
                break;
            case TelephonyManager.CALL_STATE_RINGING:
                Log.d("CallRecorder", "CALL_STATE_RINGING", incomingNumber);
                // The callback gets neither the number nor the state, only the fact that ringing
                // began.
                onCallState.onCall();
                break;
            default:
                break;
        }

    }

    /**
     * Implemented by the owner to react to an incoming ring.
     */
    public interface OnCallState {
        void onCall();
    }
}
