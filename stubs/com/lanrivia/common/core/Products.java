/*
 * Stand-in for the maker's product list (it cannot be had): the constant the callers name, with a
 * neutral display name.
 */
package com.lanrivia.common.core;

public class Products {

	public static final Products CODEPRO_ANY = new Products("Security"); //$NON-NLS-1$

	private final String name;

	private Products(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
