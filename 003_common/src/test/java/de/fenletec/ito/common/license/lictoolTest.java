/*
 * Runs lictool's main class in a separate JVM with an empty working directory, so no licence is
 * present, and expects exit code 1 and output that names the licence library's package.
 */
package de.fenletec.ito.common.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.fenletec.ito.common.TestDatabase;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The licence check stays in force: without a valid licence the tool refuses. */
public class lictoolTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void refusesWithoutALicence() throws Exception {
        File dir = tmp.getRoot();
        Process p = TestDatabase.java(dir, lictool.class.getName());
        // waitFor gives false when the process is still running after 60 s, so the test fails
        // instead of hanging.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));

        assertEquals(1, p.exitValue());
        assertTrue(new String(Files.readAllBytes(new File(dir, "out.txt").toPath())).contains("de.schlichtherle.license"));
    }
}
