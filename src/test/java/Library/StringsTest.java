/*
 * Pins the rules of the Strings helpers on the kinds of text the app handles: command fields split
 * by "|", labels cut by position, integer parsing, and number and date formatting.
 */
package Library;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Robolectric only because failures are logged through android.util.Log. */
@RunWith(RobolectricTestRunner.class)
public class StringsTest {

    @Test
    public void rules() {
        assertEquals("REQUESTGPSPOS", Strings.SYSSTRPARSE("REQUESTGPSPOS|5550101", "|", 1));
        assertEquals("5550101", Strings.SYSSTRPARSE("REQUESTGPSPOS|5550101", "|", 2));
        // Fields count from 1. Asking past the last field, or for the empty field after a trailing
        // separator, gives "".
        assertEquals("", Strings.SYSSTRPARSE("REQUESTGPSPOS|5550101", "|", 3));
        assertEquals("PANIC", Strings.SYSSTRPARSE("PANIC", "|", 1));
        assertEquals("", Strings.SYSSTRPARSE("PANIC", "|", 2));
        assertEquals("", Strings.SYSSTRPARSE("2|", "|", 2));

        assertEquals("ALARMA", Strings.SYSSTRLEFT("ALARMA - x", 6));
        assertEquals("GPS", Strings.SYSSTRLEFT("GPS", 6));
        assertEquals("se encuentra", Strings.SYSSTRMID("ALARMA - se encuentra", 9));
        assertEquals("", Strings.SYSSTRMID("ALARMA - ", 9));
        assertEquals("", Strings.SYSSTRMID("ALARMA", 9));

        assertEquals(3, Strings.SYSVALINT32("3"));
        assertEquals(0, Strings.SYSVALINT32("3a"));

        assertEquals("-34.603700", Strings.SYSFORMAT(-34.6037, "##0.000000"));
        // Subtracting the default zone's offset at the epoch puts the local time one second past
        // local midnight of the epoch day in any zone; in UTC+1 the Date is -3,599,000 ms.
        assertEquals("19700101000001", Strings.SYSFORMAT(new Date(1000 - java.util.TimeZone.getDefault().getOffset(0)), "yyyyMMddHHmmss"));
    }
}
