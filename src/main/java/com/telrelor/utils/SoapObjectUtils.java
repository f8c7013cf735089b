/*
 * Makes one blocking SOAP call per getSoapList invocation. It builds the envelope in memory, posts
 * it with HttpURLConnection, and passes the response stream to parse, which turns each row element
 * into a map. Every failure collapses to null, so callers can tell only three cases apart: failure
 * (null), no rows (an empty list) and data. Because the call blocks on the network, callers run it
 * off the main thread, as CaptureActivity does.
 */
package com.telrelor.utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import android.util.Xml;

/**
 * 调用后台 WebService（SOAP 1.1）。
 * 请求：POST serverAddress + "/service"，Content-Type text/xml，SOAPAction "urn:handlogis#方法名"，
 * Body 为 &lt;方法名 xmlns="urn:handlogis"&gt;&lt;键&gt;值&lt;/键&gt;...&lt;/方法名&gt;，参数按顺序发送，null 发成空。
 * 应答：Body 为 &lt;方法名Response&gt;&lt;row&gt;&lt;KEY&gt;值&lt;/KEY&gt;...&lt;/row&gt;...&lt;/方法名Response&gt;，
 * 每个 row 变成一个 Map，值都是 String，空元素为 ""。
 */
public class SoapObjectUtils {

	/** 后台地址，唯一的配置项；更新包在 serverAddress + "/handlogis.apk" */
	public static String serverAddress = "http://localhost:8086";

	/**
	 * Used both as the namespace of the method element and as the prefix of the SOAPAction header.
	 */
	public static final String NAMESPACE = "urn:handlogis";

	private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * 调用一个方法。失败（网络、HTTP 错误、SOAP Fault）时返回 null；空列表表示没有数据。
	 * @param method 方法名
	 * @param request {键, 值} 数组，可为 null
	 */
	public static List<Map<String, Object>> getSoapList(String method, String[][] request) {
		HttpURLConnection conn = null;
		try {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			sb.append("<soap:Envelope xmlns:soap=\"").append(SOAP_ENV).append("\"><soap:Body>");
			// Only values go through escape; the method name and the keys are inserted as they
			// are, so they must already be valid XML element names.
			sb.append('<').append(method).append(" xmlns=\"").append(NAMESPACE).append("\">");
			if (request != null) {
				for (String[] kv : request) {
					sb.append('<').append(kv[0]).append('>');
					// A pair that holds only a key sends an empty element.
					sb.append(escape(kv.length > 1 ? kv[1] : null));
					sb.append("</").append(kv[0]).append('>');
				}
			}
			sb.append("</").append(method).append("></soap:Body></soap:Envelope>");
			byte[] body = sb.toString().getBytes("UTF-8");

			conn = (HttpURLConnection) new URL(serverAddress + "/service").openConnection();
			// A connect wait over 10 s or a read stall over 30 s throws, and the catch turns that
			// into null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			conn.setRequestProperty("SOAPAction", "\"" + NAMESPACE + "#" + method + "\"");
			// Sends the exact byte count as Content-Length without buffering the body again.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			// Any non-200 status returns null without reading the body, including a fault sent
			// with status 500.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				// Runs on every path, including the early returns.
				conn.disconnect();
			}
		}
	}

	/** Envelope(1)/Body(2)/方法名Response(3)/row(4)/KEY(5) */
	private static List<Map<String, Object>> parse(InputStream in) throws Exception {
		XmlPullParser p = Xml.newPullParser();
		// With namespaces processed, getName returns local names, so soap:Fault matches "Fault".
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, "UTF-8");
		List<Map<String, Object>> list = null;
		Map<String, Object> row = null;
		for (int ev = p.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = p.next()) {
			if (ev != XmlPullParser.START_TAG) {
				continue;
			}
			// A Fault element at any depth ends parsing with null.
			if ("Fault".equals(p.getName())) {
				return null;
			}
			// The list exists only once the depth-3 response wrapper is seen, so a body with no
			// wrapper yields null while an empty wrapper yields an empty list.
			if (p.getDepth() == 3) {
				list = new ArrayList<Map<String, Object>>();
			} else if (p.getDepth() == 4 && list != null) {
				row = new HashMap<String, Object>();
				list.add(row);
			} else if (p.getDepth() == 5 && row != null) {
				// nextText returns "" for an empty element and leaves the parser on its end tag; a
				// field containing child elements makes it throw, which the caller turns into
				// null.
				row.put(p.getName(), p.nextText());
			}
		}
		return list;
	}

	private static String escape(String s) {
		if (s == null) {
			return "";
		}
		// "&" is replaced first so that the entities added by the later replacements are not
		// escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
