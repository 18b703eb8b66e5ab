/*
 * Stand-in for the maker's mail service MailAttachment (it cannot be had): a file sent under a name.
 */
package com.lanrivia.eclipse.mailservice;

import java.io.File;

public class MailAttachment {

	private final File file;
	private final String name;

	public MailAttachment(File file, String name) {
		this.file = file;
		this.name = name;
	}

	public File getFile() {
		return file;
	}

	public String getName() {
		return name;
	}
}
