/*
 * Checks small helpers without any outside service. The compressed containers must give back their
 * content after repeated compression and after Java serialization. Copied properties must keep
 * their defaults, and equal values must hash alike. Day and month counts must ignore the time of
 * day, and the time formatter must read what it writes.
 */
package de.fenletec.ito.common.util;

import static org.junit.Assert.assertEquals;

import de.fenletec.ito.common.security.Client;
import de.fenletec.ito.common.security.Role;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The compressed containers and the date helpers the other parts call. */
public class HelpersTest {

    @Test
    public void compressedContainersGiveBackWhatWentIn() throws Exception {
        CompressedString s = new CompressedString("Hello World");
        // Compressing twice with different levels, one of them 0, must still give back the
        // original text.
        s.compress(9);
        s.compress(0);
        assertEquals("Hello World", s.uncompress());

        Vector<String> v = new Vector<String>();
        v.add("a");
        v.add("b");
        CompressedVector cv = new CompressedVector(v);
        cv.compress(0);
        cv.compress(9);
        assertEquals(v, cv.toVector());

        Properties p = new Properties();
        p.setProperty("key", "value");
        CompressedProperties cp = new CompressedProperties(p);
        // The same level twice, then a serialization round trip; the copy read back must still
        // give equal properties.
        cp.compress(5);
        cp.compress(5);
        assertEquals(p, cp.toProperties());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(cp);
        }
        CompressedProperties copy = (CompressedProperties) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(p, copy.toProperties());
    }

    @Test
    public void propertiesCopiesKeepTheirDefaults() {
        Properties defaults = new Properties();
        defaults.setProperty("colour", "red");
        // The default lives in the inner Properties, not among p's own entries, so a copy of only
        // the own entries would lose it.
        Properties p = new Properties(defaults);
        p.setProperty("size", "9");

        Properties copy = Func.cloneProperties(p);
        assertEquals("red", copy.getProperty("colour"));
        assertEquals("9", copy.getProperty("size"));
    }

    @Test
    public void threadFactoryListsItsThreadsBesidePlainOnes() throws Exception {
        MonitorThreadFactory factory = new MonitorThreadFactory();
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch end = new CountDownLatch(1);
        // Blocks until end is released, keeping both threads alive while the factory is asked.
        Runnable waiting = () -> {
            try {
                end.await();
            } catch (InterruptedException e) {
                // ends
            }
        };
        // Starts a plain thread that does not come from the factory, then blocks too; getRunnables
        // must still list the factory's task first.
        Runnable task = () -> {
            new Thread(waiting).start();
            started.countDown();
            waiting.run();
        };
        factory.newThread(task).start();
        // Waiting here makes sure the plain thread has been started before the factory is asked.
        started.await();

        assertEquals(task, factory.getRunnables()[0]);
        // Releases both blocked threads so none outlives the test.
        end.countDown();
    }

    @Test
    public void equalValuesHashAlike() {
        assertEquals(new HashSet<Object>(List.of(new Time("10:00:00"))), new HashSet<Object>(List.of(new Time("10:00:00"))));
        // Clients with the same id count as one entry in a set, whether or not a name is given.
        assertEquals(1, new HashSet<Object>(List.of(new Client(5), new Client(5, "Five"))).size());
        // Likewise, a role with the admin role's id but another name and description equals the
        // default admin role.
        assertEquals(1, new HashSet<Object>(List.of(Role.getDefaultAdminRole(), new Role(Role.getDefaultAdminRole().getId(), "Chief", ""))).size());
    }

    @Test
    public void daysAndMonthsDoNotDependOnTheTimeOfDay() {
        // One o'clock on one day to eleven at night on the next is 46 hours, yet one day in either
        // order.
        GregorianCalendar early = new GregorianCalendar(2026, 0, 1, 1, 0);
        GregorianCalendar late = new GregorianCalendar(2026, 0, 2, 23, 0);
        assertEquals(1, Func.getDays(early, late));
        assertEquals(1, Func.getDays(late, early));

        // Late on the first of one month to early on the first of the next is under a month of
        // hours, yet counts as one month.
        assertEquals(1, Func.getMonths(new GregorianCalendar(2026, 0, 1, 23, 0), new GregorianCalendar(2026, 1, 1, 1, 0)));
    }

    @Test
    public void timeFormatterReadsWhatItWrites() throws Exception {
        TimeFormatter f = new TimeFormatter();
        Time t = (Time) f.stringToValue("13:05:09");
        assertEquals(13, t.getHours());
        assertEquals("13:05:09", f.valueToString(t));
        // null formats as an empty string instead of failing.
        assertEquals("", f.valueToString(null));
    }
}
