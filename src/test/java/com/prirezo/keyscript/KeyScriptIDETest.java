package com.prirezo.keyscript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the IDE as its users do, through KeyScriptIDE's own main in a child process, and talks
 * to it over HTTP.
 */
public class KeyScriptIDETest
{
    private static Process ide;
    private static int idePort;
    private static String startOutput;
    private static final HttpClient client = HttpClient.newHttpClient();

    @BeforeClass
    public static void startIDE() throws Exception
    {
        idePort = freePort();
        ProcessBuilder builder = java("-cp", System.getProperty("java.class.path"), KeyScriptIDE.class.getName());
        builder.environment().put("PORT", Integer.toString(idePort));
        ide = builder.start();
        startOutput = waitForLine(ide, "http://localhost:");
    }

    @AfterClass
    public static void stopIDE() throws Exception
    {
        if (ide != null)
            ide.destroy();
    }

    static ProcessBuilder java(String... arguments)
    {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String argument : arguments)
            builder.command().add(argument);
        return builder.redirectErrorStream(true);
    }

    static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Reads the process's output up to the first line holding {@code marker}, then keeps draining it. */
    static String waitForLine(Process process, String marker) throws Exception
    {
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        StringBuilder output = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            output.append(line).append('\n');
            if (line.contains(marker)) {
                Thread drain = new Thread(() -> reader.lines().count());
                drain.setDaemon(true);
                drain.start();
                return output.toString();
            }
        }
        throw new AssertionError("process ended before printing '" + marker + "':\n" + output);
    }

    static HttpResponse<String> get(String path) throws Exception
    {
        URI uri = URI.create("http://localhost:" + idePort + "/KeyScript_IDE" + path);
        return client.send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    public void startsOnThePortFromTheEnvironmentAndAnswers() throws Exception
    {
        assertTrue(startOutput, startOutput.contains("http://localhost:" + idePort + "/KeyScript_IDE/\n"));
        assertFalse(startOutput, startOutput.contains("SEVERE"));
        assertTrue(get("/").statusCode() < 500);
    }
}
