/*
 * Declares an empty class with no fields or methods.
 */
package com.evnoria.xpc.backend;

public class XpcSecurityInternal_junk {
}
