/*
 * Runs the LogTest program in a child JVM limited to five modules. It checks that the child exits
 * with 0 and first prints a LogTest XML element. After that element there must be exactly two
 * blank-line-separated copies, starting with bob and whatsit, that match each other.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.junit.Test;

/**
 * The XML demo run as the README runs it: the read-back copy matches the fresh one.
 */
public class LogTestRunTest {

    @Test
    public void readBackCopyMatchesFreshOne() throws Exception {
        // The child gets this test's class path.
        Process process = new ProcessBuilder(new String[] {
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--limit-modules", "java.base,java.xml,java.desktop,java.sql,java.rmi",
                "-cp", System.getProperty("java.class.path"), "LogTest" }).start();
        InputStream in = process.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // All output is read before waitFor, so the child cannot stall on a full pipe.
        for (int n; (n = in.read(buffer)) > 0;) {
            out.write(buffer, 0, n);
        }
        assertEquals(0, process.waitFor());

        String output = out.toString("UTF-8");
        int end = output.indexOf("</LogTest>");
        assertTrue(output, output.startsWith("<LogTest>") && end > 0);
        String[] copies = output.substring(end + "</LogTest>".length()).split("\n\n");
        assertEquals(output, 2, copies.length);
        assertTrue(copies[0].startsWith("bob\nwhatsit\n"));
        assertEquals(copies[0].trim(), copies[1].trim());
    }
}
