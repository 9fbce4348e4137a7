/*
 * Declares a command type with no payload layout or accessors of its own.
 */
package com.bravotra.iOne.protocol.commands;

import com.bravotra.iOne.protocol.Command;

public class C102 extends Command {
}
