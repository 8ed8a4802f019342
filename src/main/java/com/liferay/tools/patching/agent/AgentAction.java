package com.liferay.tools.patching.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Startup agent that runs the patching tool's agent-install command in a
 * separate JVM before the application's main method is invoked.
 */
public class AgentAction {
    private static boolean _debug;
    private static boolean _haltOnFailure;

    public final static String DEFAULT_JVM_OPTS = "-Xmx1024m -Xms512m";

    /**
     * This method gets called by the VM before the real main method of the
     * application, if run with the -javaagent option.
     * 
     * @param agentArgs
     *            not used by this implementation
     * @param inst
     *            not used by this implementation
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        System.out.println("=======================================");
        System.out.println("Liferay Patching Startup Agent starts");
        System.out.println();

        // Must run before anything calls _debug, since the debug flag and halt behaviour are read
        // from the system property here.
        _parseProperties();

        String basePath = System.getProperty("patching.tool.home", "");
        _debug("patching.tool.home system property: " + basePath);

        if (basePath.length() == 0) {
            // Without the system property, the home directory is taken to be
            // two levels above the agent jar

            try {
                URL agentJarURL = AgentAction.class.getProtectionDomain()
                        .getCodeSource().getLocation();
                _debug("patching-tool-agent.jar URL: " + agentJarURL);

                File agentJarFile = new File(agentJarURL.toURI());
                if (!agentJarFile.exists()) {
                    _debug("Couldn't find patching tool jar file here: "
                            + agentJarFile);
                }

                // The home folder is the grandparent of the jar's location, so a jar placed in
                // home/lib resolves to home; this assumes the jar sits at least two levels deep.
                File baseFolder = agentJarFile.getParentFile().getParentFile();
                if (baseFolder.exists() && baseFolder.isDirectory()) {
                    basePath = baseFolder.getCanonicalPath();
                } else {
                    _debug("Home folder doesn't seem to be a directory.");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        _debug("Base path: " + basePath);

        String javaBin = System.getProperty("java.home") + File.separator
                + "bin" + File.separator + "java";
        _debug("Java binary: " + javaBin);

        int exitCode = 0;

        try {
            String jvmOpts = System.getProperty(
                    "patching.tool.agent.jvm.opts", DEFAULT_JVM_OPTS);

            // The java binary is one argument; the options and the rest of the command are split
            // on whitespace, so an option containing spaces will be split into separate arguments.
            List<String> cmd = new ArrayList<String>(Arrays.asList((jvmOpts
                    + " -jar lib/patching-tool.jar agent-install").trim().split("\\s+")));
            cmd.add(0, javaBin);

            _debug("Command to execute: " + cmd);
            System.out.println("Executing patching tool in a separate JVM:");
            // An empty environment starts the child with no inherited environment variables, the
            // working directory makes the relative jar path resolve against the home folder, and
            // stderr is merged into stdout so the child can't block on a full stderr pipe.
            ProcessBuilder builder = new ProcessBuilder(cmd).directory(new File(basePath))
                    .redirectErrorStream(true);
            builder.environment().clear();
            Process result = builder.start();

            String in;

            BufferedReader brOut = new BufferedReader(new InputStreamReader(
                    result.getInputStream()));

            while ((in = brOut.readLine()) != null) {
                System.out.println(in);
            }

            // Stderr was merged into stdout above, so this stream is empty.
            BufferedReader brErr = new BufferedReader(new InputStreamReader(
                    result.getErrorStream()));

            while ((in = brErr.readLine()) != null) {
                System.out.println(in);
            }

            exitCode = result.waitFor();
        } catch (IOException e) {
            e.printStackTrace();
            exitCode = 2;
        } catch (InterruptedException e) {
            e.printStackTrace();
            exitCode = 3;
        }

        // Only a positive exit code is treated as failure; a negative value from the child lets
        // startup continue.
        if (exitCode > 0) {
            _exit(exitCode);
        }

        System.out.println("=======================================");
    }

    private static void _debug(String s) {
        if (_debug) {
            System.out.println("DEBUG: " + s);
        }
    }

    private static void _exit(final int exitCode) {
        // With nohalt, a failure is ignored and the application's main method still runs.
        if (_haltOnFailure) {
            System.out
                    .println("Patching tool agent halts the VM with exit value "
                            + exitCode);
            System.out
                    .println("If you wish to continue, add nohalt to the patching.tool.agent.properties system properties.");

            System.exit(exitCode);
        }
    }

    private static void _parseProperties() {
        String propertiesProperty = System.getProperty(
                "patching.tool.agent.properties", "").toLowerCase();

        // An empty property yields a single empty token, so both flags keep their defaults: debug
        // off, halt on failure.
        String[] props = propertiesProperty.split(",");

        _debug = Arrays.asList(props).contains("debug");
        _haltOnFailure = !Arrays.asList(props).contains("nohalt");
    }
}
