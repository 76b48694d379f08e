/*
 * Sends outgoing HTTP requests and hands back the reply body as a string. Most failures are logged
 * and become null, an empty string or false rather than an exception. A request takes one of three
 * paths: Apache HttpClient with a new client per call, the same kind of client built with a user
 * name and password, or a plain HttpURLConnection. The static header map, filled when the class
 * loads, is sent by httpGet, httpPost and urlConnect. utilsSvc supplies configuration values, host
 * parsing, resource closing and JSON conversion. doPost wraps a JSON string into the form fields k
 * and jsonstr, and ssoPost, forward and corePost put a base address read from configuration in
 * front of the path.
 */
package cn.ps1.aolai.service;

import cn.ps1.aolai.utils.Const;
import cn.ps1.aolai.utils.Digest;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class HttpService {
    private static Logger LOG = LoggerFactory.getLogger(HttpService.class);
    /**
     * Filled once when the class loads, then only read, by all requests and all callers.
     */
    private static Map<String, String> headers = new HashMap<String, String>();
    /**
     * Applied only by httpGet and httpPost. Redirects are not followed, so a 3xx reply reaches
     * getResponse as a non-200 status and yields null. Connecting and waiting for data each time
     * out after 120000 ms (two minutes).
     */
    private static RequestConfig CONF;
    /**
     * When not null, doPost uses this key ahead of the app.key configuration value; the static
     * block leaves it null.
     */
    private static String APP_KEY;

    static {
        headers.put("Accept", "*/*");
        headers.put("Accept-Encoding", "gzip, deflate");
        headers.put("Accept-Language", "zh-CN, zh, en-US");
        headers.put("Cache-Control", "no-cache");
        headers.put("Connection", "keep-alive");
        headers.put("User-Agent", "Chrome/97.0.4692.71");
        CONF = RequestConfig.custom()
            .setRedirectsEnabled(false)
            .setConnectTimeout(120000)
            .setSocketTimeout(120000)
            .build();
        APP_KEY = null;
    }

    /**
     * Builds a new client for each call, executes the request and reads the body through
     * getResponse. Any exception is logged and gives null. The client and response go to
     * utilsSvc.close in the finally block whether or not the call succeeded.
     */
    public String doRequest(HttpUriRequest req) {
        CloseableHttpClient http = HttpClientBuilder.create().build();
        CloseableHttpResponse rsp = null;
        String result = null;
        try {
            rsp = http.execute(req);
            result = getResponse(rsp);
        } catch (Exception e) {
            LOG.error("-> doRequest...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(http, rsp);
        }
        return result;
    }

    public String httpGet(String url, Map<String, String> params) {
        HttpGet req = new HttpGet(setUrl(url, params));
        req.setConfig(CONF);
        setHeaders(req, url);
        return doRequest(req);
    }

    public String httpPost(String url, Map<String, String> params) {
        return httpPost(url, null, params);
    }

    /**
     * The cookie is sent on this request alone.
     */
    public String httpPost(String url, String cookie, Map<String, String> params) {
        // If the form entity cannot be built, the error is logged and the POST still goes out with
        // no body.
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(setParams(params), "UTF-8");
        } catch (Exception e) {
            LOG.error("-> httpPost...");
            e.printStackTrace();
        }
        HttpPost req = new HttpPost(url);
        req.setConfig(CONF);
        req.setEntity(entity);
        setHeaders(req, url);
        if (cookie != null) req.addHeader("Cookie", cookie);
        return doRequest(req);
    }

    /**
     * Appends &key=value for each entry, passing only the value through Digest.urlEncode. It then
     * drops the leading & and joins the rest to the url after a ?. Null or empty params return the
     * url unchanged.
     */
    private String setUrl(String url, Map<String, String> params) {
        if (params != null && params.size() > 0) {
            String args = "";
            for (Map.Entry<String, String> e : params.entrySet()) {
                args += "&" + e.getKey() + "=" + Digest.urlEncode(e.getValue());
            }
            if (args.length() > 0) url += "?" + args.substring(1);
        }
        return url;
    }

    /**
     * Referer is the app.core configuration value and Host is the first element utilsSvc.getHost
     * returns for the url; the shared headers follow.
     */
    private void setHeaders(HttpMessage req, String url) {
        req.addHeader("Referer", utilsSvc.getConf("app.core"));
        req.addHeader("Host", utilsSvc.getHost(url)[0]);
        for (Map.Entry<String, String> e : headers.entrySet()) {
            req.addHeader(e.getKey(), e.getValue());
        }
    }

    /**
     * Entries whose value utilsSvc.isEmpty rejects are left out of the form entirely. Null params
     * give an empty list, and the POST then carries an empty form.
     */
    private List<NameValuePair> setParams(Map<String, String> params) throws UnsupportedEncodingException {
        List<NameValuePair> nvpList = new ArrayList<NameValuePair>();
        if (params != null) {
            for (Map.Entry<String, String> e : params.entrySet()) {
                String key = e.getKey();
                String val = e.getValue();
                if (!utilsSvc.isEmpty(val)) {
                    nvpList.add(new BasicNameValuePair(key, val));
                }
            }
        }
        return nvpList;
    }

    /**
     * Offers the user name and password for any host, port, realm and scheme (AuthScope.ANY). CONF
     * is not applied to this client. The caller closes it.
     */
    private CloseableHttpClient digestHttpClient(String user, String pass) {
        UsernamePasswordCredentials creds = new UsernamePasswordCredentials(user, pass);
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(AuthScope.ANY, creds);
        HttpClientBuilder http = HttpClientBuilder.create();
        http.setDefaultCredentialsProvider(credsProvider);
        return http.build();
    }

    /**
     * The method name must be exactly POST, GET, PUT or DELETE in upper case. Any other value,
     * null included, leaves request null, and the setEntity call then throws a
     * NullPointerException, which digestJsonRequest does not catch.
     */
    private RequestBuilder setBuilder(HttpEntity entity, String method) {
        RequestBuilder request = null;
        if ("POST".equals(method)) {
            request = RequestBuilder.post();
        } else if ("GET".equals(method)) {
            request = RequestBuilder.get();
        } else if ("PUT".equals(method)) {
            request = RequestBuilder.put();
        } else if ("DELETE".equals(method)) {
            request = RequestBuilder.delete();
        }
        return request.setEntity(entity);
    }

    /**
     * Only a 200 reply with an entity gives a body, decoded as UTF-8. Any other status, 204 and
     * redirects included, is logged with its status line and gives null. The debug log shows at
     * most the first 200 characters.
     */
    private String getResponse(HttpResponse rsp) throws Exception {
        String result = null;
        HttpEntity entity = rsp.getEntity();
        int statusCode = rsp.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.SC_OK && entity != null) {
            result = EntityUtils.toString(entity, "UTF-8");
            LOG.debug(result.length() > 200 ? result.substring(0, 200) : result);
        } else {
            LOG.error("-> getResponse..." + rsp.getStatusLine());
        }
        return result;
    }

    /**
     * Same flow as doRequest, but with a client that can answer an authentication challenge with
     * the given user name and password.
     */
    public String digestRequest(String userName, String password, HttpUriRequest uriRequest) {
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse rsp = null;
        String result = null;
        try {
            rsp = http.execute(uriRequest);
            result = getResponse(rsp);
        } catch (Exception e) {
            LOG.error("-> digestRequest...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(http, rsp);
        }
        return result;
    }

    /**
     * Sends json as a UTF-8 body with content type application/json, and the method name picks the
     * request type. The request and reply are logged at info level. The reply is null on any
     * failure that digestRequest catches.
     */
    public String digestJsonRequest(String userName, String password, String url, String json, String method) {
        LOG.info(json);
        StringEntity entity = new StringEntity(json, "UTF-8");
        entity.setContentType("application/json");
        entity.setContentEncoding("UTF-8");
        RequestBuilder builder = setBuilder(entity, method);
        HttpUriRequest request = builder.setUri(url).build();
        json = digestRequest(userName, password, request);
        LOG.info(json);
        return json;
    }

    /**
     * Overwrites filePath with the body of a 200 reply. Returns true only after the whole body has
     * been copied. The copy reads one byte at a time.
     */
    public boolean digestDownload(String userName, String password, String url, String filePath) {
        CloseableHttpClient http = digestHttpClient(userName, password);
        CloseableHttpResponse rsp = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            HttpGet request = new HttpGet(url);
            rsp = http.execute(request);
            HttpEntity entity = rsp.getEntity();
            // A non-200 reply returns false before the file is opened, so an existing file at
            // filePath is left as it was.
            if (rsp.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                LOG.error("-> digestDownload..." + rsp.getStatusLine());
                return result;
            }
            InputStream ins = entity.getContent();	// 读取数据
            // false opens the file for overwriting. An exception part way through the copy leaves
            // a partly written file and returns false.
            fos = new FileOutputStream(filePath, false);
            int data = ins.read();
            while (data != -1) {
                fos.write(data);
                data = ins.read();
            }
            fos.close();
            // The entity is read to its end and released after the copy. fos is also passed to
            // utilsSvc.close in the finally block, so it is closed on the error path too.
            EntityUtils.consume(entity);
            result = true;
        } catch (Exception e) {
            LOG.error("-> digestDownload...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(fos, http, rsp);
        }
        return result;
    }

    /**
     * Reads the stream as UTF-8 line by line and joins the lines with their line breaks dropped,
     * so a body of a, a line break and b comes back as ab. After an IOException the text read so
     * far is returned.
     */
    private String rspAsString(InputStream in) {
        StringBuilder strBuf = new StringBuilder();
        String line;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(
                    new InputStreamReader(in, "UTF-8"));
            while ((line = reader.readLine()) != null) {
                strBuf.append(line);
            }
        } catch (IOException e) {
            LOG.error("-> rspAsString...");
            e.printStackTrace();
        } finally {
            utilsSvc.close(reader);
        }
        return strBuf.toString();
    }

    private HttpURLConnection setProperty(HttpURLConnection conn) {
        // Same two-minute connect and read timeouts as CONF.
        conn.setConnectTimeout(120000);
        conn.setReadTimeout(120000);
        conn.setUseCaches(false);
        // Output is enabled for the body that urlConnect writes for any method but GET.
        conn.setDoOutput(true);
        conn.setDoInput(true);
        // The shared headers are set first so that the Accept-Encoding call below replaces their
        // gzip, deflate value.
        for (Map.Entry<String, String> e : headers.entrySet()) {
            conn.setRequestProperty(e.getKey(), e.getValue());
        }
        // The connection does not decompress, so the reply is asked for uncompressed.
        conn.setRequestProperty("Accept-Encoding", "identity");
        return conn;
    }

    /**
     * Writes bytes as the body for any method but GET, then reads the reply. A 200 or 204 is read
     * from the input stream; any other code is read from the error stream and logged. Unlike the
     * HttpClient path, a failure gives an empty string rather than null, and the text returned may
     * be an error body.
     */
    public String urlConnect(String url, byte[] bytes, String method) {
        String result = "";
        HttpURLConnection conn = null;
        try {
            LOG.debug("-> urlConnect..." + url);
            URL httpUrl = new URL(url);
            conn = (HttpURLConnection) httpUrl.openConnection();
            setProperty(conn).setRequestMethod(method);
            // Opening the output stream would turn a GET into a POST.
            if (!"GET".equals(method)) conn.getOutputStream().write(bytes);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK &&
                    conn.getResponseCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                result = rspAsString(conn.getErrorStream());
                LOG.error("-> urlConnect..." + result);
            } else {
                result = rspAsString(conn.getInputStream());
            }
        } catch (Exception e) {
            LOG.error("-> urlConnect...");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sends a GET with the params in the query string; the empty byte array is never written
     * because the method is GET.
     */
    public String urlConnect(String url, Map<String, String> params) {
        return urlConnect(setUrl(url, params), "".getBytes(), "GET");
    }

    /**
     * A null string returns an empty string without sending any request; otherwise the string is
     * encoded with Const.CHARSET.
     */
    public String urlConnect(String url, String str, String method) {
        String result = "";
        if (str != null) {
            result = urlConnect(url, str.getBytes(Const.CHARSET), method);
        }
        return result;
    }

    /**
     * The field initializer supplies an instance before injection; when Spring builds this
     * service, the autowired UtilsService replaces it.
     */
    @Autowired
    private UtilsService utilsSvc = new UtilsService();

    /**
     * The key is the argument if given, otherwise APP_KEY, otherwise the app.key configuration
     * value. The key and the JSON go as form fields k and jsonstr through httpPost, so setParams
     * drops either one it judges empty.
     */
    public String doPost(String url, String jsonStr, String key) {
        LOG.info("-> doPost..." + url);
        if (key == null) {
            key = APP_KEY == null ? utilsSvc.getConf("app.key") : APP_KEY;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("k", key);
        map.put("jsonstr", jsonStr);
        return httpPost(url, map);
    }

    public String doPost(String url, String jsonStr) {
        return doPost(url, jsonStr, null);
    }

    /**
     * params are serialized to JSON with utilsSvc.obj2Str, and the reply string is turned back
     * into a map with utilsSvc.json2Map.
     */
    public <T> Map<String, T> doPost(String url, Map<String, T> params) {
        String jsonStr = doPost(url, utilsSvc.obj2Str(params));
        return utilsSvc.json2Map(jsonStr);
    }

    /**
     * ws is appended to sso.url as given, with no separator added.
     */
    public String ssoPost(String ws, String jsonStr) {
        String ssoUrl = utilsSvc.getConf("sso.url");
        return doPost(ssoUrl + ws, jsonStr);
    }

    public <T> Map<String, T> ssoPost(String ws, Map<String, T> params) {
        String ssoUrl = utilsSvc.getConf("sso.url");
        return doPost(ssoUrl + ws, params);
    }

    /**
     * Relays an incoming request to the SSO service under the path that utilsSvc.getRequestURI
     * gives, with the request's JSON parameters, and returns the parsed reply.
     */
    public Map<String, Object> forward(HttpServletRequest req) {
        String ws = utilsSvc.getRequestURI(req);
        return ssoPost(ws, utilsSvc.jsonParams(req));
    }

    /**
     * The target address is app.core, app.main and ws joined directly.
     */
    public <T> Map<String, T> corePost(String ws, Map<String, T> params) {
        String mstUri = utilsSvc.getConf("app.core") +
                utilsSvc.getConf("app.main");
        return doPost(mstUri + ws, params);
    }
}
