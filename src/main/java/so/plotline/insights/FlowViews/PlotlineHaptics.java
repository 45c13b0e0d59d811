/*
 * Wraps the device Vibrator to play a flow step's haptic pattern. Either constructor keeps the
 * vibrator and settings only when haptics are enabled, the device is on API 23 or later and the
 * permission check passes. Otherwise both fields stay null and vibrate and stop do nothing. Errors
 * during construction are only logged.
 */
package so.plotline.insights.FlowViews;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import so.plotline.insights.Helpers.DebugHelper;
import so.plotline.insights.Models.FlowStep;
import so.plotline.insights.Models.HapticSettings;

public class PlotlineHaptics{
    Vibrator vibrator;
    HapticSettings hapticSettings;

    public PlotlineHaptics(Context context, FlowStep flowStep){
        try {
            if (flowStep == null || flowStep.hapticSettings == null || !flowStep.hapticSettings.isHapticEnabled)
                return;
            if (flowStep == null || flowStep.hapticSettings == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasHapticPermission(context)) {
                    vibrator = context.getSystemService(Vibrator.class);
                    hapticSettings = flowStep.hapticSettings;
                }
            }
        }catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
    }


    /**
     * Applies the same gating as the FlowStep constructor, for settings passed in directly.
     */
    public PlotlineHaptics(Context context, HapticSettings hapticSettings){
        try {
            if (hapticSettings == null || !hapticSettings.isHapticEnabled)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (hasHapticPermission(context)) {
                    vibrator = context.getSystemService(Vibrator.class);
                    this.hapticSettings = hapticSettings;
                }
            }
        }catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Below API 29 this reports true without checking; from API 29 it checks the VIBRATE
     * permission.
     */
    public boolean hasHapticPermission(Context context){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int permissionCheck = context.checkSelfPermission("android.permission.VIBRATE");
            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * Plays pattern as waveform timings with the matching amplitude for each entry, and only on
     * API 29 or later. When repeat is set the waveform loops from index 1 of the pattern until
     * stop is called; otherwise it plays once.
     */
    public void vibrate() {
        try {
            if (hapticSettings == null || !hapticSettings.isHapticEnabled)
                return;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (vibrator != null && hapticSettings != null) {
                    VibrationEffect vibrationEffect = null;

                    vibrationEffect = VibrationEffect.createWaveform(
                            hapticSettings.pattern,
                            hapticSettings.amplitude,
                            hapticSettings.repeat ? 1 : -1);
                    if (vibrationEffect != null) {
                        vibrator.vibrate(vibrationEffect);
                    }
                }
            }
        }catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
    }

    /**
     * Cancels any vibration, including a repeating one started by vibrate.
     */
    public void stop(){
        try {
            if (hapticSettings == null || !hapticSettings.isHapticEnabled)
                return;

            if(vibrator != null){
                vibrator.cancel();
            }
        }catch (Exception e){
            DebugHelper.printStackTrace(e);
        }
    }
}
