/*
 * Lets a controller be registered under its own key; ControllerManager implements it.
 */
package com.fenlenix.dynamicengine.controller;

public interface ControllerRegistry {

	void register(Controller controller);
	
}
