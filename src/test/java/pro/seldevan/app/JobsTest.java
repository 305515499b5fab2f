package pro.seldevan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/** One test a job of shared/GAPS.md, through MainActivity and the Bridge it registers, with one mistake each. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.PageView.class, Host.WavExtractor.class})
public class JobsTest {
    private ActivityController<MainActivity> ctl;
    private MainActivity a;
    private Bridge b;
    private final String tok = "t" + System.nanoTime();

    @BeforeClass public static void servers() throws Exception { Stub.up(); }

    @Before public void host() throws Exception { Host.EVENTS.clear(); Host.media(); }

    @After public void close() throws Exception { if (ctl != null) ctl.pause().stop().destroy(); }

    private void open(Intent i) {
        ctl = Robolectric.buildActivity(MainActivity.class, i).setup();
        a = ctl.get();
        Host.loaded(a);
        b = Host.bridge(a);
    }

    private void open() { open(new Intent(Intent.ACTION_MAIN)); }

    private String auth(String t) { return "{\"Authorization\":\"Bearer " + t + "\"}"; }

    /** A page HTTP call to the stub's bridge with the token t; the http_done event. */
    private JSONObject http(String method, String p, String t, String body) {
        return httpWith(method, p, auth(t), body);
    }

    private JSONObject httpWith(String method, String p, String headers, String body) {
        b.request("h", method, Stub.BRIDGE + "?p=" + p, headers, body, false, 10000);
        JSONObject e = Host.await("http_done", 15000);
        assertNotNull(e);
        return e;
    }

    /** Asks again every 100 ms, up to five seconds, until the answer contains want; the last answer. */
    private static String until(Callable<String> ask, String want) throws Exception {
        String s = ask.call();
        for (int i = 0; i < 50 && !s.contains(want); i++) { Thread.sleep(100); s = ask.call(); }
        return s;
    }

    private static File wav() throws Exception {
        File f = File.createTempFile("voice", ".wav");
        int n = 16000;
        java.nio.ByteBuffer w = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        w.putInt(0x46464952).putInt(36 + 2 * n).putInt(0x45564157).putInt(0x20746d66).putInt(16)
            .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
            .putInt(0x61746164).putInt(2 * n);
        for (int i = 0; i < n; i++) w.putShort((short) (8000 * Math.sin(i * 0.2)));
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(w.array()); }
        return f;
    }

    @Test public void startHandsThePendingIntentOnce() throws Exception {
        open(new Intent("pro.seldevan.TYPE"));
        assertEquals("{\"action\":\"type\"}", b.takePending());
        assertEquals("", b.takePending());
    }

    /** The record of the last intent, sent to the loaded page as an intent event. */
    private JSONObject took() throws Exception {
        JSONObject e = Host.await("intent", 1000);
        assertNotNull(e);
        return e;
    }

    @Test public void intentsReachThePage() throws Exception {
        open(new Intent("pro.seldevan.NOTE").putExtra("note", "n7"));
        assertEquals("n7", new JSONObject(b.takePending()).optString("id"));
        ctl.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "buy milk"));
        JSONObject e = took();
        assertEquals("say", e.optString("action"));
        assertEquals("buy milk", e.optString("text"));
        ctl.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("seldevan:open/1")));
        assertEquals("seldevan:open/1", took().optString("url"));
        ctl.newIntent(new Intent("pro.seldevan.UNKNOWN"));
        assertNull(Host.await("intent", 500));
        assertEquals("", b.takePending());
    }

    @Test public void fileInputGetsThePickNullOnCancelAndTheCameraShotAfterThePermission() throws Exception {
        open();
        List<Uri[]> got = new ArrayList<>();
        assertTrue(Host.fileInput(a, "image/*", false, false, got::add));
        File f = File.createTempFile("photo", ".png");
        Host.answer(a, f);
        assertEquals(Uri.fromFile(f), got.get(0)[0]);
        Host.fileInput(a, "audio/*,application/pdf", false, true, got::add);
        Host.answer(a, null);
        assertNull(got.get(1));
        Host.fileInput(a, "image/*", true, false, got::add);
        assertTrue(Host.permit(a, true));
        java.nio.file.Files.write(f.toPath(), new byte[]{1, 2, 3});
        Host.answer(a, f);
        assertEquals(ShotProvider.URI, got.get(2)[0]);
        assertEquals(3, ShotProvider.file(a).length());
    }

    @Test public void audioPickIsCopiedIntoTheRecFolder() throws Exception {
        open();
        b.pickAudio("a1");
        Host.answer(a, wav());
        JSONObject e = Host.await("audio_picked", 5000);
        assertEquals("a1", e.optString("id"));
        File copy = new File(e.optString("path"));
        assertEquals(RecService.dir(a), copy.getParentFile());
        assertEquals(32044, copy.length());
        b.pickAudio("a2");
        Host.answer(a, null);
        assertTrue(Host.await("audio_picked", 3000).optBoolean("cancel"));
    }

    @Test public void transcriptionGetsStampedTextFromTheServer() throws Exception {
        open();
        b.transcribe("t1", wav().getPath(), Stub.URL + "/stt", "k", "");
        JSONObject e = Host.await("audio_text", 20000);
        assertNotNull(e);
        assertTrue(e.optString("text"), e.optString("text").startsWith("[0:00] 2.0 seconds"));
        b.transcribe("t2", "/no/such.wav", Stub.URL + "/stt", "k", "");
        assertEquals("t2", Host.await("audio_error", 10000).optString("id"));
    }

    @Test public void speechFromTheServerAndFromThePhone() throws Exception {
        open();
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Host.mic();
        b.listenServer(1, Stub.URL + "/stt", "k", "m");
        JSONObject r = Host.await("stt_result", 20000);
        assertNotNull(r);
        assertTrue(r.optString("text"), r.optString("text").contains("seconds"));
        // Cancelled and started again at once: the first recording ends cancelled at once, the second is heard.
        Host.mic();
        b.listenServer(3, Stub.URL + "/stt", "k", "m");
        b.speechCancel();
        b.listenServer(4, Stub.URL + "/stt", "k", "m");
        JSONObject cancelled = Host.await("stt_error", 1500);
        assertEquals(3, cancelled.optInt("g"));
        assertEquals(5, cancelled.optInt("code"));
        assertEquals(4, Host.await("stt_result", 20000).optInt("g"));
        b.listenSystem(2);
        Host.settle(200, 0);
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("hello world")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("hello world", Host.await("stt_result", 3000).optString("text"));
        assertTrue(new JSONObject(b.btMicInfo()).has("sco"));
    }

    @Test public void pageHttpNeedsTheToken() throws Exception {
        open();
        String gzip = "{\"Authorization\":\"Bearer " + tok + "\",\"Content-Encoding\":\"gzip\"}";
        assertEquals(200, httpWith("POST", "/close/send", gzip, "{\"kind\":\"msg\"}").optInt("status"));
        assertEquals(401, http("GET", "/close/inbox&after=0", "", "").optInt("status"));
        b.request("w", "GET", Stub.BRIDGE + "?p=/close/wait&after=999999", auth(tok), "", false, 30000);
        Host.settle(500, 0);
        b.abort("w");
        assertEquals("w", Host.await("http_error", 5000).optString("id"));
    }

    @Test public void voiceFromThePhoneAndFromTheServer() throws Exception {
        open();
        b.speak("s1", "hello", "", "");
        assertEquals("s1", Host.await("tts_end", 5000).optString("id"));
        b.speak("s2", "hello there", Stub.URL + "/voice", "k");
        assertEquals("s2", Host.await("tts_end", 15000).optString("id"));
        b.speak("s3", "hello", "http://127.0.0.1:1/voice", "k");
        assertEquals("s3", Host.await("tts_error", 15000).optString("id"));
    }

    @Test public void reminderFiresAndDoneReachesThePage() throws Exception {
        open();
        long at = System.currentTimeMillis() + 1500;
        assertEquals("", b.alarmPut("{\"id\":\"r1\",\"title\":\"Pills\",\"at\":" + at + ",\"kind\":\"reminder\"}"));
        assertTrue(b.alarmList().contains("Pills"));
        assertTrue(b.alarmPut("{bad").contains("error"));
        assertFalse(b.alarmRemove("nope"));
        Thread.sleep(1600);
        assertTrue(Host.fireAlarms() > 0);
        assertTrue(Host.notes().toString(), Host.notes().toString().contains("Pills"));
        assertTrue(Host.tap("Сделано"));
        assertTrue(b.takeDone().contains("\"r1\""));
        assertEquals("[]", b.takeDone());
        assertTrue(b.alarmHistory().contains("Pills"));
    }

    @Test public void ringingScreenCountsTheDoneButton() throws Exception {
        open();
        b.alarmPut("{\"id\":\"m1\",\"title\":\"Выпить: таблетки\",\"at\":" + System.currentTimeMillis() + ",\"kind\":\"reminder\"}");
        assertTrue(Host.fireAlarms() > 0);
        List<String> screen = Host.open();
        assertTrue(screen.toString(), screen.contains("Выпить: таблетки") && !screen.contains("Сделано ✓"));
        assertEquals(List.of("closed"), Host.press("Выпил(а) ✓"));
        assertTrue(b.takeDone().contains("\"m1\""));
    }

    @Test public void soundsAreChosenAndPreviewed() throws Exception {
        open();
        b.soundSet("noon");
        assertEquals("noon", b.soundCurrent());
        assertTrue(b.soundPreview("wave"));
        b.soundPreviewStop();
        assertFalse(b.soundCustom("/no/such.mp3"));
    }

    @Test public void faceIsSavedForAGoodIdOnly() throws Exception {
        open();
        b.faceSave("f1", "Anna", "#ff0000", "iVBORw0KGgo=");
        assertEquals("Anna", Faces.name(a, "f1"));
        assertTrue(new File(a.getFilesDir(), "faces/f1.png").isFile());
        b.faceSave("../x", "Bad", "#000000", "iVBORw0KGgo=");
        assertEquals("Anna", Faces.name(a, ""));
    }

    @Test public void calendarInsertOpensTheSystemEditor() throws Exception {
        open();
        assertTrue(b.calOpenInsert("{\"title\":\"Meet\"}"));
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, i.getAction());
        assertEquals("Meet", i.getStringExtra("title"));
        assertTrue(b.calAdd("{bad").contains("error"));
    }

    @Test public void widgetLookIsKept() throws Exception {
        open();
        b.widgetSet(true);
        b.widgetLook("light", "");
        JSONObject s = new JSONObject(b.widgetState());
        assertTrue(s.getBoolean("on"));
        assertEquals("light", s.getString("look"));
    }

    @Test public void safeKeyIsClosedUntilSaved() throws Exception {
        open();
        assertEquals("none", b.safeState());
        b.safeOpen();
        JSONObject e = Host.await("safebio", 3000);
        assertFalse(e.optBoolean("ok"));
    }

    @Test public void closePeopleAreNotifiedFromTheInbox() throws Exception {
        open();
        http("POST", "/close/send", tok, "{\"kind\":\"msg\",\"name\":\"Anna\",\"text\":\"hi\"}");
        b.closeWatch("{\"base\":\"" + Stub.BRIDGE + "\",\"token\":\"bad\"}");
        Host.runJobs();
        Thread.sleep(1500);
        assertFalse(Host.notes().toString().contains("Anna"));
        b.closeWatch("{\"base\":\"" + Stub.BRIDGE + "\",\"token\":\"" + tok + "\"}");
        Host.runJobs();
        String notes = until(() -> Host.notes().toString(), "Anna");
        assertTrue(notes, notes.contains("💌 Anna"));
        b.closeLive(true);
        assertEquals(1, Host.runServices().size());
        Host.settle(1500, 0);
        http("POST", "/close/send", tok, "{\"kind\":\"msg\",\"name\":\"Ivan\",\"text\":\"yo\"}");
        assertNotNull(Host.await("close_new", 10000));
    }

    @Test public void reminderSyncMakesTheAlarmAndSendsTheAck() throws Exception {
        open();
        long at = System.currentTimeMillis() + 1500;
        http("POST", "/sync", tok, "{\"changes\":[{\"id\":\"r2\",\"kind\":\"reminder\",\"data\":{\"text\":\"Walk\",\"at\":" + at + "}}]}");
        b.remWatch("{\"base\":\"" + Stub.BRIDGE + "\",\"token\":\"" + tok + "\"}");
        Host.runJobs();
        String list = until(b::alarmList, "Walk");
        assertTrue(list, list.contains("Walk"));
        Thread.sleep(1600);
        Host.fireAlarms();
        assertTrue(Host.tap("Сделано"));
        String peek = until(() -> http("GET", "/sync/peek&since=0", tok, "").optString("body"), "ack-r2");
        assertTrue(peek, peek.contains("\"ack_of\":\"r2\""));
    }

    @Test public void seniorGuardSendsTheDueMessage() throws Exception {
        open();
        b.seniorPlan("{\"base\":\"" + Stub.BRIDGE + "\",\"token\":\"" + tok + "\",\"items\":[{\"key\":\"n1\",\"kind\":\"noon\","
            + "\"day\":\"d1\",\"at\":" + System.currentTimeMillis() + ",\"payloads\":[{\"kind\":\"msg\",\"text\":\"no talk today\"}]},"
            + "{\"key\":\"x\",\"kind\":\"odd\",\"day\":\"d1\",\"at\":0,\"payloads\":[{\"text\":\"never\"}]}]}");
        Thread.sleep(5100);
        assertEquals(1, Host.fireAlarms());
        String inbox = until(() -> http("GET", "/close/inbox&after=0", tok, "").optString("body"), "no talk");
        assertTrue(inbox, inbox.contains("no talk today"));
        assertFalse(inbox.contains("never"));
    }

    @Test public void radioPlaysPausesResumesAndStops() throws Exception {
        open();
        b.radioPlay(Stub.URL + "/radio", "Test");
        assertEquals("preparing", Host.await("radio", 3000).optString("state"));
        assertEquals("playing", Host.await("radio", 3000).optString("state"));
        b.radioPause();
        assertEquals("paused", new JSONObject(b.radioState()).getString("state"));
        b.radioResume();
        assertEquals("playing", new JSONObject(b.radioState()).getString("state"));
        b.radioStop();
        assertEquals("stopped", new JSONObject(b.radioState()).getString("state"));
    }

    @Test public void housekeepingPermissionsScreenAndLinks() throws Exception {
        open();
        assertFalse(b.has(Manifest.permission.CAMERA));
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(b.has(Manifest.permission.CAMERA));
        b.keepScreen(true);
        Host.settle(100, 0);
        assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(b.notifyOn());
        assertTrue(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadowOf(a).getNextStartedActivity().getAction());
        assertFalse(shadowOf(a.web).getWebViewClient().shouldOverrideUrlLoading(a.web, "file:///android_asset/www/index.html"));
    }
}
