/*
 * Bridges the plugin to the Unity player through reflection. The constructor looks up UnityPlayer,
 * its currentActivity field and its UnitySendMessage method once, and later calls use whatever was
 * found. getActivity prefers Unity's current activity and falls back to the public _activity
 * field. runSafelyOnUiThread posts work to that activity and skips the work when there is none.
 * UnitySendMessage delivers messages to the Unity object named HeartRatePlugin, or shows a toast
 * and logs them when Unity is absent.
 */
package com.zalnobex.androidheartratepluginmulti;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PluginBase {

    protected static final String TAG = "PluginBase";

    private static HeartRatePlugin _instance;
    /**
     * Created on the first call and reused afterwards.
     */
    public static HeartRatePlugin instance() {
        if (null == _instance) {
            _instance = new HeartRatePlugin();
        }

        return _instance;
    }

    private Class<?> _unityPlayerClass;
    private Field _unityPlayerActivityField;
    private Method _unitySendMessageMethod;
    public Activity _activity;

    public PluginBase()
    {
        // A failed lookup leaves its own field and every later one null, which the other methods
        // treat as Unity being absent.
        try {
            _unityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
            _unityPlayerActivityField = _unityPlayerClass.getField("currentActivity");
            _unitySendMessageMethod = _unityPlayerClass.getMethod("UnitySendMessage", String.class, String.class, String.class);
        }
        catch(ClassNotFoundException e) {
            Log.i(TAG, "could not find UnityPlayer class: " + e.getMessage());
        }
        catch(NoSuchFieldException e){
            Log.i(TAG, "could not find currentActiviy field: " + e.getMessage());
        }
        catch(Exception e) {
            Log.i(TAG, "unknow exception occured locating getActivity(): " + e.getMessage());
        }
    }

    protected Activity getActivity()
    {
        if(_unityPlayerActivityField != null)
        {
            try {
                // currentActivity is static, so the object argument is ignored.
                Activity activity = (Activity)_unityPlayerActivityField.get(_unityPlayerClass);
                if(activity == null) {
                    Log.e(TAG, "Unity Activity does not exist");
                }
                // A null Unity activity is returned as is, without falling back to _activity; the
                // fallback is used only when the field is missing or reading it throws.
                return activity;
            } catch(Exception e) {
                Log.i(TAG, "error getting current Activity: " + e.getMessage());
            }
        }

        return _activity;
    }

    protected void UnitySendMessage(String method, String message) {
        if(message == null) {
            // Null becomes empty, so the reflective call always receives a string.
            message = "";
        }
        if(_unitySendMessageMethod != null) {
            try {
                // The receiver is null because UnitySendMessage is static. Failures are only
                // logged, so the message is dropped.
                _unitySendMessageMethod.invoke(null, "HeartRatePlugin", method, message);
            } catch (IllegalArgumentException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (IllegalAccessException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            } catch (InvocationTargetException e) {
                Log.i(TAG, "could not find UnitySendMessage method: " + e.getMessage());
            }
        }
        else {
            Toast.makeText(getActivity(), "UnitySendMessage:\n" + method + "\n" + message, Toast.LENGTH_LONG).show();
            Log.i(TAG, "UnitySendMessage: HeartRatePlugin, " + method + ", " + message);
        }
    }

    protected void runSafelyOnUiThread(Runnable toRun) {
        runSafelyOnUiThread(toRun, "");
    }

    protected void runSafelyOnUiThread(Runnable toRun, String functionWhereActivityNeeded) {
        Activity activity = getActivity();
        if(activity == null) {
            Log.e(TAG, "no Activity to run " + functionWhereActivityNeeded + " on, skipped");
            return;
        }
        activity.runOnUiThread(toRun);
    }
}
