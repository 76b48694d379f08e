/*
 * Checks RedisService against the Redis server from the test context. It covers login tokens and
 * user info stored under the "t." and "u." keys, plain and hash values with their lifetimes, and
 * per-address blocking, which keeps recent request times under "d." keys. Several checks sleep
 * past a one- or two-second lifetime, so the class takes some seconds to run.
 */
package cn.ps1.aolai.service;

import static cn.ps1.aolai.TestConfig.map;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import cn.ps1.aolai.TestConfig;

@SpringJUnitConfig(TestConfig.class)
class RedisServiceTest {
    @Autowired
    private RedisService redis;
    @Autowired
    private UtilsService utils;

    @Test
    void sessions() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("Referer", "http://www.example.com/");
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        // newToken writes the token cookies to rsp; copying them into req lets getCookies read
        // back what a browser would send.
        Map<String, String> token = utils.newToken(req, rsp, "u1", "10.0.0.1");
        String userId = token.get("userId");
        redis.setToken(token);
        redis.setUserInfo(map("userId", userId));
        req.setCookies(rsp.getCookies());
        Map<String, String> cookies = utils.getCookies(req);
        assertTrue(redis.checkToken(cookies));
        assertEquals(userId, redis.getUserInfo(userId).get("userId"));

        Map<String, String> wrong = new HashMap<>(cookies);
        wrong.put("token", "other");
        assertFalse(redis.checkToken(wrong));
        wrong = new HashMap<>(cookies);
        wrong.put("certId", "other");
        assertFalse(redis.checkToken(wrong));
        // A mismatched certId must not clear the session, since the clearToken that follows still
        // succeeds.
        assertFalse(redis.clearToken(wrong));

        assertTrue(redis.clearToken(cookies));
        assertFalse(redis.exists("t." + userId));
        assertFalse(redis.exists("u." + userId));
        assertNull(redis.getUserInfo(userId));
        assertFalse(redis.checkToken(cookies));
    }

    @Test
    void keyValue() throws InterruptedException {
        assertEquals("OK", redis.set("k1", "v1"));
        assertEquals("v1", redis.get("k1"));
        // The third argument gives k2 a one-second lifetime, which the sleep at the end outlasts.
        assertEquals("OK", redis.set("k2", "v2", 1));
        assertEquals("v2", redis.get("k2"));
        assertTrue(redis.hset("h1", "f", "x"));
        assertEquals("x", redis.hget("h1", "f"));
        assertEquals("OK", redis.hmset("h2", map("a", "1")));
        assertEquals(map("a", "1"), redis.hmget("h2"));
        // A missing hash gives null, not an empty map.
        assertNull(redis.hmget("missing"));
        assertTrue(redis.expire("k1"));
        assertFalse(redis.expire("missing"));
        for (String key : new String[] {"k1", "h1", "h2"}) {
            assertTrue(redis.exists(key));
            assertTrue(redis.del(key));
            assertFalse(redis.exists(key));
        }
        Thread.sleep(1100);
        assertNull(redis.get("k2"));
    }

    @Test
    void ipBlocking() throws InterruptedException {
        int[] num = {1, 2, 3, 4};
        // Records from earlier runs are removed first, so each address starts with no recorded
        // times.
        for (String ip : new String[] {"9.9.9.1", "9.9.9.2", "9.9.9.3", "9.9.9.4"}) redis.del("d." + ip);
        for (int i = 0; i < 3; i++) assertFalse(redis.isBlocked("9.9.9.1", num));
        // The fourth quick call from the same address is the first one blocked, while a second
        // address keeps its own count.
        assertTrue(redis.isBlocked("9.9.9.1", num));
        assertFalse(redis.isBlocked("9.9.9.2", num));
        // A locked address stays blocked while its record lives: two seconds from the last write.
        Thread.sleep(1200);
        assertTrue(redis.isBlocked("9.9.9.1", num));
        Thread.sleep(1000);
        // About 2.2 seconds after the blocking call the address is free again, so the blocked
        // check above did not extend the record.
        assertFalse(redis.isBlocked("9.9.9.1", num));

        // Never three calls within one second, but four within two seconds.
        for (int i = 0; i < 4; i++) {
            assertFalse(redis.isBlocked("9.9.9.3", num));
            Thread.sleep(400);
        }
        // With calls 400 ms apart, this fifth call comes about 1.6 seconds after the first.
        assertTrue(redis.isBlocked("9.9.9.3", num));


        // Times older than the largest window are dropped; the rest stay oldest first.
        int[] one = {1, 9};
        for (int i = 0; i < 3; i++) {
            assertFalse(redis.isBlocked("9.9.9.4", one));
            Thread.sleep(i < 2 ? 600 : 0);
        }
        // The times are a comma-separated list in the hash's time field; by the third call, about
        // 1.2 seconds after the first, the first time has been dropped.
        String[] times = redis.hget("d.9.9.9.4", "time").split(",");
        assertEquals(2, times.length);
        assertTrue(Long.parseLong(times[0]) < Long.parseLong(times[1]));
    }
}
