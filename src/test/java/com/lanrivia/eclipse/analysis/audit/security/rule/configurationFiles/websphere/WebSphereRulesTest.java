/*
 * Checks the web-services security extension rules and the nonce rule by auditing generated files
 * and comparing the full list of reports. rules() builds one row per element rule from in() and
 * file(), so each row needs only the rule, the file name, a bad and a good config, and the
 * expected line. The nonce test builds its files with wsSecurity().
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.configurationFiles.websphere;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class WebSphereRulesTest {

	/**
	 * These are the two file names the rules look for; file() picks the server element path for
	 * SERVER and the client path for any other name.
	 */
	static final String SERVER = "ibm-webservices-ext.xmi", CLIENT = "ibm-webservicesclient-ext.xmi";
	/**
	 * The names of the four message configs: request or response, on the receiving or the sending
	 * side.
	 */
	static final String REQ_RECEIVER = "securityRequestReceiverServiceConfig", RESP_SENDER = "securityResponseSenderServiceConfig",
		REQ_SENDER = "securityRequestSenderServiceConfig", RESP_RECEIVER = "securityResponseReceiverServiceConfig";

	/**
	 * Writes the element on one line, so it adds no line breaks; an empty inner gives an element
	 * with no children, which is the bad case of most rows.
	 */
	static String in(String tag, String inner) {
		return "<" + tag + ">" + inner + "</" + tag + ">";
	}

	/** The config x at line 3, inside its parent (line 2) and the outer elements the rules name. */
	static String file(String name, String x) {
		String[] path = name.equals(SERVER) ? new String[] {"wsDescExt", "pcBinding", "serverServiceConfig"}
			: new String[] {"serviceRefs", "portQnameBindings", "clientServiceConfig"};
		return "<" + path[0] + "><" + path[1] + ">\n<" + path[2] + ">\n" + x + "\n</" + path[2] + "></" + path[1] + "></" + path[0] + ">\n";
	}

	/**
	 * The argument order matches the parameters of reportsMissingSecurityOnItsElement.
	 */
	static Arguments row(String rule, String name, String bad, String good, int line) {
		return Arguments.of(rule, name, bad, good, line);
	}

	static Stream<Arguments> rules() {
		// A reference to the timestamp part; the good rows place it inside integrity or
		// requiredIntegrity to make the timestamp signed.
		String signedTs = "<references part=\"timestamp\"/>";
		// Server timestamps are spelled addReceivedTimestamp and addCreatedTimestamp, and client
		// ones addCreatedTimeStamp and addReceivedTimeStamp; each good row uses its own spelling.
		// A server expires of "" still counts as not expiring, and a client signature over the
		// body alone leaves the timestamp unsigned.
		return Stream.of(
			row("ServerRequestNotEncrypted", SERVER, in(REQ_RECEIVER, ""), in(REQ_RECEIVER, "<requiredConfidentiality/>"), 3),
			row("ServerRequestNotSigned", SERVER, in(REQ_RECEIVER, ""), in(REQ_RECEIVER, "<requiredIntegrity/>"), 3),
			row("NoTimestampInServerRequest", SERVER, in(REQ_RECEIVER, ""), in(REQ_RECEIVER, "<addReceivedTimestamp/>"), 3),
			row("ServerResponseNotEncrypted", SERVER, in(RESP_SENDER, ""), in(RESP_SENDER, "<confidentiality/>"), 3),
			row("ServerResponseNotSigned", SERVER, in(RESP_SENDER, ""), in(RESP_SENDER, "<integrity/>"), 3),
			row("NoTimestampInServerResponse", SERVER, in(RESP_SENDER, ""), in(RESP_SENDER, "<addCreatedTimestamp/>"), 3),
			row("ServerRequestTimestampNotSigned", SERVER, in(REQ_RECEIVER, "<addReceivedTimestamp/><requiredIntegrity/>"),
				in(REQ_RECEIVER, "<addReceivedTimestamp/>" + in("requiredIntegrity", signedTs)), 3),
			row("ServerResponseTimestampNotSigned", SERVER, in(RESP_SENDER, "<addCreatedTimestamp/>"),
				in(RESP_SENDER, "<addCreatedTimestamp/>" + in("integrity", signedTs)), 3),
			row("ServerTimestampDoesNotExpire", SERVER, in(RESP_SENDER, "<addCreatedTimestamp expires=\"\"/>"),
				in(RESP_SENDER, "<addCreatedTimestamp expires=\"PT5M\"/>"), 3),
			row("ServerUsesUsernameToken", SERVER, in("securityRequestConsumerServiceConfig", "<requiredSecurityToken localName=\"x#UsernameToken\"/>"),
				in("securityRequestConsumerServiceConfig", "<requiredSecurityToken localName=\"x#X509v3\"/>"), 3),
			row("ServiceProviderRequestSecurityNotConfigured", SERVER, "", "<securityRequestConsumerServiceConfig/>", 2),
			row("ServiceProviderResponseSecurityNotConfigured", SERVER, "", "<securityResponseGeneratorServiceConfig/>", 2),
			row("ClientRequestNotEncrypted", CLIENT, in(REQ_SENDER, ""), in(REQ_SENDER, "<confidentiality/>"), 3),
			row("ClientRequestNotSigned", CLIENT, in(REQ_SENDER, ""), in(REQ_SENDER, "<integrity/>"), 3),
			row("NoTimestampInClientRequest", CLIENT, in(REQ_SENDER, ""), in(REQ_SENDER, "<addCreatedTimeStamp/>"), 3),
			row("ClientResponseNotEncrypted", CLIENT, in(RESP_RECEIVER, ""), in(RESP_RECEIVER, "<requiredConfidentiality/>"), 3),
			row("ClientResponseNotSigned", CLIENT, in(RESP_RECEIVER, ""), in(RESP_RECEIVER, "<requiredIntegrity/>"), 3),
			row("NoTimestampInClientResponse", CLIENT, in(RESP_RECEIVER, ""), in(RESP_RECEIVER, "<addReceivedTimeStamp/>"), 3),
			row("ClientRequestTimestampNotSigned", CLIENT, in(REQ_SENDER, "<addCreatedTimeStamp/>" + in("integrity", "<references part=\"body\"/>")),
				in(REQ_SENDER, "<addCreatedTimeStamp/>" + in("integrity", signedTs)), 3),
			row("ClientResponseTimestampNotSigned", CLIENT, in(RESP_RECEIVER, "<addReceivedTimeStamp/>"),
				in(RESP_RECEIVER, "<addReceivedTimeStamp/>" + in("requiredIntegrity", signedTs)), 3),
			row("ClientTimestampDoesNotExpire", CLIENT, in(REQ_SENDER, "<addCreatedTimeStamp/>"),
				in(REQ_SENDER, "<addCreatedTimeStamp expires=\"PT5M\"/>"), 3),
			row("ClientUsesUsernameToken", CLIENT, in("securityRequestGeneratorServiceConfig", "<securityToken localName=\"x#UsernameToken\"/>"),
				in("securityRequestGeneratorServiceConfig", "<securityToken localName=\"x#X509v3\"/>"), 3),
			row("ServiceRequesterRequestSecurityNotConfigured", CLIENT, "", "<securityRequestGeneratorServiceConfig/>", 2),
			row("ServiceRequesterResponseSecurityNotConfigured", CLIENT, "", "<securityResponseConsumerServiceConfig/>", 2));
	}

	/**
	 * Each rule reports the element it names in its own file, and nothing once the required part is
	 * there, nor in a file whose name only ends like its own.
	 */
	@ParameterizedTest
	@MethodSource("rules")
	void reportsMissingSecurityOnItsElement(String rule, String name, String bad, String good, int line) throws Exception {
		// The other/x- copy gets the bad config, so any report there would show that the rule
		// matches on the name's ending alone.
		List<String> lines = Audit.run(rule + "AuditRule", "bad/" + name, file(name, bad), "good/" + name, file(name, good),
			"other/x-" + name, file(name, bad));
		// Lowers only the first letter, so "ServerRequestNotEncrypted" gives the id part
		// "serverRequestNotEncrypted".
		String id = Character.toLowerCase(rule.charAt(0)) + rule.substring(1);
		assertEquals(List.of("bad/" + name + ":" + line + ": com.lanrivia.assist.eclipse.audit." + id + ".found []"), lines);
	}

	static String wsSecurity(String nonce, String nonceRequired) {
		String prefix = "<properties name=\"com.ibm.ws.wssecurity.config.token.BasicAuth.";
		return "<?xml version=\"1.0\"?>\n<com.ibm.etools.webservice.wssecurity:WSSecurity>\n" + prefix + "Nonce\" value=\"" + nonce + "\"/>\n"
			+ prefix + "NonceRequired\" value=\"" + nonceRequired + "\"/>\n</com.ibm.etools.webservice.wssecurity:WSSecurity>\n";
	}

	/** A nonce property turned off is reported once per file, at its start. */
	@Test
	void nonceTurnedOff() throws Exception {
		List<String> lines = Audit.run("NonceNotUsedAuditRule", "a/ws-security.xml", wsSecurity("false", "true"),
			"b/ws-security.xml", wsSecurity("true", "false"), "c/ws-security.xml", wsSecurity("true", "true"));
		String id = "com.lanrivia.assist.eclipse.audit.nonceNotUsed.";
		// Each file draws at most one line, and its id tells which property was off: notUsed for
		// Nonce, notRequired for NonceRequired. File c, with both set to true, draws none.
		assertEquals(List.of("a/ws-security.xml:1: " + id + "notUsed []", "b/ws-security.xml:1: " + id + "notRequired []"), lines);
	}
}
