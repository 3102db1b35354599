/*
 * Turns day-month-year text into a Calendar or Date and tests whether text begins with such a
 * date. The month may be a number or a word recognised by its first letters, and the parts are
 * separated by spaces or dots. Both parsing and the start-of-text test use the same grouped
 * pattern, whose day, month and year groups feed the year and month conversion below.
 */
package ee.cyrilia.konverteerija.sisu.elemendid;

import ee.cyrilia.konverteerija.sisu.KonverteerijaUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class Kuupaev {
  /**
   * Two-digit years up to 10 get 2000 added and those from 11 to 99 get 1900; three- and
   * four-digit years are kept as written.
   */
  private static final int SELLE_SAJANDI_MAX_AASTA_NUMBER = 10;
  private static final int EELMISE_SAJANDI_MAX_AASTA_NUMBER = 99;

  private static final int EELMISE_SAJANDI_ALGUSAASTA = 1900;
  private static final int SELLE_SAJANDI_ALGUSAASTA = 2000;

  private static final String RX_KUU_NIMI_ALGUS_S =
      "(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)";

  /** NB! Pärast seda teksti tuleb sõna lõpuni sobitada. Ehk ka "jaan" sobib.
   */
  private static final String RX_KUU_S =
    "(?:\\d{1,2}|"+RX_KUU_NIMI_ALGUS_S+"[a-z]*)";

  /** Kuupäev kujul päev, kuu (number või nimi) ja kahe- kuni neljakohaline aasta,
   * eraldajaks tühikud või punktid.
   */
  public static final String RX_KUUPAEV_S =
      "(\\d{1,2}?[ \\.]+"+RX_KUU_S+
        "[ \\.]+\\d{2,4})";

  /** Sama avaldis, kus päev, kuu ja aasta on eraldi gruppides.
   */
  private static final String RX_KUUPAEV_VALJAD_S =
      "(\\d{1,2}?)[ \\.]+((?:\\d{1,2}|(?:jaa|vee|mär|apr|mai|juun|juul|aug|sep|okt|nov|det)[a-z]*))"
      + "[ \\.]+(\\d{2,4})";
  private static final Pattern RX_KUUPAEV_VALJAD =
      KonverteerijaUtil.leiaAvaldis(RX_KUUPAEV_VALJAD_S);

  public static Calendar leiaKalender(String kuupaev) {
    Matcher m = RX_KUUPAEV_VALJAD.matcher(kuupaev);
    // The boolean is ignored, so text that does not match the whole pattern makes the following
    // group() calls throw IllegalStateException; for example, "5.3.07" gives day 5, month 3 and
    // year 2007.
    m.matches();
    int paev = Integer.valueOf(m.group(1));
    int kuu = leiaKuu(m.group(2));
    int aasta = Integer.valueOf(m.group(3));

    // Kahekohaline aasta: kuni 10 loetakse 2000-ndateks, ülejäänud 1900-ndateks.
    if (aasta <= SELLE_SAJANDI_MAX_AASTA_NUMBER) {
      aasta += SELLE_SAJANDI_ALGUSAASTA;
    }
    else if (aasta <= EELMISE_SAJANDI_MAX_AASTA_NUMBER) {
      aasta += EELMISE_SAJANDI_ALGUSAASTA;
    }
    Calendar kalender = Calendar.getInstance();
    // Clearing first zeroes the time-of-day fields, so the result is midnight of that date.
    kalender.clear();
    kalender.set(Calendar.YEAR, aasta);
    // Calendar months start at 0, so month 3 is stored as 2.
    kalender.set(Calendar.MONTH, kuu-1);
    kalender.set(Calendar.DAY_OF_MONTH, paev);
    return kalender;
  }

  public static Date leiaKuupaev(String kuupaev) {
    return leiaKalender(kuupaev).getTime();
  }

  private static int leiaKuu(String kuuString) {
    if (StringUtils.isNumeric(kuuString)) {
      return Integer.valueOf(kuuString);
    }

    kuuString = kuuString.toLowerCase();
    // Only prefixes are compared, so "jaan", "jaanuar" and "jaa" all give 1; "juun" and "juul"
    // need four letters because both start with "ju".
    if (kuuString.startsWith("jaa")) {
      return 1;
    } else if (kuuString.startsWith("vee")) {
      return 2;
    }  else if (kuuString.startsWith("mär")) {
      return 3;
    }  else if (kuuString.startsWith("apr")) {
      return 4;
    }  else if (kuuString.startsWith("mai")) {
      return 5;
    }  else if (kuuString.startsWith("juun")) {
      return 6;
    }  else if (kuuString.startsWith("juul")) {
      return 7;
    }  else if (kuuString.startsWith("aug")) {
      return 8;
    }  else if (kuuString.startsWith("sep")) {
      return 9;
    }  else if (kuuString.startsWith("okt")) {
      return 10;
    }  else if (kuuString.startsWith("nov")) {
      return 11;
    }  else if (kuuString.startsWith("det")) {
      return 12;
    } else {
      throw new IllegalArgumentException("Tuntmatu kuu: "+kuuString);
    }
  }

  /** Kas tekst algab kuupäevaga.
   */
  public static boolean kasAlgabKuupaevaga(String tekst) {
    // True only when the first match begins at offset 0: "12.03.2001 tekst" passes, "Tallinn
    // 12.03.2001" fails.
    Matcher m = RX_KUUPAEV_VALJAD.matcher(tekst);
    if (m.find()) {
      if (m.start() == 0) {
        return true;
      }
    }
    return false;
  }
}
