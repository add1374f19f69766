// Stand-in for the maker's framework class (that cannot be had): a form-encoded HTTP POST with
// Apache HttpClient that returns the response body.
package com.ai.bss.infrastructure.util;

import com.ai.abc.exception.BaseException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HttpServiceUtil {

    public static String sendPost(String url, Map data, Charset charset) {
        List<NameValuePair> params = new ArrayList<>();
        if (data != null) {
            for (Object o : data.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                Object value = entry.getValue();
                params.add(new BasicNameValuePair(String.valueOf(entry.getKey()), value == null ? "" : value.toString()));
            }
        }
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(params, charset));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            return response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), charset);
        } catch (IOException e) {
            throw new BaseException("10001", "服务异常: " + e.getMessage());
        }
    }
}
