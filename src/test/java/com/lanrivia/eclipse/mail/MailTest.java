/*
 * Tests the mail library against a GreenMail SMTP server on a free port, after AuditRunner has
 * started the platform once. Before each test, every plugin preference is reset to its default and
 * the address book is emptied. The server's delivery handler is also wrapped, so each delivery is
 * logged to delivered as "login -> recipient" before it is passed on. save() points
 * MailPreferences at the server. The send tests then go through MailUtilities or a MailMessage and
 * check what the server received, while the address-book tests check the stored mapping string and
 * a round trip through a child JVM.
 */
package com.lanrivia.eclipse.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.mail.MessagingException;

import org.eclipse.core.runtime.Preferences;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.smtp.auth.UsernameAuthentication;
import com.icegreen.greenmail.user.MessageDeliveryHandler;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.lanrivia.assist.eclipse.analysis.engine.headless.AuditRunner;
import com.lanrivia.eclipse.mail.core.AddressBook;
import com.lanrivia.eclipse.mail.core.AddressMapping;
import com.lanrivia.eclipse.mail.core.MailMessage;
import com.lanrivia.eclipse.mail.core.MailPreferences;
import com.lanrivia.eclipse.mail.core.MailUtilities;
import com.lanrivia.eclipse.mail.export.AddressBookExporter;
import com.lanrivia.eclipse.mail.export.AddressBookImporter;
import com.lanrivia.eclipse.mailservice.MailAttachment;

import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

/**
 * The mail library in the started platform, against an in-process SMTP server on a free port.
 */
class MailTest {

	@RegisterExtension
	static final GreenMailExtension server = new GreenMailExtension(ServerSetupTest.SMTP.dynamicPort())
		.withConfiguration(GreenMailConfiguration.aConfig().withUser("me@x.org", "me", "secret").withUser("other@x.org", "other", "pw2"));

	/** "authenticated user -> envelope recipient", one per delivery. */
	final List<String> delivered = Collections.synchronizedList(new ArrayList<String>());
	MailPreferences prefs;

	@BeforeAll
	static void start() throws Exception {
		AuditRunner.startPlatform();
	}

	@BeforeEach
	void freshStoreAndServer() {
		// Resetting every key keeps the tests independent of order; keepsTheSmtpSettings relies on
		// it for port 25 and the add-to-map flag being true.
		Preferences store = MailCorePlugin.getDefault().getPluginPreferences();
		for (String key : store.propertyNames())
			store.setToDefault(key);
		prefs = MailPreferences.getInstance();
		// An empty book lets growsAndLooksUpTheAddressBook expect the stored mapping string
		// exactly.
		prefs.setAddressMappings(new AddressMapping[0]);
		MessageDeliveryHandler deliver = server.getUserManager().getMessageDeliveryHandler();
		// The wrapper records, then delegates to the handler it replaces, so messages still appear
		// in getReceivedMessages(). An unauthenticated session is logged as "null -> recipient".
		server.getUserManager().setMessageDeliveryHandler((message, to) -> {
			Object auth = message.getAuthenticationState();
			delivered.add((auth instanceof UsernameAuthentication ? ((UsernameAuthentication) auth).getUsername() : null) + " -> " + to);
			return deliver.handle(message, to);
		});
	}

	void save(String user, String password) {
		// Host and port are read from the running server because the port is picked when it
		// starts.
		prefs.setSMTPHost(server.getSmtp().getBindTo());
		prefs.setSMTPPort(server.getSmtp().getPort());
		prefs.setUsername(user);
		prefs.setPassword(password);
		prefs.setFromAddress("me@x.org");
	}

