package so.plotline.insights;

import org.json.JSONObject;
import org.junit.Test;

import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;

public class InitTest extends SdkTestCase {
    @Test
    public void initPostsToServerWithHeaders() throws Exception {
        init(initData(), "user-1");
        RecordedRequest request = requests.get(0);
        assertEquals("/sdk/init", request.getPath());
        assertEquals("test-key", request.getHeader("api-key"));
        assertEquals("user-1", request.getHeader("ref-id"));
        assertEquals("{}", request.getBody().readUtf8());
    }
}
