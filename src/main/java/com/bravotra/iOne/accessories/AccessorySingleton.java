/*
 * Holds one process-wide accessory reference; getInstance throws IOException rather than returning
 * null while no instance is set.
 */
package com.bravotra.iOne.accessories;

import java.io.IOException;

public class AccessorySingleton {
	private static AbstractAccessory instance;
	private static String TAG = "AccessorySingleton";
	
	public static AbstractAccessory getInstance() throws IOException {
        if(instance == null)
            throw new IOException("Instance not existing");
        else
            return instance;
    }
	
	public static void createNew() {
	}
}
