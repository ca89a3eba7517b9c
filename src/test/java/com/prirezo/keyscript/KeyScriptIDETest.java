package com.prirezo.keyscript;

import static org.junit.Assert.assertEquals;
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
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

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
    private static final File webapp = KeyScriptIDE.getFile("src/main/webapp");
    /** Scripts that the tests write into the web application and remove afterwards. */
    private static final File scripts = new File(webapp, "ide-test-scripts");

    @BeforeClass
    public static void startIDE() throws Exception
    {
        FileUtils.deleteDirectory(scripts);
        write("a.js", "alert('a');\n");
        write("b.html", "<!DOCTYPE html>\n<html><body>b</body></html>\n");
        write("c.txt", "not a script");
        new File(scripts, "sub").mkdir();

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
        FileUtils.deleteDirectory(scripts);
    }

    private static void write(String name, String text) throws Exception
    {
        FileUtils.writeStringToFile(new File(scripts, name), text, StandardCharsets.UTF_8);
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
        // Any HTTP answer will do: the connection is refused when nothing listens.
        get("/");
    }

    @Test
    public void listsTheScriptsAndFoldersOfAFolder() throws Exception
    {
        String list = get("/KeyScript/List?node=ide-test-scripts").body();
        String scriptPath = webapp.getAbsolutePath() + File.separator;
        assertTrue(list, list.startsWith("["));
        assertTrue(list, list.contains("{\"text\":\"a.js\",\"id\":\"ide-test-scripts/a.js\",\"leaf\":true,"
                + "\"cls\":\"file\",\"scriptPath\":\"" + scriptPath + "\"}"));
        assertTrue(list, list.contains("{\"text\":\"b.html\",\"id\":\"ide-test-scripts/b.html\",\"leaf\":true,"
                + "\"cls\":\"file\",\"scriptPath\":\"" + scriptPath + "\"}"));
        assertTrue(list, list.contains("{\"text\":\"sub\",\"id\":\"ide-test-scripts/sub\",\"cls\":\"folder\"}"));
        assertFalse(list, list.contains("c.txt"));
    }

    @Test
    public void sendsAListedScriptsText() throws Exception
    {
        assertEquals("alert('a');\n", get("/KeyScript/GetScript?scriptFilename=ide-test-scripts/a.js").body());
    }

    @Test
    public void listWithoutNodeAndScriptOutsideTheWebAppFail() throws Exception
    {
        HttpResponse<String> list = get("/KeyScript/List");
        assertEquals(500, list.statusCode());
        assertFalse(list.body(), list.body().contains("\"leaf\""));

        HttpResponse<String> script = get("/KeyScript/GetScript?scriptFilename=../pom.xml");
        assertEquals(500, script.statusCode());
        assertFalse(script.body(), script.body().contains("modelVersion"));
    }
}
