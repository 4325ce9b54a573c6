/*
 * Parses an XML string with dom4j, adds one attribute to the root element and serializes the
 * document back. Input that does not parse is returned unchanged.
 */
package com.cyvivex.yifangdong.ui.chat;

import android.util.Log;

import java.io.StringReader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLMessageUtil {
	/**
	 * 根据attrName和value 来向 xmlns字符串的根元素中添加属性
	 * 
	 * @param attrName
	 * @param value
	 * @param xmlns
	 * @return 加了属性的XML；xmlns不能转换为XML时原样返回
	 */
	public static String addAttr(String attrName, String value, String xmlns) {
		Log.i("ParseXML", xmlns);
		Document doc = null;
		try {
			SAXReader reader = new SAXReader();
			// 不解析外部实体
			reader.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			doc = reader.read(new StringReader(xmlns));
		} catch (DocumentException e) {
			// 捕获错误，打印不能转换为XML
			Log.i("ParseXML", "不能转换为XML");
			e.printStackTrace();
			return xmlns;
		}
		// For "<message>hi</message>" with attrName filetype and value 1, the root becomes
		// <message filetype="1">.
		doc.getRootElement().addAttribute(attrName, value);
		return doc.asXML();
	}
}
