/*
 * Declares a command type that adds no payload fields or accessors.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C150 extends Command {
}
