/*
 * Empty base class that ServerError and ServerResponse extend.
 */
package com.fenlenix.dynamicengine.network;

public class ResponseBase {
}
