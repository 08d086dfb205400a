/*
 * Declares a public class that has no fields, constructors or methods.
 */
package com.pelmevex.caloolu;

public class MySharedPreferences {
}
