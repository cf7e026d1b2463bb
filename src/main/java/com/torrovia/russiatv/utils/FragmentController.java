/*
 * Swaps fragments into R.id.container through a shared static FragmentManager, which must be set
 * before any call. newFragment skips a fragment whose tag (the id) is already visible. Otherwise
 * it posts the replacement to a Handler, so the change runs on a later pass of the current
 * thread's message loop. Without backstack it first pops the whole back stack, so the new fragment
 * becomes the root; with backstack the replace is recorded, so Back returns to the previous
 * fragment.
 */
package com.torrovia.russiatv.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.torrovia.russiatv.R;

import trikita.log.Log;

public class FragmentController {

    public static FragmentManager fragmentManager;
    public static Activity activity;

    public static final String UPDATE = "update";

    public static void newFragment(final Fragment fragment, int id, final boolean backstack) {
        if(isVisibleFragment(id)) {
            return;
        }

        // Int ids become decimal string tags, e.g. 5 becomes "5", so both overloads match the same
        // fragment.
        newFragment(fragment, String.valueOf(id), backstack);
    }

    public static void newFragment(final Fragment fragment, final String id, final boolean backstack) {
        if(isVisibleFragment(id)) {
            return;
        }

        @SuppressLint("HandlerLeak") Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    changeFragment(fragment, id, backstack);
                }
            }
        };
        // The visibility check above runs now, but the replacement runs only after the caller
        // returns to the message loop.
        handler.sendEmptyMessage(1);
    }

    private static void changeFragment(Fragment fragment, String id, boolean backstack) {

        try {
            if (backstack) {
                // commitAllowingStateLoss lets the change go through even after the activity's
                // state was saved, where commit would throw.
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment, id)
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
            } else {
                clearBackStack();
                fragmentManager
                        .beginTransaction()
                        .replace(R.id.container, fragment, id)
                        .commitAllowingStateLoss();
            }
        } catch (IllegalStateException e) {
            // A failed transaction is only logged; the new fragment is then not shown.
            Log.d(e);
        }

    }

    public static boolean isVisibleFragment(int id) {
        Fragment f  = fragmentManager.findFragmentByTag("" + id);
        return f != null && f.isVisible();
    }

    public static boolean isVisibleFragment(String id) {
        Fragment f  = fragmentManager.findFragmentByTag("" + id);
        return f != null && f.isVisible();
    }
    
    public static void clearBackStack() {
        fragmentManager.popBackStack (null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void backFragmet() {
        fragmentManager.popBackStack();
    }
}
