/*
 * Declares a command type with no payload fields or accessors.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C100FailComstat extends Command {
}
