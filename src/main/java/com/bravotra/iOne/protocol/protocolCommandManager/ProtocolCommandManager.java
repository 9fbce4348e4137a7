/*
 * Defines how Command objects are turned into outgoing frame bytes and how incoming frames are
 * read back into commands. Endpoint data is supplied only when requiresEndPoints asks for it, and
 * both error types extend IOException so read failures travel through one throws clause.
 */
package com.bravotra.iOne.protocol.protocolCommandManager;

import com.bravotra.iOne.protocol.Command;

import java.io.IOException;
import java.io.InputStream;

public interface ProtocolCommandManager {
	byte[] generateHexFromCommand(Command cmd);
	boolean requiresEndPoints();
	void updateEndPointsData(short[] endPointsData);
	Command generateCommandFromInputStream(InputStream connectionInputStream, int timeout) throws IOException;
	
	class UnknownCommandError extends IOException {
		public UnknownCommandError(String msg) {
			super(msg);
		}
	}
	
	class TimeoutError extends IOException {
		public TimeoutError(String msg) {
			super(msg);
		}
	}
}
