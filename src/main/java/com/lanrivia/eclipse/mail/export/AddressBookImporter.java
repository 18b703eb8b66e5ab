/*
 * Reads an address book from an XML file: the static entry point builds a throwaway importer,
 * parses the file, checks the root element's tag, and turns each mapping child element into an
 * AddressMapping built from its authorName and address values. Any exception is logged and yields
 * null instead of propagating.
 */
package com.lanrivia.eclipse.mail.export;

import com.lanrivia.eclipse.debug.Logger;
import com.lanrivia.eclipse.mail.core.AddressBook;
import com.lanrivia.eclipse.mail.core.AddressMapping;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

import java.io.File;
import java.util.ArrayList;

public class AddressBookImporter {
	
	public static AddressBook importFrom(File file) {
		AddressBookImporter importer = new AddressBookImporter();
		return importer.importAddressBook(file);
	}
	
	private AddressBookImporter() {
		super();
	}
	
	private AddressBook importAddressBook(File file) {
		try {
			XMLDocument doc = XMLDocument.fromFile(file);
			XMLElement root = doc.getPrimaryElement();
			// A well-formed file whose root has any tag other than addressBook yields null without
			// logging anything.
			if (!root.getTagName().equals("addressBook")) {
				return null;
			}
			return importAddressBook(root);
		} catch (Exception e) {
			Logger.log("Exception while importing address book", e);
			return null;
		}
	}
	
	private AddressBook importAddressBook(XMLElement root) {
		ArrayList mappings = new ArrayList();
		XMLNode[] nodes = root.getChildren();
		for (int i = 0; i < nodes.length; i++) {
			// Non-element children and elements with other tags are skipped, and mappings keep
			// their document order.
			if (nodes[i] instanceof XMLElement) {
				XMLElement e = (XMLElement)nodes[i];
				if (e.getTagName().equals("mapping")) {
					mappings.add(importAddressMapping(e));
				}	
			}
		}	
		return new AddressBook ((AddressMapping[])mappings.toArray(new AddressMapping[mappings.size()]));
	}
	
	private AddressMapping importAddressMapping(XMLElement element) {
		String authorName = element.getValue("authorName");
		String address = element.getValue("address");
		return new AddressMapping(authorName, address);
	}
}
