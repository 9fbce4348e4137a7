package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

/**
 * Declares a command type that adds nothing to the base command.
 */
public class C101FailComstat extends Command {
}
