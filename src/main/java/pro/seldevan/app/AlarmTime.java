package pro.seldevan.app;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class AlarmTime {
    private AlarmTime(){}

    /** Опоздание, с которого в тексте появляется пометка. */
    static final long LATE_MS=120000;
    /** Сколько сигнал звенит. */
    static final long RING_MS=LATE_MS;
    /** «Почти вовремя» = до 60с. */
    static final long DUE_SOON_MS=60000;
    /** До этого опоздания пропущенный сигнал ещё громкий. */
    static final long LOUD_LATE_MS=1800000L;
    /** Старше суток пропущенный сигнал отбрасывается. */
    static final long KEEP_MS=24*3600000L;
    /** Исходы проверки пропуска. */
    static final int NOT_MISSED=0, MISSED_LOUD=1, MISSED_QUIET=2, MISSED_DROP=3;

    /** Насколько пропущен сигнал со сроком due к моменту now. */
    static int missed(long due,long now){
        long late=now-due;
        // Example: due 10:00. At 10:01 it is not missed, at 10:20 it is loud, at 15:00 it is
        // quiet, and the next day after 10:00 it is dropped.
        if(late<=DUE_SOON_MS) return NOT_MISSED;
        if(late<=LOUD_LATE_MS) return MISSED_LOUD;
        if(late<=KEEP_MS) return MISSED_QUIET;
        return MISSED_DROP;
    }

    /** Пометка об опоздании « (должно было …)»; пустая строка, если срока нет или опоздание меньше RING_MS. */
    static String lateNote(long due, long now, TimeZone tz){
        // A missing due time (zero or less) or a lateness under RING_MS gives an empty note, so
        // callers can always append the result.
        if(due<=0 || now-due<RING_MS) return "";
        SimpleDateFormat hm=new SimpleDateFormat("HH:mm",Locale.US);
        hm.setTimeZone(tz);
        Calendar a=Calendar.getInstance(tz), b=Calendar.getInstance(tz);
        a.setTimeInMillis(due);
        b.setTimeInMillis(now);
        // YEAR*400 is larger than any DAY_OF_YEAR, so the index is monotonic. Across New Year, 31
        // Dec to 1 Jan gives 400·Y+1−(400·(Y−1)+365)=36, not 1, so that case falls to the date
        // form.
        int dayGap=dayIndex(b)-dayIndex(a);
        String when;
        if(dayGap==0) when="в "+hm.format(a.getTime());
        else if(dayGap==1) when="вчера в "+hm.format(a.getTime());
        else{
            SimpleDateFormat dm=new SimpleDateFormat("dd.MM",Locale.US);
            dm.setTimeZone(tz);
            when=dm.format(a.getTime())+" в "+hm.format(a.getTime());
        }
        return " (должно было "+when+")";
    }

    /** Короткая запись опоздания: «10 мин», «1 ч 5 мин». */
    static String lateSpan(long lateMs){
        // Negative lateness counts as 0. Example: 3 900 000 ms → 65 min → "1 h 5 min".
        long min=Math.max(0,lateMs)/60000;
        if(min<60) return min+" мин";
        return (min/60)+" ч"+(min%60==0?"":(" "+(min%60)+" мин"));
    }

    static private int dayIndex(Calendar c){
        return c.get(Calendar.YEAR)*400+c.get(Calendar.DAY_OF_YEAR);
    }

    /** Время «на стенных часах» в поясе tz. */
    static String wall(long epoch,TimeZone tz){
        SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(epoch));
    }
    /** Обратно из строки wall; -1 при пустой или неразборчивой строке. */
    static long fromWall(String s,TimeZone tz){
        if(s==null || s.isEmpty()) return -1;
        try{
            SimpleDateFormat f=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
            f.setTimeZone(tz);
            // Strict parsing rejects out-of-range fields such as 25:00 instead of rolling them
            // over.
            f.setLenient(false);
            return f.parse(s).getTime();
        }catch(Exception e){ return -1; }
    }
    /** Следует ли сигнал местному времени при смене пояса: будильник — всегда,
     *  адресный сигнал — если это не таймер. */
    static boolean followsWall(String type, String who){
        return "alarm".equals(type) || (who!=null && !who.isEmpty() && !"timer".equals(type));
    }
    /** Пересчитывает момент сигнала по стенному времени, если пояс сменился. */
    static long moved(long epoch,String type,String who,String zone,String wall,TimeZone tz){
        // Without a recorded zone, with an unchanged zone, or for a signal that does not follow
        // wall time, the absolute moment is kept.
        if(zone==null || zone.isEmpty() || zone.equals(tz.getID()) || !followsWall(type,who)) return epoch;
        long re=fromWall(wall,tz);
        return re>0 ? re : epoch; // сбой разбора → момент не трогаем
    }
}
