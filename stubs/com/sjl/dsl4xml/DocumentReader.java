// Stand-in for dsl4xml's DocumentReader (com.sjl:dsl4xml): reads one document into a T.
package com.sjl.dsl4xml;

import java.io.Reader;

public interface DocumentReader<T> {
	T read(Reader reader);
}
