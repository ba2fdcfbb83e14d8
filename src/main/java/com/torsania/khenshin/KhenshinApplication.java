/*
 * Lets callers obtain the KhenshinInterface from whatever object implements this.
 */
package com.torsania.khenshin;

public interface KhenshinApplication {

	public KhenshinInterface getKhenshin();
	
}
