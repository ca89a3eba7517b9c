/*
 * Runs KeyScriptIDE's main in a child JVM next to the KeyStoneStub server, which is also a child
 * process, and tests the running IDE over HTTP. The @BeforeClass method writes test scripts into
 * the web application, starts KeyStoneStub on a free port, and waits for its ready line. It then
 * starts the IDE on another free port, points it at KeyStoneStub through environment variables,
 * and waits for its URL line. Each test sends requests under /KeyScript_IDE and checks the
 * listing, the script text, the forwarding and the RunScript rewriting.
 */
package com.prirezo.keyscript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the IDE as its users do, through KeyScriptIDE's own main in a child process, beside the
 * KeyStone stand-in from stubs/, and talks to it over HTTP.
 */
public class KeyScriptIDETest
{
    /**
     * Both processes are shared by every test and stopped in stopIDE.
     */
    private static Process ide;
    private static Process keyStone;
    private static int idePort;
    /**
     * Holds the IDE's output up to and including its URL line, which the start-up test checks.
     */
    private static String startOutput;
    private static final HttpClient client = HttpClient.newHttpClient();
    private static final File webapp = KeyScriptIDE.getFile("src/main/webapp");
    /** Scripts that the tests write into the web application and remove afterwards. */
    private static final File scripts = new File(webapp, "ide-test-scripts");

    @BeforeClass
    public static void startIDE() throws Exception
    {
        // Removes anything left by an earlier run, so only the four entries below are listed.
        FileUtils.deleteDirectory(scripts);
        write("a.js", "alert('a');\n");
        write("b.html", "<!DOCTYPE html>\n<html><body>b</body></html>\n");
        // Not a .js or .html file, so the listing test expects it to be left out.
        write("c.txt", "not a script");
        new File(scripts, "sub").mkdir();

        int keyStonePort = freePort();
        // Runs the single source file directly with the java launcher, passing it the port to
        // listen on.
        keyStone = java(KeyScriptIDE.getFile("stubs/KeyStoneStub.java").getPath(), Integer.toString(keyStonePort)).start();
        // Blocks until the server prints its ready line, so the IDE never starts forwarding to a
        // closed port.
        waitForLine(keyStone, "listening");

        idePort = freePort();
        // Runs the IDE with this test's own classpath, so it uses the classes under test.
        ProcessBuilder builder = java("-cp", System.getProperty("java.class.path"), KeyScriptIDE.class.getName());
        builder.environment().put("PORT", Integer.toString(idePort));
        builder.environment().put("KeyStoneWebAppURL", "http://localhost:" + keyStonePort + "/KeyStone");
        ide = builder.start();
        // Returns once the IDE prints its URL, which is the sign that it accepts requests.
        startOutput = waitForLine(ide, "http://localhost:");
    }

    @AfterClass
    public static void stopIDE() throws Exception
    {
        if (ide != null)
            ide.destroy();
        if (keyStone != null)
            keyStone.destroy();
        FileUtils.deleteDirectory(scripts);
    }

    private static void write(String name, String text) throws Exception
    {
        FileUtils.writeStringToFile(new File(scripts, name), text, StandardCharsets.UTF_8);
    }

