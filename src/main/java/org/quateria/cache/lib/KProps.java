package org.quateria.cache.lib;

import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.TreeSet;

/**
 * The properties of a KMsg, encoded in its props frame as UTF-8 "name=value" lines.
 */
public class KProps {

	private Properties props = new Properties();

	public KProps() {
	}

	/** Props holding a time to live; "-1" means none. */
	public KProps(String ttl) {
		setProp("ttl", ttl);
	}

	/** With args, value is a format for them. */
	public void setProp(String key, String value, Object... args) {
		props.setProperty(key, args.length == 0 ? value : String.format(value, args));
	}

	public String getProp(String key) {
		return props.getProperty(key);
	}

	public Properties getProps() {
		return props;
	}

	public byte[] encodeProps() {
		StringBuilder encoded = new StringBuilder();
		for (String key : new TreeSet<>(props.stringPropertyNames())) {
			encoded.append(key).append('=').append(props.getProperty(key)).append('\n');
		}
		return encoded.toString().getBytes(StandardCharsets.UTF_8);
	}

	public void decodeProps(byte[] encoded) {
		for (String line : new String(encoded, StandardCharsets.UTF_8).split("\n")) {
			int equals = line.indexOf('=');
			if (equals > 0) {
				props.setProperty(line.substring(0, equals), line.substring(equals + 1));
			}
		}
	}
}
