package com.bravotra.iOne.protocol.m400Commands;

import com.bravotra.iOne.protocol.M400Command;

/**
 * Raw sensor data block, dumped unparsed to the backup directory. The layout is this project's
 * choice: the request carries no payload and the reply data is kept as a whole.
 */
public class M026 extends M400Command {

	public M026(Type type, byte[] buffer) {
		super(type, buffer);
	}

	public M026(Type type) {
		super(type, new byte[0]);
	}

	@Override
	public String getCommandName() {
		if(type == Type.GET) {
			return "G026";
		}else {
			return "S026";
		}
	}

	@Override
	public String getResponseCommandName() {
		if(type == Type.GET) {
			return "g026";
		}else {
			return "s026";
		}
	}
}