    static ProcessBuilder java(String... arguments)
    {
        // Uses the java binary of the running JVM, so the children run on the same Java version.
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath());
        for (String argument : arguments)
            builder.command().add(argument);
        // Merging stderr into stdout lets waitForLine see log lines such as SEVERE ones and leaves
        // only one stream to drain.
        return builder.redirectErrorStream(true);
    }

    static int freePort() throws Exception
    {
        // Binding port 0 makes the system pick a free port; the socket is closed at once so a
        // child can bind that port.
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
                // Keeps reading the rest of the output so a child never blocks on a full pipe; as
                // a daemon thread it does not keep the test JVM alive.
                Thread drain = new Thread(() -> reader.lines().count());
                drain.setDaemon(true);
                drain.start();
                return output.toString();
            }
        }
        // Reached when the stream ends first, for example when the child fails at start-up; its
        // output is put in the message.
        throw new AssertionError("process ended before printing '" + marker + "':\n" + output);
    }

    static HttpRequest.Builder request(String path)
    {
        URI uri = URI.create("http://localhost:" + idePort + "/KeyScript_IDE" + path);
        // The timeout makes a hung IDE fail the test instead of stalling it.
        return HttpRequest.newBuilder(uri).timeout(Duration.ofSeconds(20));
    }

    static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception
    {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static HttpResponse<String> get(String path) throws Exception
    {
        return send(client, request(path));
    }

    static String runScript(String scriptFilename)
    {
        // Only scriptPath is URL-encoded, so any scriptFilename passed in must already be safe in
        // a query string.
        return "/RunScript?scriptPath=" + URLEncoder.encode(webapp.getAbsolutePath(), StandardCharsets.UTF_8)
                + "&scriptFilename=" + scriptFilename;
    }

    @Test
    public void startsOnThePortFromTheEnvironmentAndAnswers() throws Exception
    {
        // The URL must end with /KeyScript_IDE/ and close its line, and it must carry the port
        // given through PORT.
        assertTrue(startOutput, startOutput.contains("http://localhost:" + idePort + "/KeyScript_IDE/\n"));
        assertFalse(startOutput, startOutput.contains("SEVERE"));
        // Any HTTP answer will do: the connection is refused when nothing listens.
        get("/");
    }

    @Test
    public void listsTheScriptsAndFoldersOfAFolder() throws Exception
    {
        // The node is a folder path relative to the web application.
        String list = get("/KeyScript/List?node=ide-test-scripts").body();
        String scriptPath = webapp.getAbsolutePath() + File.separator;
        assertTrue(list, list.startsWith("["));
        // A script entry is a leaf with cls file and with scriptPath set to the web application
        // path plus a trailing separator.
        assertTrue(list, list.contains("{\"text\":\"a.js\",\"id\":\"ide-test-scripts/a.js\",\"leaf\":true,"
                + "\"cls\":\"file\",\"scriptPath\":\"" + scriptPath + "\"}"));
        assertTrue(list, list.contains("{\"text\":\"b.html\",\"id\":\"ide-test-scripts/b.html\",\"leaf\":true,"
                + "\"cls\":\"file\",\"scriptPath\":\"" + scriptPath + "\"}"));
        // A folder entry has no leaf or scriptPath key, even when the folder is empty.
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

        // A path that climbs out of the web application is refused, and the file's contents do not
        // reach the body.
        HttpResponse<String> script = get("/KeyScript/GetScript?scriptFilename=../pom.xml");
        assertEquals(500, script.statusCode());
        assertFalse(script.body(), script.body().contains("modelVersion"));
    }

    @Test
    public void forwardsRequestsToKeyStoneAsSentAndReturnsItsAnswer() throws Exception
    {
        // A path the IDE does not serve itself goes to KeyStoneStub, which echoes the request line
        // and headers; the check shows that /KeyStone is prepended and the query is kept.
        HttpResponse<String> got = send(client, request("/any/path?q=1").header("X-Test", "hello"));
        assertEquals(200, got.statusCode());
        assertTrue(got.body(), got.body().startsWith("GET /KeyStone/any/path?q=1\n"));
        // The text is lowercased because the echoed header name may not keep its case.
        assertTrue(got.body(), got.body().toLowerCase().contains("\nx-test: hello\n"));

        HttpResponse<String> posted = send(client, request("/form").POST(HttpRequest.BodyPublishers.ofString("a=b&c=d")));
        assertTrue(posted.body(), posted.body().startsWith("POST /KeyStone/form\n"));
        // KeyStoneStub puts a blank line between the headers and the body, so this shows the POST
        // body was forwarded unchanged.
        assertTrue(posted.body(), posted.body().endsWith("\n\na=b&c=d"));
    }

    @Test
    public void runScriptPutsTheScriptInKeyStonesPage() throws Exception
    {
        String page = get(runScript("ide-test-scripts/a.js")).body();
        // The placeholder line, quotes included, is replaced by the file text; the file's own
        // final newline plus the one after the placeholder give the double newline.
        assertTrue(page, page.contains("<script>\nalert('a');\n\n</script>"));
        assertFalse(page, page.contains("KEYSCRIPT_IDE_SCRIPT_CONTENTS"));
    }

    @Test
    public void runScriptSendsAnHtmlScriptAsItIsAgainAndAgainInOneSession() throws Exception
    {
        // A cookie manager keeps one session across the three runs.
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        for (int run = 0; run < 3; run++)
            assertEquals("<!DOCTYPE html>\n<html><body>b</body></html>\n", send(session, request(runScript("ide-test-scripts/b.html"))).body());
    }

    @Test
    public void runScriptRefusesMissingScriptsAndFilesOutsideTheWebAppAndTheSessionGoesOn() throws Exception
    {
        HttpClient session = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        // The loop shows that a failed run leaves the session usable for the next request.
        for (int run = 0; run < 2; run++)
            assertEquals(500, send(session, request(runScript("ide-test-scripts/gone.js"))).statusCode());
        String outside = "/RunScript?scriptPath=" + URLEncoder.encode(KeyScriptIDE.getFile("pom.xml").getParent(), StandardCharsets.UTF_8)
                + "&scriptFilename=pom.xml";
        HttpResponse<String> refused = send(session, request(outside));
        assertEquals(500, refused.statusCode());
        assertFalse(refused.body(), refused.body().contains("modelVersion"));
        // After the refusals, a valid run in the same session still works.
        assertTrue(send(session, request(runScript("ide-test-scripts/a.js"))).body().contains("alert('a');"));
    }

    @Test
    public void runScriptWithoutScriptPathPassesKeyStonesPageThrough() throws Exception
    {
        String page = get("/RunScript?scriptFilename=ide-test-scripts/a.js").body();
        // With no scriptPath, the KeyStone page comes back with its placeholder untouched.
        assertTrue(page, page.contains("<script>\n'KEYSCRIPT_IDE_SCRIPT_CONTENTS'\n</script>"));
    }
}
