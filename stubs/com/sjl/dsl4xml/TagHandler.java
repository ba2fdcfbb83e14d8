// Stand-in for dsl4xml's tag mapping (com.sjl:dsl4xml): one element, its class (null for text) and its children.
package com.sjl.dsl4xml;

import java.util.HashMap;
import java.util.Map;

public class TagHandler<T> {
	final String name;
	final Class<T> type;
	final Map<String, TagHandler<?>> children = new HashMap<String, TagHandler<?>>();
	String pcdata;

	TagHandler(String name, Class<T> type) {
		this.name = name;
		this.type = type;
	}

	public TagHandler<T> to(TagHandler<?>... handlers) {
		for (TagHandler<?> h : handlers)
			children.put(h.name, h);
		return this;
	}

	public TagHandler<T> with(TagHandler<?>... handlers) {
		return to(handlers);
	}

	public TagHandler<T> withPCDataMappedTo(String property) {
		pcdata = property;
		return this;
	}
}
