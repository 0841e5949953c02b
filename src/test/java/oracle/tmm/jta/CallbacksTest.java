package oracle.tmm.jta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import example.Host;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CallbacksTest {

    @BeforeAll
    static void host() throws Exception {
        Host.start();
    }

    @Test
    void aBranchOfAnUnknownRmidIsRefusedWith412() throws Exception {
        HttpResponse<String> response = Host.send("PUT", "/microtx/g1/prepare",
                "{\"branches\":[{\"resourceManagerId\":\"nope\",\"bqual\":\"b1\"}]}");
        assertEquals(412, response.statusCode());
        assertTrue(response.body().contains("\"status\":\"NonXA_Exception\""), response.body());
    }
}
