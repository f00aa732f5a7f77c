package app.net.http;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
    private Context context;
    private final ArrayList<HttpRequest.Header> gzip = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
        gzip.add(new HttpRequest.Header("Accept-Encoding", "gzip"));
    }

    @Test
    public void getReadsAGzipReply() {
        assertEquals("GET a=1", HttpClient.fetchBody(context, StubServer.BASE + "applib/echo?a=1", gzip));
    }

    @Test
    public void postSendsEachParamEncoded() {
        HttpRequest request = new HttpRequest();
        request.setUrl(StubServer.BASE + "applib/echo");
        request.setMethod("POST");
        request.setHeaders(gzip);
        request.params = new LinkedHashMap<>();
        request.params.put("a", "1 2");
        request.params.put("b", "x&y");
        HttpTask task = new HttpExecutor(context, request);
        task.execute();
        assertEquals("POST a=1+2&b=x%26y", task.getResponse().getBody());
    }
}