	@Test
	void keepsTheSmtpSettings() {
		assertEquals(25, prefs.getSMTPPort());
		assertTrue(prefs.getAddToAddressMap());
		List<String> errors = new ArrayList<String>();
		// Errors come one at a time in a fixed order: host, user name, password, from address.
		// Each setter clears the first, and the result is null once all four are set.
		errors.add(prefs.getConfigurationError());
		prefs.setSMTPHost("h");
		errors.add(prefs.getConfigurationError());
		prefs.setUsername("u");
		errors.add(prefs.getConfigurationError());
		prefs.setPassword("p");
		errors.add(prefs.getConfigurationError());
		prefs.setFromAddress("f@x.org");
		errors.add(prefs.getConfigurationError());
		assertEquals(Arrays.asList("No SMTP host", "No user name", "No password", "No from address", null), errors);
		prefs.setSMTPPort(2525);
		// A negative port is expected to leave the stored 2525 in place.
		prefs.setSMTPPort(-1);
		prefs.setDefaultDomain("d.org");
		prefs.setDefaultAddress("a@d.org");
		prefs.setAddToAddressMap(false);
		assertEquals(List.of("h", 2525, "u", "p", "f@x.org", "d.org", "a@d.org"), List.of(prefs.getSMTPHost(), prefs.getSMTPPort(),
			prefs.getUsername(), prefs.getPassword(), prefs.getFromAddress(), prefs.getDefaultDomain(), prefs.getDefaultAddress()));
		assertFalse(prefs.getAddToAddressMap());
	}

	@Test
	void sendsWithTheSavedSettingsAuthenticated() throws Exception {
		save("me", "secret");
		// The body is expected as the first part of a multipart message, from a single delivery
		// authenticated as "me".
		MailUtilities.sendMessage("you@y.org", "S", "Body");
		MimeMessage[] received = server.getReceivedMessages();
		assertEquals(1, received.length);
		assertEquals(List.of("me -> you@y.org"), delivered);
		assertEquals("me@x.org|S|Body", received[0].getFrom()[0] + "|" + received[0].getSubject() + "|"
			+ ((MimeMultipart) received[0].getContent()).getBodyPart(0).getContent());
	}

	/** Each message gets its own session: the current credentials and port, never those of an earlier message. */
	@Test
	void eachMessageUsesTheCurrentSettings() throws Exception {
		save("me", "secret");
		// Message 1 goes as me/secret, message 2 after switching to other/pw2, and message 3 after
		// moving the port to 25. The log must show exactly the first two, so each send reads the
		// preferences afresh.
		MailUtilities.sendMessage("you@y.org", "1", null);
		prefs.setUsername("other");
		prefs.setPassword("pw2");
		MailUtilities.sendMessage("you@y.org", "2", null);
		prefs.setSMTPPort(25);
		// Only a MessagingException from port 25 is ignored; any other exception still fails the
		// test.
		try {
			MailUtilities.sendMessage("you@y.org", "3", null);
		} catch (MessagingException e) {
			// port 25 is not the test server: whatever happens there, it must not reach it
		}
		assertEquals(List.of("me -> you@y.org", "other -> you@y.org"), delivered);
	}

