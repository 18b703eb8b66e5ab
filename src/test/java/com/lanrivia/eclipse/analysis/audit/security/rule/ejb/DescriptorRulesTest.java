/*
 * Audits a bad and a good copy of each descriptor in one run and expects exactly one report, on
 * the bad copy. The builders ejbJar, weblogic and realm produce whole documents around the part
 * that varies.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class DescriptorRulesTest {

	/**
	 * The DOCTYPE names the DTD of the given version, and the rows show the rule telling versions
	 * apart: the same remote entity is reported under 2_0 and not under 1_1.
	 */
	static String ejbJar(String version, String body) {
		return "<!DOCTYPE ejb-jar PUBLIC \"-//Sun Microsystems, Inc.//DTD Enterprise JavaBeans//EN\" \"http://java.sun.com/dtd/ejb-jar_"
			+ version + ".dtd\">\n<ejb-jar>\n" + body + "\n</ejb-jar>\n";
	}

	static String weblogic(String length) {
		return "<!DOCTYPE weblogic-web-app PUBLIC \"-//BEA Systems, Inc.//DTD Web Application 7.0//EN\""
			+ " \"http://www.bea.com/servers/wls700/dtd/weblogic700-web-jar.dtd\">\n<weblogic-web-app><session-descriptor>\n<session-param>\n"
			+ "<param-name>IDLength</param-name>\n<param-value>" + length + "</param-value>\n</session-param>\n</session-descriptor></weblogic-web-app>\n";
	}

	static String realm(String debug) {
		return "<Server><Service><Engine>\n<Realm className=\"org.apache.catalina.realm.JAASRealm\"\n debug=\"" + debug + "\"/>\n</Engine></Service></Server>\n";
	}

	static final String ENTITY = "<enterprise-beans><entity>\n<remote>c.R</remote>\n</entity></enterprise-beans>";
	static final String ERROR_PAGE = "<error-page><exception-type>java.lang.Throwable</exception-type><location>/e.jsp</location></error-page>";

	/**
	 * The violations leave out the id prefix; reportsDescriptorSetting inserts it by replacing ":
	 * ", which each string holds only once, right after the line number.
	 */
	static Stream<Arguments> rules() {
		return Stream.of(
			Arguments.of("EntityBeansRemoteInterface", "ejb-jar.xml", ejbJar("2_0", ENTITY), ejbJar("1_1", ENTITY), "4: entityBeansRemoteInterface.found []"),
			Arguments.of("AnyoneMethodPermission", "ejb-jar.xml", ejbJar("2_0", "<assembly-descriptor><method-permission>\n<role-name>ANYONE</role-name>\n</method-permission></assembly-descriptor>"),
				ejbJar("2_0", "<assembly-descriptor><method-permission>\n<role-name>admin</role-name>\n</method-permission></assembly-descriptor>"), "4: anyoneMethodPermission.found []"),
			Arguments.of("MissingErrorPage", "web.xml", "<?xml version=\"1.0\"?>\n<web-app/>\n",
				"<web-app><error-page><error-code>404</error-code></error-page>" + ERROR_PAGE + "</web-app>", "2: missingErrorPage.missing []"),
			Arguments.of("RealmDebugEnabled", "server.xml", realm("3"), realm("2"), "3: realmDebugEnabled.found [3]"),
			Arguments.of("WeblogicSessionIdLength", "weblogic.xml", weblogic("16"), weblogic("24"), "5: weblogicSessionIdLength.short []"));
	}

	/** Each rule reports the descriptor part it names, and nothing in a descriptor that is set right. */
	@ParameterizedTest
	@MethodSource("rules")
	void reportsDescriptorSetting(String rule, String name, String bad, String good, String violation) throws Exception {
		List<String> lines = Audit.run(rule + "AuditRule", "bad/" + name, bad, "good/" + name, good);
		// For example, "4: entityBeansRemoteInterface.found []" becomes "bad/ejb-jar.xml:4:
		// com.lanrivia.assist.eclipse.audit.entityBeansRemoteInterface.found []".
		assertEquals(List.of("bad/" + name + ":" + violation.replace(": ", ": com.lanrivia.assist.eclipse.audit.")), lines);
	}
}
