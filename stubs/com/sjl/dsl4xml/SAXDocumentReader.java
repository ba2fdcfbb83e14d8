// Stand-in for dsl4xml's SAXDocumentReader (com.sjl:dsl4xml): SAX parsing into DTOs through their set/add/insert/put methods.
package com.sjl.dsl4xml;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.parsers.SAXParserFactory;

public class SAXDocumentReader<T> implements DocumentReader<T> {
	private static final String[] PREFIXES = {"set", "add", "insert", "put"};
	private final TagHandler<T> root;

	private SAXDocumentReader(TagHandler<T> root) {
		this.root = root;
	}

	public static <T> SAXDocumentReader<T> mappingOf(String rootTag, Class<T> type) {
		return new SAXDocumentReader<T>(new TagHandler<T>(rootTag, type));
	}

	public static TagHandler<String> tag(String name) {
		return new TagHandler<String>(name, null);
	}

	public static <T> TagHandler<T> tag(String name, Class<T> type) {
		return new TagHandler<T>(name, type);
	}

	public SAXDocumentReader<T> to(TagHandler<?>... handlers) {
		root.to(handlers);
		return this;
	}

	@Override
	public T read(Reader reader) {
		final Deque<TagHandler<?>> handlers = new ArrayDeque<TagHandler<?>>();
		final Deque<Object> objects = new ArrayDeque<Object>();
		final Object[] result = new Object[1];
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), new DefaultHandler() {
				private final StringBuilder text = new StringBuilder();
				private int skip;

				@Override
				public void startElement(String uri, String localName, String qName, Attributes attributes) {
					// Attributes are never read here, so values carried in attributes are lost,
					// unlike dsl4xml, whose mappings can bind attributes to properties.
					if (skip > 0 || (!handlers.isEmpty() && handlers.peek().type == null)) {
						skip++;
						return;
					}
					TagHandler<?> h = handlers.isEmpty() ? (qName.equals(root.name) ? root : null) : handlers.peek().children.get(qName);
					if (h == null) {
						if (handlers.isEmpty())
							throw new IllegalStateException("Unexpected root element " + qName);
						skip++;
						return;
					}
					text.setLength(0);
					handlers.push(h);
					objects.push(h.type == null ? text : newInstance(h.type));
				}

				@Override
				public void characters(char[] ch, int start, int length) {
					if (skip == 0)
						text.append(ch, start, length);
				}

				@Override
				public void endElement(String uri, String localName, String qName) {
					if (skip > 0) {
						skip--;
						return;
					}
					TagHandler<?> h = handlers.pop();
					Object value = objects.pop();
					if (h.type == null)
						value = text.toString();
					else if (h.pcdata != null)
						call(value, h.pcdata, text.toString(), h.pcdata);
					text.setLength(0);
					if (objects.isEmpty())
						result[0] = value;
					else if (h.type == null)
						call(objects.peek(), h.name, value, null);
					else
						call(objects.peek(), h.type.getSimpleName(), value, h.name);
				}
			});
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return root.type.cast(result[0]);
	}

	private static Object newInstance(Class<?> type) {
		try {
			return type.getConstructor().newInstance();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Calls the first public one-argument method named prefix + name (then prefix + altName, then the
	// bare prefix) that accepts the value; text is converted to the parameter's type.
	private static void call(Object target, String name, Object value, String altName) {
		String[] suffixes = {name, altName, ""};
		for (String suffix : suffixes) {
			if (suffix == null)
				continue;
			for (String prefix : PREFIXES) {
				String methodName = prefix + (suffix.isEmpty() ? "" : Character.toUpperCase(suffix.charAt(0)) + suffix.substring(1));
				for (Method m : target.getClass().getMethods()) {
					if (!m.getName().equals(methodName) || m.getParameterTypes().length != 1)
						continue;
					Object arg = value instanceof String ? convert((String) value, m.getParameterTypes()[0]) : value;
					if (arg == null || !box(m.getParameterTypes()[0]).isInstance(arg))
						continue;
					try {
						m.invoke(target, arg);
						return;
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		throw new IllegalStateException("No method for " + name + " in " + target.getClass().getName());
	}

	private static Object convert(String text, Class<?> type) {
		if (type == String.class || type == Object.class)
			return text;
		String s = text.trim();
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(s);
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(s);
		if (type == long.class || type == Long.class)
			return Long.valueOf(s);
		if (type == double.class || type == Double.class)
			return Double.valueOf(s);
		return null;
	}

	private static Class<?> box(Class<?> type) {
		if (type == boolean.class) return Boolean.class;
		if (type == int.class) return Integer.class;
		if (type == long.class) return Long.class;
		if (type == double.class) return Double.class;
		return type;
	}
}
