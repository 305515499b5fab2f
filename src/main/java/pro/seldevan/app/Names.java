/*
 * Scores how well a spoken query matches a name. Both strings are normalised and split into words.
 * Each query word takes its best wordScore against any name word, either directly or after
 * Cyrillic-to-Latin transliteration of either side.
 */
package pro.seldevan.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/** Нормализация текста и нечёткое сопоставление слов запроса с именами. */
final class Names {
  private Names() {}

  /**
   * Indexed by ch - 'а'; empty entries drop that letter.
   */
  private static final String[] TR = {
      "a","b","v","g","d","e","zh","z","i","y","k","l","m","n","o","p","r","s","t","u","f","kh","ts","ch","sh","sch","","y","","e","yu","ya"};

  static final Set<String> STOP = new HashSet<>(Arrays.asList(
      "на","по","в","во","к","ко","с","со","у","о","через","и","для",
      "мой","моей","моему","мою","моя","телефон","телефона","телефону",
      "номер","номера","номеру","мобильный","мобильного","мобильному","мобильник",
      "сотовый","сотового","сотовому","обычный","обычного","обычному","простой",
      "домашний","рабочий","звонок"));

  static String norm(String s) {
    return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е').trim();
  }

  static String translit(String s) {
    StringBuilder sb = new StringBuilder();
    for (char ch : norm(s).toCharArray()) {
      int i = ch - 'а';
      if (ch >= 'а' && ch <= 'я') sb.append(TR[i]);
      else sb.append(ch);
    }
    // norm lowercases first, so only а–я reach the table and every other character passes through
    // unchanged.
    return sb.toString().replace("kh", "h");
  }

  /**
   * Example: "ivanov" against "ivanova" shares a prefix of 6 with lengths 6 and 7, giving 40 + 6 -
   * 1 = 45; exact equality gives 60.
   */
  static int wordScore(String q, String u) {
    if (q.length() < 2 || u.length() < 2) return 0;
    if (q.equals(u)) return 60;
    int p = 0;
    while (p < Math.min(q.length(), u.length()) && q.charAt(p) == u.charAt(p)) p++;
    int min = Math.min(q.length(), u.length());
    int max = Math.max(q.length(), u.length());
    if (p >= 3 && p >= min - 2 && max - p <= 3) return 40 + p - (max - min);
    return 0;
  }

  static int score(String query, String name) {
    String q = norm(query), u = norm(name);
    if (q.isEmpty() || u.isEmpty()) return 0;
    if (u.equals(q)) return 100;
    String[] qt = q.split("[\\s,.]+");
    String[] ut = u.split("[\\s,.()-]+");
    int best = 0;
    int bonus = 0;
    for (String w : qt) {
      // Stop words are skipped only when the query splits into more than one word.
      if (STOP.contains(w) && qt.length > 1) continue;
      int wb = 0;
      for (String token : ut) {
        wb = Math.max(wb, wordScore(w, token));
        // Transliterated matches lose one point, so a direct match wins a tie.
        wb = Math.max(wb, wordScore(translit(w), token) - 1);
        wb = Math.max(wb, wordScore(w, translit(token)) - 1);
      }
      // каждое совпавшее слово после первого добавляет 8
      if (wb > 0) { if (best > 0) bonus += 8; best = Math.max(best, wb); }
    }
    // Query words scoring 45 and 50 give 50 + 8 = 58.
    if (best == 0) return 0;
    return best + bonus;
  }
}
