/*
 * Receives the alarm's own broadcast and the broadcasts from its notification, then decides
 * whether to ring, reschedule, silence, snooze or queue a task as done. Ringing goes through
 * post(). post() records the signal in the "ringing" JSON map in the "alarms" preferences and arms
 * an EXPIRE broadcast RING_MS after the moment it fired. stopped() removes that entry and cancels
 * the EXPIRE alarm, and expire() reposts the signal as a quiet notification. Each signal's
 * notification id is id.hashCode(), so reposting the same id replaces its notification.
 */
package pro.seldevan.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Iterator;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Срабатывание будильника/таймера/напоминания и кнопки из шторки:
 *   «Стоп» — погасить сигнал;
 *   «Отложить на 10 мин» — повторить через 10 минут;
 *   «Сделано ✓» — пометить дело выполненным (для напоминаний по делу).
 */
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * DONE, SNOOZE and MADE are the notification buttons. DISMISS is the delete intent and EXPIRE
     * ends the ring. onReceive treats any other action, or none, as the alarm going off.
     */
    static final String DONE="pro.seldevan.ALARM_DONE";
    static final String SNOOZE="pro.seldevan.ALARM_SNOOZE";
    static final String MADE="pro.seldevan.ALARM_MADE";
    static final String DISMISS="pro.seldevan.ALARM_DISMISS";      // уведомление смахнули
    static final String EXPIRE="pro.seldevan.ALARM_EXPIRE";        // вышло время звонка

    @Override public void onReceive(Context c,Intent i){
        // Every branch needs the id. A null action becomes "" so the checks below fall through to
        // the firing branch.
        String id=i.getStringExtra("id"); if(id==null)return;
        String act=i.getAction()==null?"":i.getAction();
        // A DONE carrying "cancel"=true deletes the alarm record and refreshes the list, without
        // touching ring state.
        if(DONE.equals(act)&&i.getBooleanExtra("cancel",false)){ Alarms.remove(c,id); MainActivity.poke("alarms"); return; }
        if(EXPIRE.equals(act)){ expire(c,id); return; }
        // A swipe stops the ring like Stop does, but the notification is already gone, so it is
        // not cancelled here.
        if(DISMISS.equals(act)){ stopped(c,id); AlarmActivity.closeIfOpen(id); RemAck.send(c,id); return; }
        if(!DONE.equals(act)&&!SNOOZE.equals(act)&&!MADE.equals(act)){
            // сработало заметно раньше срока — не звоним, а переставляем расписание
            JSONObject a=Alarms.get(c,id);
            // Example: if "at" is 90 000 ms ahead, the alarm fired early and is only rescheduled.
            // At 60 000 ms or less it rings.
            if(a!=null && a.optLong("at")-System.currentTimeMillis()>60000){
                try{ Alarms.schedule(c,a); }catch(Exception ig){ }
                return;
            }
            // отменён на другом устройстве — не звоним, только обновляем список
            if(a!=null && RemWatch.cancelledElsewhere(c,id)){
                MainActivity.poke("alarms"); return;
            }
            // When the record is null, the title and due time come from the intent extras and the
            // kind defaults to "reminder".
            JSONObject f=Alarms.fired(c,id);
            if(f!=null && !f.optString("note","").isEmpty()) noteSet(c,id,f.optString("note",""));
            // данные берём из записи; без неё — из intent
            String t=f!=null?f.optString("title","Напоминание"):i.getStringExtra("title");
            String k=f!=null?f.optString("kind","reminder"):"reminder";
            long due=f!=null?f.optLong("_due",0):i.getLongExtra("due",0);
            show(c,id,t==null?"Напоминание":t,k,f!=null?f.optString("who",""):"",due);
            return;
        }
        // кнопки из шторки: все три закрывают сигнал
        RemAck.send(c,id);
        if(MADE.equals(act)) made(c,id,i.getStringExtra("title"));
        if(SNOOZE.equals(act)){
            // отложили на 10 мин → напоминание вернётся
            AlarmActivity.snoozeLater(c,id,i.getStringExtra("title"),i.getStringExtra("kind"),i.getStringExtra("who"));
        }
        stopped(c,id);
        ((NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
        AlarmActivity.closeIfOpen(id);
    }

    /**
     * These wrappers only choose post()'s flags: show rings and opens the window, quiet does
     * neither, handback rings without the window, and missed does both or neither.
     */
    static void show(Context c,String id,String title,String kind,String who){ show(c,id,title,kind,who,0); }
    /** due = запланированный момент (мс); при опоздании в тексте появляется пометка. */
    static void show(Context c,String id,String title,String kind,String who,long due){
        post(c,id,title,kind,who,due,true,true);
    }
    /** Тихое уведомление без звонка и без полноэкранного окна. */
    static void quiet(Context c,String id,String title,String kind,String who){ quiet(c,id,title,kind,who,0); }
    static void quiet(Context c,String id,String title,String kind,String who,long due){
        post(c,id,title,kind,who,due,false,false);
    }
    /** Продолжает уже звенящий сигнал с его прежним моментом срабатывания, не открывая окно. */
    static void handback(Context c,String id,String title,String kind,String who,long due){
        post(c,id,title,kind,who,due,true,false);
    }
    /** Пропущенный сигнал: громко (со звонком и окном) или тихо. */
    static void missed(Context c,String id,String title,String kind,String who,long due,boolean loud){
        post(c,id,title,kind,who,due,loud,loud);
    }
    /**
     * arm means ring loudly on the alarm channel and insistently. activity means also launch
     * AlarmActivity. arm can be dropped inside if the ring window has already passed.
     */
    private static void post(Context c,String id,String title,String kind,String who,long due,boolean arm,boolean activity){
        long now=System.currentTimeMillis();
        long fired=now;
        if(arm){
            JSONObject live=ringing(c,id);
            // Without the window, an already ringing signal keeps its original fired time, so the
            // RING_MS window does not restart. Example: it fired 100 s ago with RING_MS 120 000,
            // so 20 s remain. After 120 s or more, it is posted silently.
            fired=(live!=null && !activity)?live.optLong("fired",now):now;
            if(now-fired>=AlarmTime.RING_MS) arm=false; else ringStart(c,id,title,kind,who,due,fired);
        }
        Intent open=new Intent(c,AlarmActivity.class).putExtra("id",id).putExtra("title",title)
                .putExtra("kind",kind).putExtra("who",who)
                .putExtra("fired", arm?fired:0L).putExtra("due",due)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // With FLAG_UPDATE_CURRENT, a later post for the same id replaces this intent's extras.
        PendingIntent full=PendingIntent.getActivity(c,id.hashCode(),open,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        String head;
        if("alarm".equals(kind))head="⏰ Будильник";
        else if("timer".equals(kind))head="⏱ Таймер";
        else head="🔔 Напоминание";
        boolean soft=Sounds.soft(c,kind);
        Notification.Builder b=Compat.builder(c,arm?Sounds.channel(c,soft):Sounds.quietChannel(c));
        // From API 26 the channel carries the sound. Older versions set it on the notification
        // itself.
        if(arm && Build.VERSION.SDK_INT<26){
            b.setSound(Sounds.uri(c,Sounds.current(c)),Sounds.attrs(soft));
        }
        String faceName=Faces.dress(c,b,who);              // адресный вид
        String late=AlarmTime.lateNote(due,now,TimeZone.getDefault());
        // When Faces.dress returns a name, that name becomes the title and the body starts with
        // the head's emoji, the text before the first space. For "⏰ Будильник" that is "⏰".
        String body=faceName.isEmpty()?title:(head.substring(0,head.indexOf(' '))+" "+title);
        // Appends the late note from AlarmTime.lateNote and a paperclip when a note is stored for
        // this id.
        body+=late+(noteFor(c,id).isEmpty()?"":" 📎");
        CharSequence shown=faceName.isEmpty()?head:faceName;
        b.setContentTitle(shown)
         .setContentText(body)
         .setStyle(new Notification.BigTextStyle().bigText(body))
         .setCategory(Notification.CATEGORY_ALARM)
         .setPriority(arm?Notification.PRIORITY_MAX:Notification.PRIORITY_HIGH)
         .setVisibility(Notification.VISIBILITY_PUBLIC)
         .setAutoCancel(false).setOnlyAlertOnce(!arm).setShowWhen(true)
         .setWhen(due>0?due:now)                            // запланированное время
         .setContentIntent(full)
         .setDeleteIntent(broadcast(c,DISMISS,id,title,kind,who)); // смахнули → сигнал гаснет
        if(arm) b.setFullScreenIntent(full,true);

        // "Done" is only offered for reminders. Timers get no snooze button either.
        boolean canMade = !("alarm".equals(kind)||"timer".equals(kind));
        b.addAction(action(c,DONE,id,title,kind,who,"Стоп"));
        if(!"timer".equals(kind))
            b.addAction(action(c,SNOOZE,id,title,kind,who,"Отложить на 10 мин"));
        if(canMade)
            b.addAction(action(c,MADE,id,title,kind,who,"Сделано ✓"));

        // With a face name, the subtext carries the word after the emoji, e.g. "Будильник".
        if(!faceName.isEmpty()) b.setSubText(head.substring(head.indexOf(' ')+1));

        NotificationManager nm=(NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification built=b.build();
        // звенящий сигнал повторяет звук, пока его не погасят
        if(arm) built.flags |= Notification.FLAG_INSISTENT;
        nm.notify(id.hashCode(),built);
        // fired equals now unless a handed-back ring kept its old moment.
        RemAck.shown(c,id,fired);
        // A failure to start the window is ignored, so the notification still stands.
        if(arm && activity) try{ c.startActivity(open); }catch(Throwable ignore){ }
    }

    /** Звенящие сейчас сигналы: «{id: {title,kind,who,due,fired}}». */
    private static SharedPreferences prefs(Context c){
        // The same "alarms" file holds "notes", which noteSet and noteFor open directly.
        return c.getSharedPreferences("alarms",Context.MODE_PRIVATE);
    }
    /**
     * A missing or unreadable value yields an empty map, so ring state resets instead of throwing.
     * These static synchronized methods share the class lock, so read-modify-write of the map is
     * not interleaved among them.
     */
    private static synchronized JSONObject ringAll(Context c){
        try{ return new JSONObject(prefs(c).getString("ringing","{}")); }catch(Exception e){ return new JSONObject(); }
    }
    static synchronized JSONObject ringing(Context c,String id){
        return ringAll(c).optJSONObject(id);
    }
    private static synchronized void ringStart(Context c,String id,String title,String kind,String who,long due,long fired){
        try{
            JSONObject m=ringAll(c);
            // Replaces any earlier entry for this id.
            m.put(id,new JSONObject().put("title",title).put("kind",kind).put("who",who).put("due",due).put("fired",fired));
            prefs(c).edit().putString("ringing",m.toString()).apply();
            AlarmManager am=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
            // stopped() builds the same action and id with empty extras. That still cancels this
            // alarm, because PendingIntent matching ignores extras.
            PendingIntent pi=broadcast(c,EXPIRE,id,title,kind,who);
            long at=fired+AlarmTime.RING_MS;
            // Uses an exact alarm when Compat.canExact allows it, otherwise an inexact one that
            // still wakes the device while idle.
            if(Compat.canExact(am))
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pi);
            else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,at,pi);
        }catch(Throwable ignore){}
    }
    /** Сигнал погашен: убираем его из звенящих и снимаем таймер окончания звонка. */
    static synchronized void stopped(Context c,String id){
        try{
            JSONObject m=ringAll(c);
            if(m.has(id)){ m.remove(id); prefs(c).edit().putString("ringing",m.toString()).apply(); }
            ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE))
                .cancel(broadcast(c,EXPIRE,id,"","",""));
        }catch(Throwable ignore){}
    }
    /** Время звонка вышло: глушим и оставляем тихое уведомление. */
    private static void expire(Context c,String id){
        // With no entry the ring was already stopped, so a late EXPIRE posts nothing.
        JSONObject r=ringing(c,id); if(r==null) return;
        stopped(c,id); AlarmActivity.silenceIfOpen(id);
        // arm=false keeps post() from calling ringStart again and re-arming EXPIRE.
        post(c,id,r.optString("title","Напоминание"),r.optString("kind","reminder"),
                r.optString("who",""),r.optLong("due",0),false,false);
    }

    /** Снова открывает окно первого ещё звенящего сигнала. */
    static void reopen(Context c){
        try{
            JSONObject m=ringAll(c);
            Iterator<String> it=m.keys();
            long now=System.currentTimeMillis();
            Intent open=null;
            while(it.hasNext()){
                String id=it.next(); JSONObject r=m.optJSONObject(id);
                // Skips entries whose RING_MS window has passed. Those remain in the map until
                // stopped() removes them.
                if(r==null || now-r.optLong("fired")>=AlarmTime.RING_MS) continue;
                open=new Intent(c,AlarmActivity.class).putExtra("id",id)
                .putExtra("title",r.optString("title")).putExtra("kind",r.optString("kind"))
                .putExtra("who",r.optString("who")).putExtra("due",r.optLong("due"))
                .putExtra("fired", 0L)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            if(open!=null) c.startActivity(open);
        }catch(Throwable ignore){}
    }

    /** Запоминает заметку к сигналу (не больше 40 последних). */
    static synchronized void noteSet(Context c,String id,String note){
        try{
            SharedPreferences p=c.getSharedPreferences("alarms",Context.MODE_PRIVATE);
            JSONObject n;
            try{ n=new JSONObject(p.getString("notes","{}")); }catch(Exception k){ n=new JSONObject(); }
            n.put(id,note);
            while(n.length()>40) n.remove(n.keys().next());  // храним только свежие, не раздуваем
            p.edit().putString("notes",n.toString()).apply();
        }catch(Exception e){ }
    }

    /**
     * Returns "" when no note exists or the stored JSON is unreadable.
     */
    static String noteFor(Context c,String id){
        try{ return new JSONObject(c.getSharedPreferences("alarms",Context.MODE_PRIVATE)
                .getString("notes","{}")).optString(id,""); }catch(Exception e){ return ""; }
    }

    /** «Сделано ✓»: кладёт дело в очередь выполненных, её подбирает приложение. */
    static synchronized void made(Context c,String id,String title){
        try{
            SharedPreferences p=c.getSharedPreferences("seldevan",Context.MODE_PRIVATE);
            JSONArray inbox;
            try{ inbox=new JSONArray(p.getString("done_inbox","[]")); }catch(Exception e){ inbox=new JSONArray(); }
            // базовый id, без суффикса повтора «-s<N>»
            String base=id.replaceAll("-s\\d+$","");
            inbox.put(new JSONObject().put("id",base).put("title",title==null?"Дело":title).put("at",System.currentTimeMillis()));
            // commit writes synchronously, so the entry is stored before the process can end.
            p.edit().putString("done_inbox",inbox.toString()).commit();   // sync: дальше процесс может умереть
        }catch(Exception e){}
        MainActivity.poke("done_inbox");
    }

    private static PendingIntent broadcast(Context c,String act,String id,String t,String k,String w){
        Intent i=new Intent(c,AlarmReceiver.class).setAction(act)
                .putExtra("id",id).putExtra("title",t).putExtra("kind",k).putExtra("who",w);
        // The request code (act+id).hashCode() keeps each action of one signal distinct, while a
        // repost of the same signal updates its extras.
        return PendingIntent.getBroadcast(c,(act+id).hashCode(),i,
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
    private static Notification.Action action(Context c,String act,String id,String t,String k,String w,String label){
        return new Notification.Action.Builder(R.drawable.ic_stat,label,broadcast(c,act,id,t,k,w)).build();
    }
}
