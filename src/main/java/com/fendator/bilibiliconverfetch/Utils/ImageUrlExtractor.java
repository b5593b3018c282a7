/*
 * Parses an HTML page with Jsoup and returns the src of the img element directly under body. An
 * address without a scheme gets an http: prefix.
 */
package com.fendator.bilibiliconverfetch.Utils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class ImageUrlExtractor {
    /*
     获取封面URL,代码如下

     URL为HTML响应报文的Body中<img>标签中src属性的值，其URL的协议为:http
     */
    public static String extractCoverUrl(String content) {
        Document doc = Jsoup.parse(content);
        Elements elements = doc.select("body>img");
        // attr on Elements gives the src of the first match, or an empty string when none matches;
        // callers treat empty as failure.
        String coverUrl = elements.attr("src");
        if (!coverUrl.isEmpty() && !coverUrl.contains("http")) {//判断url如果是 //i2.hdslb.com/bfs/archive/7f1bceb859a70e9e050dc494e7f8741133b06948.jpg,则加上http
            coverUrl = "http:" + coverUrl;
        }
        return coverUrl;
    }
}
