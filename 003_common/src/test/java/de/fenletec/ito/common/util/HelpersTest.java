package de.fenletec.ito.common.util;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/** The compressed containers and the date helpers the other parts call. */
public class HelpersTest {

    @Test
    public void compressedContainersGiveBackWhatWentIn() throws Exception {
        CompressedString s = new CompressedString("Hello World");
        s.compress(9);
        assertEquals("Hello World", s.uncompress());

        Vector<String> v = new Vector<String>();
        v.add("a");
        v.add("b");
        CompressedVector cv = new CompressedVector(v);
        cv.compress(0);
        assertEquals(v, cv.toVector());

        Properties p = new Properties();
        p.setProperty("key", "value");
        CompressedProperties cp = new CompressedProperties(p);
        cp.compress(5);
        assertEquals(p, cp.toProperties());
    }

    @Test
    public void daysAndMonthsDoNotDependOnTheTimeOfDay() {
        GregorianCalendar early = new GregorianCalendar(2026, 0, 1, 1, 0);
        GregorianCalendar late = new GregorianCalendar(2026, 0, 2, 23, 0);
        assertEquals(1, Func.getDays(early, late));
        assertEquals(1, Func.getDays(late, early));

        assertEquals(1, Func.getMonths(new GregorianCalendar(2026, 0, 1, 23, 0), new GregorianCalendar(2026, 1, 1, 1, 0)));
    }

    @Test
    public void timeFormatterReadsWhatItWrites() throws Exception {
        TimeFormatter f = new TimeFormatter();
        Time t = (Time) f.stringToValue("13:05:09");
        assertEquals(13, t.getHours());
        assertEquals("13:05:09", f.valueToString(t));
    }
}
