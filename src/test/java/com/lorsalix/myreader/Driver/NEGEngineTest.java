package com.lorsalix.myreader.Driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.zip.Inflater;

/**
 * The engine library stand-in (stubs/engine) through NEGInterface's natives, without the app: the
 * neg* requests over loopback, their ztext replies, and the chapter match across two sources.
 */
public class NEGEngineTest {
    private static final String BOOK = "book=The+Lantern+Road&author=Mei+Lin&fmt=ztext";
    private static int port;

    @BeforeClass
    public static void start() throws Exception {
        // A copy of the library is loaded, because the JVM lets only one class loader load a given
        // file, and the Robolectric tests' AppMain loads target/native/ itself in its sandbox.
        File so = null;
        for (String dir : System.getProperty("java.library.path").split(File.pathSeparator)) {
            File f = new File(dir, System.mapLibraryName("negengine"));
            if (so == null && f.isFile()) so = f;
        }
        File copy = File.createTempFile("negengine", ".so");
        copy.deleteOnExit();
        Files.copy(so.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.getAbsolutePath());

        port = NEGInterface.GetFreePort(17500);
        assertTrue(port >= 17500);
        assertEquals(0, NEGInterface.Init(port, System.getProperty("java.io.tmpdir"), ""));
        // The search is real: the engine's own port is taken now.
        assertTrue(NEGInterface.GetFreePort(port) > port);
    }

    @AfterClass
    public static void stop() {
        NEGInterface.Release();
    }

    private static HttpURLConnection open(String request) throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + request).openConnection();
    }

    private static String[] get(String request) throws Exception {
        HttpURLConnection c = open(request);
        assertEquals(200, c.getResponseCode());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(out);
        }
        byte[] body = out.toByteArray();
        int size = (body[0] & 0xFF) | (body[1] & 0xFF) << 8 | (body[2] & 0xFF) << 16 | (body[3] & 0xFF) << 24;
        Inflater inflater = new Inflater();
        inflater.setInput(body, 4, body.length - 4);
        byte[] text = new byte[size];
        assertEquals(size, inflater.inflate(text));
        assertTrue(inflater.finished());
        return new String(text, StandardCharsets.UTF_8).split("\n", -1);
    }

    private static String[] chapterNames() throws Exception {
        String[] lines = get("negchapterlist?" + BOOK);
        String[] names = new String[Integer.parseInt(lines[0])];
        for (int i = 0; i < names.length; i++)
            names[i] = lines[1 + 2 * i];
        return names;
    }

    @Test
    public void servesNovelListChapterListAndChapter() throws Exception {
        String[] novels = get("negnovellist?fmt=ztext");
        assertEquals("3", novels[0]);
        assertTrue(Arrays.asList(novels).indexOf("The Lantern Road") % 2 == 1);

        assertEquals(5, chapterNames().length);
        String[] chapter = get("negchapter?" + BOOK.replace("&fmt", "&chapterindex=2&fmt"));
        assertEquals("The Lantern Road", chapter[0]);
        assertEquals("Mei Lin", chapter[1]);
        assertEquals("Chapter 3 The Road Opens", chapter[2]);
        assertTrue(chapter[3].startsWith("When she carried the unlit lamp"));
        assertEquals(404, open("negchapter?" + BOOK.replace("&fmt", "&chapterindex=5&fmt")).getResponseCode());
    }

    @Test
    public void sourceSwitchKeepsTheChapterByName() throws Exception {
        String[] sites = get("neggetwebsite?" + BOOK);
        assertEquals("2", sites[7]);
        String[] north = chapterNames();
        get("negsetwebsite?" + BOOK.replace("&fmt", "&website=" + URLEncoder.encode(sites[13], "UTF-8") + "&fmt"));
        String[] south = chapterNames();
        get("negsetwebsite?" + BOOK.replace("&fmt", "&website=&fmt"));

        assertEquals("Ch.2 The Road Opens", south[1]);
        assertEquals(1, NEGInterface.FindSimlarestChapterIndex(south, north[2]));
        assertEquals(4, NEGInterface.FindSimlarestChapterIndex(north, south[3]));
        assertEquals(-1, NEGInterface.FindSimlarestChapterIndex(new String[0], north[2]));
    }
}
