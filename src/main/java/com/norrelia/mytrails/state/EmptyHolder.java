/*
 * Declares a public class with no fields or methods of its own.
 */
package com.norrelia.mytrails.state;

public class EmptyHolder {
}
