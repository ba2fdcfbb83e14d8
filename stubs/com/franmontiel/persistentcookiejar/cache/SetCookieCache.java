// Stand-in for PersistentCookieJar's SetCookieCache (com.github.franmontiel:PersistentCookieJar): a newer cookie replaces one of the same name, domain, path and scheme.
package com.franmontiel.persistentcookiejar.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

public class SetCookieCache implements CookieCache {
	private final Map<String, Cookie> cookies = new LinkedHashMap<String, Cookie>();

	@Override
	public void addAll(Collection<Cookie> newCookies) {
		for (Cookie cookie : newCookies)
			cookies.put((cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name() + "|" + cookie.hostOnly(), cookie);
	}

	@Override
	public void clear() {
		cookies.clear();
	}

	@Override
	public Iterator<Cookie> iterator() {
		return cookies.values().iterator();
	}
}
