/*
 * Integration tests that copy the built agent jar, and optionally the tool jar, into a fresh
 * folder, launch "java -javaagent:... -version" against it, and check the merged output and exit
 * value. home() must run before run(), because run() looks for the agent jar inside the folder
 * home() returns. Each test varies system properties to check where the tool runs, its JVM
 * options, halting and debug lines.
 */
package com.liferay.tools.patching.agent;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Starts a real JVM with the built agent, as a user does, in a home made in a temp folder. */
public class AgentActionIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String JAVA = System.getProperty("java.home") + "/bin/java";

    /**
     * Returns the real path of the folder above lib, with symlinks resolved. The tests compare
     * this path with the printed one, and the "my home" name puts a space in it.
     */
    private Path home(String name, boolean withTool) throws Exception {
        Path lib = Files.createDirectories(tmp.getRoot().toPath().resolve(name + "/lib"));
        _copy(lib, "patching-tool-agent.jar");
        if (withTool) {
            _copy(lib, "patching-tool.jar");
        }
        return lib.getParent().toRealPath();
    }

    private static void _copy(Path lib, String jar) throws Exception {
        // The source is relative to the working directory, so the build must have filled
        // target/patching-tool/lib first; otherwise Files.copy throws.
        Files.copy(Paths.get("target/patching-tool/lib", jar), lib.resolve(jar));
    }

    /**
     * The order is java, then opts, then -javaagent, then -version, so every opt is a JVM option.
     */
    private String run(int exitValue, Path home, String... opts) throws Exception {
        List<String> cmd = new ArrayList<String>(Arrays.asList(opts));
        cmd.add(0, JAVA);
        cmd.add("-javaagent:" + home.resolve("lib/patching-tool-agent.jar"));
        cmd.add("-version");
        // Stderr is merged into stdout so a single read captures both.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The "\A" delimiter matches only at the start of input, so next() returns everything up
        // to EOF. Reading all output before waitFor keeps the child from blocking on a full pipe.
        String out = new Scanner(p.getInputStream()).useDelimiter("\\A").next();
        assertEquals(out, exitValue, p.waitFor());
        return out;
    }

    @Test
    public void runsTheToolInTheHomeAboveTheAgentJarThenStartsTheApplication() throws Exception {
        Path home = home("my home", true);
        String out = run(0, home);
        assertTrue(out, out.contains("Patching tool stand-in: agent-install in " + home + "\n"));
        assertTrue(out, out.contains("version \""));
        assertFalse(out, out.contains("DEBUG:"));
    }

    @Test
    public void homePropertyAndJavaHomeWithASpace() throws Exception {
        // The symlink's name has a space, and the test passes it as java.home.
        Path jdk = Files.createSymbolicLink(tmp.getRoot().toPath().resolve("jdk copy"),
                Paths.get(System.getProperty("java.home")));
        Path home = home("tool", true);
        String out = run(0, home("agent", false), "-Dpatching.tool.home=" + home,
                "-Djava.home=" + jdk);
        assertTrue(out, out.contains("agent-install in " + home + "\n"));
    }

    @Test(timeout = 60000)
    public void jvmOptsPropertySetsTheToolJvmsOptions() throws Exception {
        Path home = home("home", true);
        // The extra spaces around and between the options must not break parsing.
        String out = run(0, home, "-Dpatching.tool.agent.jvm.opts=  -Xmx64m   -XshowSettings:vm ");
        assertTrue(out, out.contains("Max. Heap Size: 64.00M"));
        assertTrue(out, out.contains("agent-install"));
        // More stderr than a pipe holds, written before stdout closes
        out = run(0, home, "-Dpatching.tool.agent.jvm.opts=-Xlog:class+load=debug:stderr");
        assertTrue(out, out.contains("agent-install in " + home + "\n"));
    }

    @Test
    public void haltsWithTheToolsExitValueUnlessNohalt() throws Exception {
        Path home = home("home", false);
        String out = run(1, home);
        assertTrue(out, out.contains("halts the VM with exit value 1\nIf you wish to continue, add nohalt"));
        assertFalse(out, out.contains("version \""));
        out = run(0, home, "-Dpatching.tool.agent.properties=nohalt");
        assertTrue(out, out.contains("version \""));
        // If the home folder is missing, the exit value is 2.
        out = run(2, home, "-Dpatching.tool.home=" + home.resolve("missing"));
        assertTrue(out, out.contains("halts the VM with exit value 2"));
    }

    @Test
    public void debugPrintsDebugLines() throws Exception {
        Path home = home("home", true);
        String out = run(0, home, "-Dpatching.tool.agent.properties=debug");
        assertTrue(out, out.contains("DEBUG: Base path: " + home + "\n"));
        // With debug on, the tool's default JVM options appear in the output.
        assertTrue(out, out.contains("-Xmx1024m, -Xms512m, -jar"));
    }
}
