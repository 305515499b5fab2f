/*
 * Starts the app with Robolectric as its Android host. The command line is the launch intent:
 *   [ACTION [DATA] [type=MIME] [text=...] [stream=PATH]... [key=value]...]
 * (an ACTION without a dot means pro.seldevan.ACTION). MainActivity is launched with it and its
 * page finishes loading (onPageFinished). Standard input then plays the page: one Bridge call a line,
 * `method arg...`, each argument a JSON value (strings in quotes when they hold spaces), called on
 * the Bridge object that MainActivity registered as "Seldevan". Lines starting with ! play the
 * rest of the device:
 *   !intent ACTION ...   a new intent to the running activity
 *   !pick PATH | !cancel answer the activity started for a result (the file picker; the camera
 *                        saves PATH as its photo)
 *   !file ACCEPT [capture] [multiple]  the page's <input type=file> opens; what the page
 *                        receives is printed as "← file input: ..."
 *   !grant | !deny       answer the permission dialog on show
 *   !started             activities the app started (links, pickers)
 *   !link URL            the page's WebView follows a link
 *   !jobs !services      run the scheduled jobs, start the requested services
 *   !alarms              fire the alarms that are due
 *   !notes               the notifications on show: title | text | action labels
 *   !tap LABEL           tap the notification action with this label
 *   !mic                 someone speaks into the microphone
 *   !heard TEXT          the phone's recogniser heard TEXT
 *   !open                the next activity the app started opens (the ringing screen); its texts
 *   !press TEXT          press the open screen's button whose label contains TEXT; its texts
 *   !wait MS             let the app run
 *   !leave | !return     the user goes to the home screen and comes back (the open screen too)
 *   !backkey ANSWER      Back is pressed and the page's N.back() answers ANSWER (true or false)
 *   !reopen              the user closes the app and opens it again from the launcher
 *   !widget [tap]        the capture widget on the home screen (placed the first time): its texts
 *                        and background colour; tap taps it
 *   !touch TITLE         tap the body of the notification whose title contains TITLE
 *   !media RESOURCES     the page asks the WebView for video and/or audio; what it is granted
 * Whenever the app starts MainActivity while it runs, the running one gets the intent (singleTask).
 * Every return value is printed as "→ value", every N.ev event as "← json".
 */
