/*
 * Gives a provider the name that the registry keys it by.
 */
package com.fenlenix.dynamicengine.provider;

public interface NamedProvider<T> {
  String getName();
}
