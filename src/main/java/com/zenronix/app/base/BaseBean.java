/*
 * Empty serializable base for data objects, with a fixed serialVersionUID.
 */
package com.zenronix.app.base;

import java.io.Serializable;

public class BaseBean implements Serializable {

	private static final long serialVersionUID = -5774092838985115722L;

}
