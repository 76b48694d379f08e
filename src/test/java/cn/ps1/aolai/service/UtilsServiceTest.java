/*
 * Checks the UtilsService helpers, one group per test. The groups are settings, request
 * parameters, JSON conversion, reply maps, token cookies, format checks, dates, hosts and locales,
 * money text, digit strings, base-62 masking of ID-card and mobile numbers, and closing resources.
 * Encrypted values are made and read with Digest, keyed by a certId, so a reply or cookie is
 * checked by decrypting it with the same key.
 */
package cn.ps1.aolai.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.junit.jupiter.SpringJUnitConfig;

import cn.ps1.aolai.TestConfig;
import static cn.ps1.aolai.TestConfig.map;
import cn.ps1.aolai.utils.Digest;

@SpringJUnitConfig(TestConfig.class)
class UtilsServiceTest {
    @Autowired
    private UtilsService utils;

    @Test
    void settings() {
        // The values come from the properties files on the test classpath; an unknown key gives
        // null.
        assertEquals("test-key", utils.getConf("app.key"));
        assertEquals("20", utils.getArgs("page.size"));
        assertEquals("^1\\d{10}$", utils.getValid("mobile"));
        assertNull(utils.getConf("no.such.key"));
    }

    @Test
    @SuppressWarnings("deprecation")
    void requestParameters() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        // Digest.encrypt uses a fresh random IV, so the cipher text differs on each run, but
        // decrypting with cert1 always gives the same JSON.
        req.addParameter("jsonstr", Digest.encrypt("{\"name\":\"Li\",\"baseId\":\"7\"}", "cert1"));
        req.setAttribute("user", map("userLang", "en"));
        assertEquals("Li", utils.decryptParams(req, "u1", "cert1").get("name"));
        // Nothing here sets a certId attribute, so decryptParams or jsonParams leaves it on the
        // request; userLang en becomes i18n EN, and baseId 7 becomes base base_7.
        Map<String, Object> params = utils.jsonParams(req);
        assertEquals("EN", params.get("i18n"));
        assertEquals("base_7", params.get("base"));
        assertEquals("cert1", utils.getAttr(req, "certId"));
        assertEquals("en", utils.userSelf(req).get("userLang"));
        assertTrue(utils.availParams(params, new String[] {"name", "base"}));
        assertFalse(utils.availParams(params, "age"));

