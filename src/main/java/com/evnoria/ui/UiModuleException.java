package com.evnoria.ui;

import com.evnoria.EvnoriaException;

/**
 * An error in a UI module.
 */
public class UiModuleException extends EvnoriaException {
	private static final long serialVersionUID = -4183260574926345113L;

	/**
	 * Carries only a message; no cause exception is kept.
	 */
	public UiModuleException(String message) {
		super(message);
	}
}
