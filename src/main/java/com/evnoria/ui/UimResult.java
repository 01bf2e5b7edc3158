package com.evnoria.ui;

/**
 * What a module's request code returns when it has sent its page (by a forward). Modules return
 * null instead when a jump, exit or error has already written the response.
 */
public class UimResult {
}
