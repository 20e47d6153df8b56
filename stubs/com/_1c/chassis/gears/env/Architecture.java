// Replacement of the maker's chassis library (com._1c.chassis.gears), which can't be had: only the members the installer logic calls.
package com._1c.chassis.gears.env;

/**
 * Processor architectures. Every one but {@link #X86} is 64-bit.
 */
public enum Architecture
{
	X86, X86_64, AARCH64
}
