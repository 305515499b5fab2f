/*
 * Routes audio input through a Bluetooth hands-free headset and takes the route down again. start
 * checks available and then takes one of two paths: on API 31 and later it selects the headset as
 * the communication device through reflection, and on older versions it starts SCO and waits for
 * the connected broadcast. The volatile flag on records whether the channel is up, and start,
 * offNow, isOn, info and stopSoon all read or write it. stopSoon schedules offNow on the main
 * looper after a delay, and a start within that delay cancels it and reuses the live channel.
 */
package pro.seldevan.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Активация Bluetooth-микрофона (hands-free / SCO профиль).
 *  Если гарнитура hands-free недоступна или подключение
 *  не прошло за таймаут — false. */
final class BtMic {
    private BtMic() {}
    /**
     * Main-looper handler that runs the delayed offR; start, stopSoon and offNow each remove any
     * pending offR from it first.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Application context saved by start, so that offR, which has no caller context, can pass it
     * to offNow; it stays null until the first start.
     */
    private static Context app;

    /**
     * Returns true only if the platform reports SCO usable outside a call and at least one input
     * device has type TYPE_BLUETOOTH_SCO; any exception yields false.
     */
    static boolean available(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (!am.isBluetoothScoAvailableOffCall()) return false;
            // Есть ли вообще устройство ввода hands-free (BT-гарнитура).
            AudioDeviceInfo[] ins = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo d : ins)
                if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /**
     * Volatile so a value written in start or offNow on one thread is seen by isOn, info and
     * stopSoon on another.
     */
    private static volatile boolean on;

    /** BT-микрофон сейчас включён. */
    static boolean isOn() { return on; }

    /** Включить hands-free-канал (блокирующе, до timeoutMs). true — канал
     *  поднят; при любой неудаче канал выключается. */
    static boolean start(Context ctx, int timeoutMs) {
        app = ctx.getApplicationContext();
        main.removeCallbacks(offR);       // новый запуск отменяет запланированное выключение
        // Example: stopSoon at t=0 posts offR for t=1200 ms; a start at t=500 removes it above and
        // returns here with the channel still up.
        if (on) return true;              // канал ещё жив — повторно не поднимаем
        if (!available(ctx)) return false;
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            // Android 12+: явно переводим канал связи на BT-гарнитуру;
            // снимается через clearCommunicationDevice().
            if (Build.VERSION.SDK_INT >= 31) {
                // Looked up by reflection, so a missing method throws and the outer catch turns
                // that into offNow and false.
                Method getDev = AudioManager.class.getMethod("getAvailableCommunicationDevices");
                Method setDev = AudioManager.class.getMethod("setCommunicationDevice", AudioDeviceInfo.class);
                @SuppressWarnings("unchecked")
                List<AudioDeviceInfo> devs = (List<AudioDeviceInfo>) getDev.invoke(am);
                AudioDeviceInfo bt = null;
                for (AudioDeviceInfo d : devs) if (d.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) { bt = d; break; }
                // Returns before the mode is changed, so there is nothing to undo.
                if (bt == null) return false;
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                // Boolean.TRUE.equals treats a null result from invoke as failure.
                boolean ok = Boolean.TRUE.equals(setDev.invoke(am, bt));
                if (!ok) { am.setMode(AudioManager.MODE_NORMAL); return false; }
                on = true;
                // on is set before the pause, so the call blocks for 400 ms, or for timeoutMs if
                // that is smaller, then reports success without checking the route again.
                Thread.sleep(Math.min(timeoutMs, 400));
                return true;
            }
            // Старый путь: ждём broadcast о подключении SCO с таймаутом.
            final CountDownLatch up = new CountDownLatch(1);
            BroadcastReceiver r = new BroadcastReceiver() {
                public void onReceive(Context c, Intent i) {
                    int st = i.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
                    if (st == AudioManager.SCO_AUDIO_STATE_CONNECTED) up.countDown();
                }
            };
            // Registered before startBluetoothSco so a connected broadcast sent right after the
            // request is not lost.
            ctx.getApplicationContext().registerReceiver(r,
                new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
            try {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
                // await returns false after timeoutMs without a connected broadcast; an interrupt
                // throws InterruptedException into the outer catch.
                on = up.await(timeoutMs, TimeUnit.MILLISECONDS);
            } finally {
                // Runs on success, timeout and exception alike, so the receiver does not outlive
                // this call.
                try { ctx.getApplicationContext().unregisterReceiver(r); } catch (Throwable ig) {}
            }
            // A timeout leaves SCO requested and the mode set to communication, so offNow undoes
            // both before false is returned.
            if (!on) offNow(ctx);
            return on;
        } catch (Throwable e) {
            offNow(ctx);              // выключить, даже если канал уже успел включиться
            return false;
        }
    }

    /** Снимок аудио-состояния в JSON. */
    static String info(Context ctx) {
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            StringBuilder outs = new StringBuilder();
            for (AudioDeviceInfo d : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                if (outs.length() > 0) outs.append(',');
                outs.append(d.getType());
            }
            // Built by concatenation, so the numbers and booleans appear as bare JSON literals,
            // and the output types form an integer array; any exception returns {}.
            return "{\"music\":" + am.getStreamVolume(AudioManager.STREAM_MUSIC)
                + ",\"music_max\":" + am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                + ",\"mode\":" + am.getMode()
                + ",\"sco\":" + am.isBluetoothScoOn()
                + ",\"bt_mic\":" + on
                + ",\"a2dp\":" + am.isBluetoothA2dpOn()
                + ",\"outs\":[" + outs + "]}";
        } catch (Throwable e) { return "{}"; }
    }

    private static final Runnable offR = new Runnable() { public void run() { offNow(app); } };

    /** Отложенно выключить канал, если до тех пор не начался новый запуск. */
    static void stopSoon() { if (on) { main.removeCallbacks(offR); main.postDelayed(offR, 1200L); } }

    static void offNow(Context ctx) {
        main.removeCallbacks(offR);
        if (ctx == null) return;
        try {
            AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            if (Build.VERSION.SDK_INT >= 31) {
                try { AudioManager.class.getMethod("clearCommunicationDevice").invoke(am); }
                catch (Throwable ig) {}
            }
            // stopBluetoothSco runs even when SCO is not reported on, which covers a request that
            // never connected.
            try { if (am.isBluetoothScoOn()) am.setBluetoothScoOn(false); am.stopBluetoothSco(); } catch (Throwable ignored) {}
            // Вернуть обычный режим, если канал был включён или режим остался разговорным.
            if (on || am.getMode() == AudioManager.MODE_IN_COMMUNICATION)
                am.setMode(AudioManager.MODE_NORMAL);
        } catch (Throwable ignored) {}
        // Cleared last, after the mode check above has read the previous value.
        on = false;
    }
}
