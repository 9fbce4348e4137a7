/*
 * Wraps an M400Command as the payload of this command, and rebuilds that M400Command from a reply.
 * Both payload constructors validate the buffer with M400Command.checkCorrectness. The reply
 * constructor prints an encoding failure and still completes, while the raw-payload constructor
 * passes that failure on to its caller.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;
import com.bravotra.iOne.protocol.M400Command;
import com.bravotra.iOne.protocol.protocolCommandManager.ProtocolCommandManager;

import java.io.UnsupportedEncodingException;

public class C200 extends Command {
    private static final String TAG = "C200";

    public C200(byte[] payload) throws ProtocolCommandManager.UnknownCommandError, UnsupportedEncodingException {
        super(Type.GET, payload);
        M400Command.checkCorrectness(buffer);
    }

    public C200(int size, byte[] payload, byte returnedComstat) throws ComstatError, ProtocolCommandManager.UnknownCommandError {
        super(size, payload, returnedComstat);
        try {
            M400Command.checkCorrectness(buffer);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public C200(M400Command command) {
        // Serializes the given command with generateHex and does not run the correctness check.
        super(Type.GET, command.generateHex());
    }

    public M400Command returnM400() {
        return M400Command.generateCommand(buffer);
    }

    @Override
    public boolean isAccessoryCommand() {
        return false;
    }
}
