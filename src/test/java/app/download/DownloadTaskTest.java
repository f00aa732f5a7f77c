package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.cache.disk.DiskCache;
import app.cache.disk.HashFileCache;
import app.core.DownloadResult;
import app.download.listener.TaskEventDispatcher;
import app.download.listener.TaskListener;
import app.download.request.DownloadRequest;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private static final String FILE = "download/sample.txt";
    private Context context;
    private File dir;
    private final List<String> events = new ArrayList<>();
    private byte[] sample;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        dir = new File(context.getCacheDir(), "downloads");
        ShadowStatFs.registerStats(dir, 1000, 1000, 1000);
        sample = Files.readAllBytes(StubServer.findFile("/" + FILE).toPath());
    }

    private DownloadTask task(DownloadRequest request) {
        return task(request, new HashFileCache(dir.getPath(), -1, -1));
    }

    private DownloadTask task(DownloadRequest request, DiskCache cache) {
        TaskEventDispatcher dispatcher = new TaskEventDispatcher();
        dispatcher.add(new Recorder());
        return new DownloadTask(context, request, cache, dispatcher, null, true);
    }

    @Test
    public void downloadsTheFileIntoTheCache() throws Exception {
        DownloadTask task = task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE));
        task.run();
        assertEquals(Arrays.asList("start", "complete"), events);
        assertArrayEquals(sample, Files.readAllBytes(task.getRequest().getTargetFile().toPath()));
    }

    @Test
    public void resumesFromThePartFile() throws Exception {
        DownloadTask task = task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE));
        File part = task.getRequest().getPartFile();
        part.getParentFile().mkdirs();
        byte[] kept = new byte[1000];
        Arrays.fill(kept, (byte) '#');
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(kept);
        }
        // Older than the 12 s in which another writer would still be assumed at work.
        part.setLastModified(System.currentTimeMillis() - 60000);
        task.run();
        assertEquals(Arrays.asList("start", "complete"), events);
        byte[] got = Files.readAllBytes(task.getRequest().getTargetFile().toPath());
        assertArrayEquals(kept, Arrays.copyOf(got, 1000));
        assertArrayEquals(Arrays.copyOfRange(sample, 1000, sample.length), Arrays.copyOfRange(got, 1000, got.length));
    }

    @Test
    public void aCancelledTaskDownloadsNothing() {
        DownloadTask task = task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE));
        task.setCancelled(true);
        task.run();
        assertEquals(new ArrayList<String>(), events);
        assertFalse(task.getRequest().getTargetFile().exists());
    }

    @Test
    public void aMissingFileIsAnHttpError() {
        task(new DownloadRequest(StubServer.BASE + "applib/range/applib/none.txt")).run();
        assertEquals(Arrays.asList("start", "error 152"), events);
    }

    @Test
    public void anInvalidRequestStopsAt151() {
        // A cache that gives the request no files makes it invalid.
        task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE), new DiskCache(dir, -1, -1) {
            public File getFile(DownloadRequest request) {
                return null;
            }

            public File getBaseFile(DownloadRequest request) {
                return null;
            }
        }).run();
        assertEquals(Arrays.asList("error 151"), events);
    }

    @Test
    public void aFileOverTheSizeLimitIsRefused() {
        task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE, null, 100, -1)).run();
        assertEquals(Arrays.asList("start", "error 153"), events);
    }

    @Test
    public void aFullDiskIsRefused() {
        ShadowStatFs.registerStats(dir, 1000, 0, 0);
        task(new DownloadRequest(StubServer.BASE + "applib/range/" + FILE)).run();
        assertEquals(Arrays.asList("start", "error 154"), events);
    }

    private class Recorder implements TaskListener {
        public void onPrepare(DownloadRequest request) {
            events.add("prepare");
        }

        public void onProgressDetailed(DownloadRequest request, long currentBytes, long totalBytes, int progress, long deltaBytes, long durationMs) {
        }

        public void onComplete(DownloadRequest request) {
            events.add("complete");
        }

        public void onStart(DownloadRequest request) {
            events.add("start");
        }

        public void onAlreadyDownloaded(DownloadRequest request) {
            events.add("already");
        }

        public void onError(DownloadRequest request, DownloadResult result) {
            events.add("error " + result.getCode());
        }

        public void onProgress(DownloadRequest request, long currentBytes, long totalBytes, int progress) {
        }
    }
}