        MockHttpServletRequest plain = new MockHttpServletRequest();
        plain.addParameter("a", "1");
        plain.addParameter("b", "");
        plain.addPreferredLocale(Locale.CHINA);
        Map<String, Object> expected = map("a", "1");
        expected.put("i18n", "ZH");
        // The empty b is dropped, and with no user attribute, i18n comes from the request locale:
        // China gives ZH.
        assertEquals(expected, utils.jsonParams(plain));
    }

    @Test
    void json() {
        String str = utils.obj2Str(map("a", Arrays.asList(1, 2)));
        assertEquals("{\"a\":[1,2]}", str);
        assertEquals(Arrays.asList(1, 2), utils.json2Map(str).get("a"));
        assertEquals("x", utils.json2List("[{\"k\":\"x\"}]").get(0).get("k"));
        assertTrue(utils.json2Map("not json").isEmpty());
        // node2Obj picks the d node and turns its leaf numbers into strings, also inside lists and
        // nested objects, so 3 becomes "3" and {"q":1} becomes q "1".
        Map<String, Object> node = utils.node2Obj("{\"d\":{\"n\":3,\"l\":[\"p\",{\"q\":1}]}}", "d");
        assertEquals("3", node.get("n"));
        assertEquals(Arrays.asList("p", map("q", "1")), node.get("l"));

        Map<String, Object> obj = map("n", 5);
        // obj2Map gives the number as text, while getInt reads it back as the int 5.
        assertEquals("5", utils.obj2Map(obj).get("n"));
        assertEquals(5, utils.getInt(obj, "n"));
        assertEquals("v", utils.map2Obj(map("k", "v")).get("k"));
        assertTrue(utils.obj2Map((Object) null).isEmpty());
        assertTrue(utils.obj2List(null).isEmpty());

        List<Map<String, String>> list = new ArrayList<>();
        list.add(map("id", "1"));
        list.get(0).put("name", "one");
        assertEquals("one", utils.list2Map(list, "id").get("1").get("name"));
        // With a value key, list2Map maps each id straight to that field instead of to the whole
        // row.
        assertEquals("one", utils.list2Map(list, "id", "name").get("1"));
    }

    @Test
    void replies() {
        assertEquals(map("status", "1"), utils.result(true));
        assertEquals("0", utils.failed("bad").get("status"));
        assertEquals("bad", utils.failed("bad").get("info"));
        assertEquals("ok", utils.success("ok").get("info"));
        assertEquals("x", ((Map<?, ?>) utils.success((Object) map("k", "x")).get("info")).get("k"));
        // A map handed to result comes back with its own status untouched.
        assertEquals(map("status", "2"), utils.result(map("status", "2")));

        MockHttpServletRequest req = new MockHttpServletRequest();
        req.setAttribute("certId", "cert9");
        Map<String, String> reply = utils.success(map("k", "v"), req);
        assertEquals("1", reply.get("status"));
        // info is the map's JSON encrypted with the request's certId; the GCM tag check fails for
        // any other key, so Digest.decrypt gives null.
        assertEquals("{\"k\":\"v\"}", Digest.decrypt(reply.get("info"), "cert9"));
        assertNull(Digest.decrypt(reply.get("info"), "other"));
    }

    @Test
    void tokensAndCookies() {
        MockHttpServletRequest req = new MockHttpServletRequest();
        req.addHeader("Referer", "http://www.example.com:8080/app/page");
        MockHttpServletResponse rsp = new MockHttpServletResponse();
        Map<String, String> token = utils.newToken(req, rsp, "user 1", "10.0.0.1");
        // userId is stored encrypted with the token's own certId, so decrypting with that certId
        // gives the plain user id.
        assertEquals("user 1", Digest.decrypt(token.get("userId"), token.get("certId")));
        assertEquals(8, token.get("token").length());
        // The expected cookie domain is the Referer host without its www label and port.
        assertEquals("example.com", rsp.getCookie("token").getDomain());

        MockHttpServletRequest back = new MockHttpServletRequest();
        back.addHeader("Referer", "http://www.example.com/");
        back.setCookies(rsp.getCookies());
        assertEquals(token, utils.getCookies(back));
        assertEquals(token.get("userId"), utils.getCookie(back, "userId"));
        assertNull(utils.getCookie(back, "none"));

        MockHttpServletResponse del = new MockHttpServletResponse();
        utils.delCookie(back, del, "token");
        // delCookie sends only the named cookie, expired with a max age of 0.
        assertEquals(1, del.getCookies().length);
        assertEquals(0, del.getCookie("token").getMaxAge());
        MockHttpServletResponse clear = new MockHttpServletResponse();
        utils.clearCookies(back, clear);
        // clearCookies expires one cookie for each token entry.
        assertEquals(token.size(), clear.getCookies().length);
        for (Cookie c : clear.getCookies()) assertEquals(0, c.getMaxAge());

        // With no Referer, the cookies take the domain of the request's own host.
        MockHttpServletRequest direct = new MockHttpServletRequest();
        direct.setServerName("www.example.com");
        MockHttpServletResponse own = new MockHttpServletResponse();
        utils.newToken(direct, own, "user 1", "10.0.0.1");
        assertEquals("example.com", own.getCookie("token").getDomain());
    }

    @Test
    void checks() {
        assertTrue(utils.isInteger("-12"));
        assertFalse(utils.isInteger("1.5"));
        assertTrue(utils.isNumeric("-1.5"));
        assertFalse(utils.isNumeric("1."));
        assertTrue(utils.isIdcard("11010519491231002X"));
        assertFalse(utils.isIdcard("1101051949123100"));
        assertTrue(utils.isMobile("13812345678"));
        // The mobile pattern from valid.properties would accept 12812345678, so isMobile checks
        // more than that pattern.
        assertFalse(utils.isMobile("12812345678"));
        // 2024 is a leap year, so February 29 is a valid date.
        assertTrue(utils.isDatetime("2024-02-29 10:00:00"));
        assertFalse(utils.isDatetime("2024/02/29"));
        assertTrue(utils.isMatch("abc", "a.c"));
        assertTrue(utils.findIn("xabcx", "b"));
        assertTrue(utils.findIn(Arrays.asList("a", "b"), "b"));
        assertFalse(utils.findIn(new String[] {"a"}, "b"));
        List<Map<String, String>> list = Arrays.asList(map("id", "1"), map("id", "2"));
        // findIn on a list of rows returns the matching row itself.
        assertSame(list.get(1), utils.findIn(list, "id", "2"));
        assertTrue(utils.notEmpty("a", "b"));
        assertFalse(utils.notEmpty("a", ""));
        assertTrue(utils.isEmpty((Object) new int[0]));
        assertTrue(utils.isEmpty(new ArrayList<String>()));
        // Zero is a value, not emptiness; only the empty array and the empty list count as empty.
        assertFalse(utils.isEmpty((Object) 0));
    }

    @Test
    void dates() {
        assertEquals(10, utils.today("yyyy-MM-dd").length());
        assertEquals("2024/03/05", utils.timeFormat("20240305", "yyyyMMdd", "yyyy/MM/dd"));
        // One minute thirty seconds apart gives 90000, the difference in milliseconds.
        assertEquals(90000, utils.timeDiff("2024-01-01 00:00:00", "2024-01-01 00:01:30"));
        assertEquals(0, utils.timeDiff((String) null, null));
        assertEquals(String.valueOf(Integer.parseInt(utils.today("yyyy")) + 1), utils.nextYear("yyyy", 1));
        assertEquals("202401", utils.nextMonth("202312"));
        // Going two months back from 202401 crosses the year: 202312, then 202311.
        assertEquals("202311", utils.prevMonth("202401", 2));
    }

    @Test
    void hostsAndClients() {
        assertArrayEquals(new String[] {"a.example.com", "81"}, utils.getHost("https://a.example.com:81/x/y"));
        MockHttpServletRequest req = new MockHttpServletRequest("POST", "/app/user/login");
        req.addHeader("X-Forwarded-For", "1.2.3.4, 5.6.7.8");
        req.addPreferredLocale(Locale.ENGLISH);
        assertEquals("login", utils.getRequestURI(req));
        // The first X-Forwarded-For entry is taken as the client; with no header, the mock's
        // default remote address is used.
        assertEquals("1.2.3.4", utils.getClientIp(req));
        assertEquals("127.0.0.1", utils.getClientIp(new MockHttpServletRequest()));
        assertNotNull(utils.getLocalIp());
        assertEquals("en", utils.getLocale(req));
        assertArrayEquals(new String[] {"zh", "en", "ja"}, utils.getLocales());
        // A space becomes '+' and & becomes %26, so the value cannot split the pair.
        assertEquals("q=a+b%26c", utils.buildQuery(map("q", "a b&c")));
        assertEquals("", utils.buildQuery(null));
    }

    @Test
    void money() {
        // Amounts are in cents: 123456 cents is 1,234.56 with grouping, toCent reverses this, and
        // text that is no amount gives 0.
        assertEquals("1,234.56", utils.toYuan("123456"));
        assertEquals("-", utils.toYuan("x", "-"));
        assertEquals("123456", utils.toCent("1,234.56"));
        assertEquals("0", utils.toCent("x"));
        assertEquals("壹佰贰拾叁元肆角伍分", utils.toRmb("12345"));
        // 1000100 cents is 10001 yuan, read as one ten-thousand, a zero for the skipped places,
        // then one yuan, with 整 because there are no jiao or fen.
        assertEquals("壹万零壹元整", utils.toRmb(1000100));
        // -50 cents is half a yuan, so the text is 负 followed by 伍角整.
        assertEquals("负伍角整", utils.toRmb("-50"));
    }

    @Test
    void digitStrings() {
        // Running sums of the digits: 1, then 1+2, then 1+2+3.
        assertArrayEquals(new int[] {1, 3, 6}, utils.num2Arr("123"));
        // A non-digit character gives an empty array.
        assertArrayEquals(new int[0], utils.str2num("12a"));
        assertEquals("abc", utils.arr2Str(new String[] {"a", "b", "c"}));
        assertEquals(5, utils.toStep(1, 5, 10));
        // The expected values fit adding the step to 1 and capping at 5: 11 becomes 5, while 3
        // stays 3.
        assertEquals(3, utils.toStep(1, 5, 2));
    }

    @Test
    void maskedNumbers() {
        // The second number checks that leading zeros survive the round trip; Digest.enBase62
        // keeps them by putting a 1 ahead of the digits.
        for (String id : new String[] {"11010519491231002X", "000000000000000001"}) {
            String code = utils.encodeIdcard(id);
            assertNotEquals(id, code);
            assertEquals(id, utils.decodeIdcard(code));
        }
        assertEquals("13812345678", utils.decodeMobile(utils.encodeMobile("13812345678")));
        // The X is not in the last place, so this is no ID-card number, and encoding gives null.
        assertNull(utils.encodeIdcard("1101051949123100X2"));
        assertNull(utils.encodeMobile("1381234567"));
        // '-' lies outside Digest's base-62 alphabet, so decoding gives null.
        assertNull(utils.decodeMobile("a-b"));
    }

    @Test
    void close() {
        List<String> closed = new ArrayList<>();
        Closeable one = () -> closed.add("one");
        Closeable bad = () -> { throw new java.io.IOException("bad"); };
        // close goes on past a Closeable that throws and skips the null, so the last one still
        // closes.
        utils.close(bad, null, one);
        assertEquals(Arrays.asList("one"), closed);
    }
}