	/** Recipients and parts reach the server; text added after HTML still goes first. */
	@Test
	void composesRecipientsAndParts(@TempDir Path dir) throws Exception {
		File file = Files.writeString(dir.resolve("a.txt"), "attached").toFile();
		MailMessage message = new MailMessage(server.getSmtp().getBindTo(), server.getSmtp().getPort(), "me", "secret");
		message.setFrom("me@x.org");
		message.addTo("a@x.org, b@x.org");
		message.addCc("c@x.org");
		message.addBcc("d@x.org");
		message.setSubject("S");
		message.addHTML("<b>H</b>");
		message.addText("T");
		message.addAttachment(file);
		message.addAttachment(file, "b.txt");
		message.addAttachments(new MailAttachment[] {new MailAttachment(file, "c.txt")});
		// A missing file is rejected when added, before send(), and must not appear among the
		// parts.
		assertEquals("Attached file does not exist",
			assertThrows(MessagingException.class, () -> message.addAttachment(new File(dir.toFile(), "none"))).getMessage());
		message.send();
		// Sorted because the four deliveries, Bcc included, need not arrive in order; the Bcc
		// header itself is expected absent, giving "null".
		Collections.sort(delivered);
		assertEquals(List.of("me -> a@x.org", "me -> b@x.org", "me -> c@x.org", "me -> d@x.org"), delivered);
		MimeMessage received = server.getReceivedMessages()[0];
		assertEquals("a@x.org, b@x.org|c@x.org|null", received.getHeader("To", ", ") + "|" + received.getHeader("Cc", ", ") + "|"
			+ received.getHeader("Bcc", ", "));
		MimeMultipart parts = (MimeMultipart) received.getContent();
		List<Object> summary = new ArrayList<Object>();
		for (int i = 0; i < parts.getCount(); i++) {
			Part part = parts.getBodyPart(i);
			// Attachments are identified by file name, other parts by content. The text part must
			// precede the HTML although addHTML came first, followed by the attachments in the
			// order added.
			summary.add(part.getFileName() != null ? part.getFileName() : part.getContent());
		}
		assertEquals(List.of("T", "<b>H</b>", "a.txt", "b.txt", "c.txt"), summary);
	}

	@Test
	void growsAndLooksUpTheAddressBook() {
		// The first address is given twice. The expected stored value holds two entries joined by
		// ",,", with names made from the local part; the second name gets a 1 suffix and the
		// duplicate is dropped.
		prefs.addToAddressMap(new String[] {"john.smith@x.org", "john_smith@y.org", "john.smith@x.org"});
		assertEquals("John Smith=john.smith@x.org,,John Smith1=john_smith@y.org",
			MailCorePlugin.getDefault().getPluginPreferences().getString(MailPreferences.ADDRESS_MAPPINGS_KEY));
		prefs.setDefaultDomain("d.org");
		prefs.setDefaultAddress("me@x.org");
		// A known author name gives its mapped address, a bare name gets "@" plus the default
		// domain, an address passes through, and null gives the default address.
		assertEquals(Arrays.asList("john.smith@x.org", "bob@d.org", "x@y.org", "me@x.org"),
			Stream.of("John Smith", "bob", "x@y.org", null).map(prefs::getAddressForAuthor).toList());
	}

	/** Exported under a US-ASCII default charset (in a child JVM), the book still comes back whole. */
	@Test
	void exportsAndImportsTheAddressBook(@TempDir Path dir) throws Exception {
		File file = dir.resolve("book.xml").toFile();
		// The child runs main() on the same class path with US-ASCII as its default charset; a
		// nonzero exit fails the test.
		Process child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dfile.encoding=US-ASCII",
			"-cp", System.getProperty("java.class.path"), MailTest.class.getName(), file.getPath()).inheritIO().start();
		assertEquals(0, child.waitFor());
		List<String> mappings = new ArrayList<String>();
		for (AddressMapping mapping : AddressBookImporter.importFrom(file).getAddressMappings())
			mappings.add(mapping.getAuthorName() + "=" + mapping.getAddress());
		// Both entries return intact: a non-ASCII letter, and quotes, ampersand and angle brackets
		// that XML must escape.
		assertEquals(List.of("José=jose@x.org", "A \"&\" <B>=a@x.org"), mappings);
		// A document not in the exporter's form is expected to give null, not an exception.
		Files.writeString(file.toPath(), "<book><mapping authorName=\"A\" address=\"a@x.org\"/></book>");
		assertNull(AddressBookImporter.importFrom(file));
	}

	/** The child JVM of {@link #exportsAndImportsTheAddressBook}: exports a book to the file named. */
	public static void main(String[] args) {
		// Runs in the child JVM without startPlatform() and writes the two mappings read back
		// above.
		AddressBookExporter.exportTo(new AddressBook(new AddressMapping[] {
			new AddressMapping("José", "jose@x.org"), new AddressMapping("A \"&\" <B>", "a@x.org")}), new File(args[0]));
	}
}
