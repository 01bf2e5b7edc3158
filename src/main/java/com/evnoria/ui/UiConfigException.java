package com.evnoria.ui;

/**
 * Something is wrong with the UI configuration.
 */
public class UiConfigException extends UiModuleException {
	private static final long serialVersionUID = 6093184732548726370L;

	/**
	 * A UiModuleException, so module error handling also catches configuration errors.
	 */
	public UiConfigException(String message) {
		super(message);
	}
}
