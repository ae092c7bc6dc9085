/*
 * Empty class that declares no fields or methods.
 */
package com.torrotia.ui;

public class HeaderView {
}
