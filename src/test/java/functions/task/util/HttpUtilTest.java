package functions.task.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import functions.task.bean.OkError;
import functions.task.bean.OkTag;
import functions.task.http.callback.ResponseCallback;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
    private final List<String> results = new ArrayList<>();
    private final OkTag tag = new OkTag(new ResponseCallback() {
        public void onSuccess(OkTag t, String result) {
            results.add("ok " + result);
        }

        public void onError(OkTag t, OkError error) {
            results.add("error " + error.getMessage());
        }
    });

    @Before
    public void setUp() throws Exception {
        StubServer.start();
    }

    @Test
    public void postSendsGzipParamsAndCannotDecryptWithTheBlankKey() throws Exception {
        Object reply = new HttpPostCallable(HttpUtil.getInstance(), StubServer.BASE + "applib/echo", null,
                Collections.singletonMap("a", "1"), tag).call();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("POST gzip a=1", reply);
        assertEquals(Collections.singletonList("error "), results);
    }

    @Test
    public void aCertificateThatCannotBeTrustedStopsTheHttpsRequest() throws Exception {
        HttpsURLConnection conn = (HttpsURLConnection) new URL(StubServer.BASE.replace("http:", "https:")).openConnection();
        assertThrows(IllegalStateException.class, () -> HttpUtil.getInstance().setCertificates(conn, new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void downloadSavesTheFile() throws Exception {
        String path = new FileDownloadTask(HttpUtil.getInstance(), StubServer.BASE + "download/sample.txt", tag).call();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("ok " + path), results);
        assertArrayEquals(Files.readAllBytes(StubServer.findFile("/download/sample.txt").toPath()), Files.readAllBytes(Paths.get(path)));
    }
}
