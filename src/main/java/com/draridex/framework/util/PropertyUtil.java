/*
 * Loads a properties file from the classpath as UTF-8 text and returns its entries as a new
 * String-to-String map. A resource that is missing fails with an exception instead of giving an
 * empty map.
 */
package com.draridex.framework.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * @ClassName: PropertyUtil
 * @Description: 读取classpath下的properties配置文件
 * 
 */
public class PropertyUtil {

	/**
	 * 读取properties文件为Map，文件不存在时抛出异常
	 * 
	 * @param path
	 * @return
	 * @throws IOException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map<String, String> readPropertiesFileMap(String path) throws IOException {
		// The class loader resolves the path from the classpath root, e.g.
		// "dse/cluster.properties" with no leading slash.
		InputStream in = PropertyUtil.class.getClassLoader().getResourceAsStream(path);
		if (in == null) {
			throw new FileNotFoundException(path);
		}
		Properties properties = new Properties();
		// The reader decodes UTF-8, so values that are not ASCII load correctly; closing the
		// reader also closes the stream.
		try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			properties.load(reader);
		}
		// load stores only String keys and values, so the raw cast is sound and the result is a
		// copy of the entries.
		return new HashMap<String, String>((Map) properties);
	}

}
