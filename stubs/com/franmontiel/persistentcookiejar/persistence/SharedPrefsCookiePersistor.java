// Stand-in for PersistentCookieJar's SharedPrefsCookiePersistor (com.github.franmontiel:PersistentCookieJar): cookies kept as Set-Cookie text in SharedPreferences.
package com.franmontiel.persistentcookiejar.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class SharedPrefsCookiePersistor implements CookiePersistor {
	private final SharedPreferences preferences;

	public SharedPrefsCookiePersistor(Context context) {
		preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
	}

	// The key starts with the cookie's own URL, which parses the stored text back.
	private static String key(Cookie cookie) {
		return (cookie.secure() ? "https://" : "http://") + cookie.domain() + cookie.path() + "|" + cookie.name() + "|" + cookie.hostOnly();
	}

	@Override
	public List<Cookie> loadAll() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			HttpUrl url = HttpUrl.parse(entry.getKey().substring(0, entry.getKey().indexOf('|')));
			Cookie cookie = url == null ? null : Cookie.parse(url, String.valueOf(entry.getValue()));
			if (cookie != null)
				cookies.add(cookie);
		}
		return cookies;
	}

	@Override
	public void saveAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = preferences.edit();
		// Unlike the library, which stores a hex-encoded serialized cookie under a key without the
		// host-only flag, this stub stores the Set-Cookie text and also keys on that flag.
		for (Cookie cookie : cookies)
			editor.putString(key(cookie), cookie.toString());
		editor.apply();
	}

	@Override
	public void removeAll(Collection<Cookie> cookies) {
		SharedPreferences.Editor editor = preferences.edit();
		for (Cookie cookie : cookies)
			editor.remove(key(cookie));
		editor.apply();
	}

	@Override
	public void clear() {
		preferences.edit().clear().apply();
	}
}
