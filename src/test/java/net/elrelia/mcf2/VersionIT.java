/*
 * Starts a separate JVM on the built jar named by the system property mcf2.jar, runs the Version
 * class and checks its four output lines. The first line is split into release, build and build
 * date, and the next three lines must repeat each part with its label. The release must match the
 * mcf2.release property, and the date must have the form year-month-day hours:minutes.
 */
package net.elrelia.mcf2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * <code>java -cp</code> the built jar <code>net.elrelia.mcf2.Version</code> prints release, build and build date from the manifest.
 */
public class VersionIT {

    @Test
    public void printsTheManifestVersionOfTheJar() throws Exception {
        File jar = new File(System.getProperty("mcf2.jar"));
        // Standard error is merged into standard output so an error message appears in the
        // captured lines.
        Process process = new ProcessBuilder("java", "-cp", jar.getPath(), "net.elrelia.mcf2.Version")
                .redirectErrorStream(true).start();
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
        // All output is read before waitFor, so a full pipe buffer cannot block the child process.
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            lines.add(line);
        }
        assertEquals(0, process.waitFor());

        // For a first line of the form "MCF2: 1.2 345; <date>", release is "1.2" (up to the first
        // space), build is "345" (up to the semicolon) and the date is everything after "; ".
        String implementationVersion = lines.get(0).substring("MCF2: ".length());
        String release = implementationVersion.substring(0, implementationVersion.indexOf(' '));
        String build = implementationVersion.substring(implementationVersion.indexOf(' ') + 1, implementationVersion.indexOf(';'));
        String date = implementationVersion.substring(implementationVersion.indexOf("; ") + 2);
        assertEquals(System.getProperty("mcf2.release"), release);
        assertEquals("Release: " + release, lines.get(1));
        assertEquals("Build: " + build, lines.get(2));
        assertEquals("BuildDate: " + date, lines.get(3));
        assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));
    }
}
