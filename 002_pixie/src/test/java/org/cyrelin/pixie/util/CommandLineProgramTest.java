/*
 * Starts CommandLineProgram in a separate JVM that uses the test's own java binary and class path.
 * It checks tool lookup by simple name, the help text and the failure for an unknown tool through
 * the child's exit code and console output. Standard error is merged into standard output, so
 * error messages can be read from that one stream.
 */
package org.cyrelin.pixie.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineProgramTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Process start(String... args) throws IOException {
        String[] command = new String[args.length + 4];
        command[0] = new File(System.getProperty("java.home"), "bin/java").getPath();
        command[1] = "-cp";
        command[2] = System.getProperty("java.class.path");
        command[3] = CommandLineProgram.class.getName();
        // The tool name and its options follow the main class name, from index 4 on.
        System.arraycopy(args, 0, command, 4, args.length);
        return new ProcessBuilder(command).redirectErrorStream(true).start();
    }

    private static String output(Process process) throws IOException {
        // This reads until the child closes its output, so callers read before waitFor; waiting
        // first could stall once the child filled the pipe.
        return IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    public void runsToolFoundBySimpleName() throws Exception {
        File a = folder.newFile("a.txt");
        File b = folder.newFile("b.txt");
        File merged = new File(folder.getRoot(), "m.txt");
        Files.write(a.toPath(), "name\tvalue\na\t1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(b.toPath(), "name\tvalue\nb\t2\n".getBytes(StandardCharsets.UTF_8));

        Process process = start("MergeTextFiles", "INPUT=" + a, "INPUT=" + b, "OUTPUT=" + merged, "HEADER_LINES=1");
        String output = output(process);

        // The captured output is the failure message, so a non-zero exit shows what the tool
        // printed.
        assertEquals(output, 0, process.waitFor());
        assertEquals("name\tvalue\na\t1\nb\t2\n", new String(Files.readAllBytes(merged.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void printsToolUsageWithHelp() throws Exception {
        Process process = start("MergeTextFiles", "-h");
        String output = output(process);

        // The exit code of -h is not checked; only the usage text must name the tool's description
        // and its HEADER_LINES option.
        process.waitFor();
        assertTrue(output, output.contains("Concatenates a set of text files") && output.contains("HEADER_LINES="));
    }

    @Test
    public void reportsUnknownTool() throws Exception {
        Process process = start("NoSuchTool");
        String output = output(process);

        // An unknown tool is expected to exit with 1 and print the name it looked for.
        assertEquals(1, process.waitFor());
        assertTrue(output, output.contains("could not find tool: NoSuchTool"));
    }
}