package pro.seldevan.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.PageView.class, Host.WavExtractor.class, Host.Player.class})
public class Start {
    public static void main(String[] args) {
        System.setProperty("seldevan.start", String.join("\u0001", args));
        org.junit.runner.Result r = new JUnitCore().run(Request.method(Start.class, "run"));
        r.getFailures().forEach(f -> System.out.println("✗ " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** The launch intent from its words. */
    static Intent intent(List<String> w) {
        Intent i = new Intent(Intent.ACTION_MAIN);
        if (w.isEmpty()) return i;
        String act = w.get(0);
        i.setAction(act.contains(".") ? act : "pro.seldevan." + act);
        ArrayList<Uri> streams = new ArrayList<>();
        for (String s : w.subList(1, w.size())) {
            int eq = s.indexOf('=');
            if (eq < 0) { i.setData(Uri.parse(s)); continue; }
            String k = s.substring(0, eq), v = s.substring(eq + 1);
            if ("type".equals(k)) i.setDataAndType(i.getData(), v);
            else if ("text".equals(k)) i.putExtra(Intent.EXTRA_TEXT, v);
            else if ("stream".equals(k)) streams.add(Uri.fromFile(new File(v)));
            else if ("true".equals(v) || "false".equals(v)) i.putExtra(k, Boolean.parseBoolean(v));
            else i.putExtra(k, v);
        }
        if (Intent.ACTION_SEND_MULTIPLE.equals(i.getAction())) i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        else if (!streams.isEmpty()) i.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        return i;
    }

    static List<String> words(String s) {
        List<String> w = new ArrayList<>();
        for (String x : s.trim().split("\\s+")) if (!x.isEmpty()) w.add(x);
        return w;
    }

    /** The running MainActivity, the Bridge it registered, and whether the user has left it. */
    static ActivityController<MainActivity> ctl;
    static Bridge bridge;
    static boolean away;

    /** MainActivity is launched with this intent and its page finishes loading. */
    static void launch(Intent i) {
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        Host.loaded(ctl.get());
        bridge = Host.bridge(ctl.get());
        away = false;
    }

    /** The intents the app started for MainActivity reach the running one, brought to the front; false when none came. */
    static boolean deliver() {
        List<Intent> all = Host.forMain();
        for (Intent i : all) {
            if (away) ctl.restart();
            ctl.newIntent(i);
            if (away) ctl.resume();
            away = false;
        }
        return !all.isEmpty();
    }

    @Test public void run() throws Exception {
        String raw = System.getProperty("seldevan.start", "");
        List<String> args = new ArrayList<>();
        for (String a : raw.split("\u0001")) args.addAll(words(a));
        Host.media();
        launch(intent(args));
        System.out.println("MainActivity open on " + shadowOf(ctl.get().web).getLastLoadedUrl());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("» " + line);
            long settle = 300;
            try {
                if (line.startsWith("!")) settle = device(line);
                else System.out.println("→ " + call(bridge, line));
            } catch (Throwable t) {
                System.out.println("✗ " + (t.getCause() != null ? t.getCause() : t));
            }
            Host.settle(settle, 800);
            while (deliver()) Host.settle(300, 800);
            synchronized (Host.EVENTS) { for (JSONObject e : Host.EVENTS) System.out.println("← " + e); Host.EVENTS.clear(); }
        }
        close();
    }

    /** The user leaves the app: the open screen in front of MainActivity, then MainActivity, pause and stop. */
    static void leave() {
        Host.leaveScreen();
        ctl.pause().stop();
        away = true;
    }

    /** The open screen and MainActivity pause and stop, unless the user left them already, and are destroyed. */
    static void close() {
        if (!away) leave();
        Host.closeScreen();
        ctl.destroy();
    }

    /** One Bridge call: the method with this name and as many parameters as arguments. */
    static Object call(Bridge b, String line) throws Exception {
        JSONTokener t = new JSONTokener(line);
        String name = t.nextValue().toString();
        List<Object> args = new ArrayList<>();
        while (t.more()) { char c = t.nextClean(); if (c == 0) break; t.back(); args.add(t.nextValue()); }
        for (Method m : Bridge.class.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size()) continue;
            Object[] v = new Object[args.size()];
            for (int i = 0; i < v.length; i++) {
                Class<?> p = m.getParameterTypes()[i];
                Object x = args.get(i);
                v[i] = p == String.class ? (x == JSONObject.NULL ? null : x.toString())
                     : p == boolean.class ? Boolean.valueOf(x.toString())
                     : p == int.class ? Integer.valueOf(x.toString())
                     : p == long.class ? Long.valueOf(x.toString()) : x;
            }
            return m.invoke(b, v);
        }
        throw new IllegalArgumentException("no Bridge method " + name + " with " + args.size() + " arguments");
    }

    /** The device's side; returns how long to let the app run afterwards. */
    static long device(String line) throws Exception {
        MainActivity a = ctl.get();
        List<String> w = words(line.substring(1));
        String cmd = w.get(0), rest = line.substring(1).trim().substring(cmd.length()).trim();
        switch (cmd) {
            case "intent": ctl.newIntent(intent(w.subList(1, w.size()))); return 300;
            case "pick": System.out.println("→ " + Host.answer(a, new File(rest))); return 1500;
            case "cancel": System.out.println("→ " + Host.answer(a, null)); return 300;
            case "file":
                System.out.println("→ " + Host.fileInput(a, w.get(1), w.contains("capture"), w.contains("multiple"),
                    got -> System.out.println("← file input: " + (got == null ? null : java.util.Arrays.toString(got)))));
                return 300;
            case "grant": case "deny": System.out.println("→ " + Host.permit(a, "grant".equals(cmd))); return 300;
            case "open": for (String t : Host.open()) System.out.println("→ " + t); return 300;
            case "press": for (String t : Host.press(rest)) System.out.println("→ " + t); return 1000;
            case "started":
                Intent i;
                while ((i = Host.nextStarted()) != null) System.out.println("→ " + i + " " + i.getExtras());
                return 0;
            case "link": System.out.println("→ " + shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, rest)); return 0;
            case "jobs": System.out.println("→ jobs run: " + Host.runJobs()); return 3000;
            case "services": System.out.println("→ services started: " + Host.runServices().size()); return 3000;
            case "alarms": System.out.println("→ alarms fired: " + Host.fireAlarms()); return 500;
            case "notes": for (String n : Host.notes()) System.out.println("→ " + n); return 0;
            case "tap": System.out.println("→ " + Host.tap(rest)); return 1500;
            case "mic": Host.mic(); return 0;
            case "heard":
                Bundle r = new Bundle();
                r.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(rest)));
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(r);
                return 300;
            case "wait": return Long.parseLong(rest);
            case "leave": leave(); return 300;
            case "return": ctl.restart().resume(); Host.returnToScreen(); away = false; return 300;
            case "backkey":
                boolean moved = Host.back(a, rest);
                System.out.println("→ " + (moved ? "the task moved to the back" : "the app stays in front"));
                if (moved) leave();
                return 300;
            case "reopen": close(); launch(intent(List.of())); return 1000;
            case "widget": for (String t : Host.widget("tap".equals(rest))) System.out.println("→ " + t); return 300;
            case "touch": System.out.println("→ " + (Host.touch(rest) ? "touched" : "no notification's title holds " + rest)); return 1500;
            case "media": System.out.println("→ " + Host.media(a, w.subList(1, w.size()))); return 300;
            default: throw new IllegalArgumentException("unknown device command " + cmd);
        }
    }
}
