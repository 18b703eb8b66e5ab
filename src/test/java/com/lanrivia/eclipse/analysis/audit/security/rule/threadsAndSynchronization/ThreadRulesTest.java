/*
 * Checks the thread and synchronization audit rules on generated pairs of classes. For each rule,
 * class A holds a pattern the rule must report and class B a close variant it must let pass.
 * type() builds each source, and jobs() supplies the rule name, A's members, B's members and the
 * expected reports. reportsFaultOnly audits both files in one run and compares the exact, ordered
 * list of reports. Two more tests pin down what the accessors rule counts as a getter and a
 * setter.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import com.lanrivia.eclipse.analysis.audit.security.rule.Audit;

class ThreadRulesTest {

	/**
	 * Prefixes of the expected violation ids; ASSIST and ACCESSORS end in a dot, so the rule's own
	 * key follows directly.
	 */
	static final String ASSIST = "com.lanrivia.assist.eclipse.";
	static final String ACCESSORS = "com.lanrivia.eclipse.analysis.audit.accessorsShouldBeSynchronized.";
	/**
	 * No trailing dot: "Notify.wrong" or "Wait.wrong" is appended straight after "mismatched",
	 * giving ids such as ...mismatchedNotify.wrong.
	 */
	static final String MISMATCHED = "com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization.mismatched";
	static final String LOCK = "java.util.concurrent.locks.Lock";

	/** A class's members; "%s" stands for the class's name. */
	static String type(String name, String members) {
		return "package p;\npublic class " + name + " {\n" + members.replace("%s", name) + "\n}\n";
	}

	static Stream<Arguments> jobs() {
		return Stream.of(
			Arguments.of("AccessorsShouldBeSynchronizedAuditRule",
				"private int value;\npublic synchronized int getValue(){return value;}\npublic void setValue(int v){value=v;}",
				"private int value;\npublic synchronized int getValue(){return value;}\npublic synchronized void setValue(int v){value=v;}",
				List.of("4: " + ACCESSORS + "shouldNot []")),
			Arguments.of("AccessorsShouldBeSynchronizedAuditRule",
				"private long value;\npublic synchronized long getValue(){return value;}\npublic void setValue(long v){value=v;}",
				"private long value;\npublic synchronized long getValue(){return value;}\npublic synchronized void setValue(long v){value=v;}",
				List.of("5: " + ACCESSORS + "should []")),
			Arguments.of("AccessorsShouldBeSynchronizedAuditRule",
				"private int value;\nprivate int valueList;\npublic int getValueList(){return valueList;}\npublic synchronized void setValue(int v){value=v;}\npublic int getValue(){return value;}",
				"private int value;\nprivate int valueList;\npublic synchronized void setValue(int v){value=v;}\npublic int getValueList(){return valueList;}",
				List.of("6: " + ACCESSORS + "shouldNot []")),
			Arguments.of("UsageOfStaticCalendarAuditRule",
				"static java.util.Calendar c = java.util.Calendar.getInstance();\nint y(){ return c.get(1); }",
				"java.util.Calendar c = java.util.Calendar.getInstance();\nint y(){ return c.get(1); }",
				List.of("4: " + ASSIST + "audit.usageOfStaticCalendar.usage []")),
			Arguments.of("UsageOFStaticDateFormatAuditRule",
				"static java.text.SimpleDateFormat f = new java.text.SimpleDateFormat();\nString y(){ return f.format(null); }",
				"String y(){ java.text.SimpleDateFormat f = new java.text.SimpleDateFormat(); return f.format(null); }",
				List.of("4: " + ASSIST + "audit.usageOFStaticDateFormat.usage []")),
			Arguments.of("SynchronizationOnGetClassMethodAuditRule",
				"void m(){ synchronized (getClass()) { } }",
				"void m(){ synchronized (%s.class) { } }",
				List.of("3: " + ASSIST + "synchronizationOnGetClassMethod.getClass []")),
			Arguments.of("SynchronizationOnGetClassMethodAuditRule",
				"void n(q.Missing x){ synchronized (x.getClass()) { } }\nvoid m(){ synchronized (getClass()) { } }",
				"void n(q.Missing x){ synchronized (x.getClass()) { } }\nvoid m(){ synchronized (%s.class) { } }",
				List.of("4: " + ASSIST + "synchronizationOnGetClassMethod.getClass []")),
			Arguments.of("MismatchedNotifyAuditRule",
				"void m(){ notify(); }",
				"void m(){ synchronized (this) { notify(); } }",
				List.of("3: " + MISMATCHED + "Notify.wrong []")),
			Arguments.of("MismatchedWaitAuditRule",
				"void m() throws InterruptedException { wait(); }",
				"synchronized void m() throws InterruptedException { wait(); }",
				List.of("3: " + MISMATCHED + "Wait.wrong []")),
			Arguments.of("CallWaitInDoubleLockAuditRule",
				"synchronized void m() throws InterruptedException { synchronized (this) { wait(); } }",
				"void m() throws InterruptedException { synchronized (this) { wait(); } }",
				List.of("3: " + ASSIST + "callWaitInDoubleLocks.call []")),
			Arguments.of("CallNotifyInDoubleLocksAuditRule",
				"synchronized void m() { synchronized (this) { notify(); } }",
				"void m() { synchronized (this) { notify(); } }",
				List.of("3: " + ASSIST + "callNotifyInDoubleLocks.call [m]")),
			Arguments.of("NestedSynchronizedCallsAuditRule",
				"synchronized void a(){ b(); }\nsynchronized void b(){}\nvoid c(){ synchronized (this) { b(); } }",
				"void a(){ b(); }\nsynchronized void b(){}\nvoid c(){ synchronized (new Object()) { b(); } }",
				List.of("3: " + ASSIST + "audit.nestedSynchronizedCalls.method [b, a]",
					"5: " + ASSIST + "audit.nestedSynchronizedCalls.statement [c]")),
			Arguments.of("CallSleepInLockAuditRule",
				"synchronized void m() throws InterruptedException { Thread.sleep(1); }",
				"void m() throws InterruptedException { Thread.sleep(1); }",
				List.of("3: " + ASSIST + "callSleepInLocks.call []")),
			Arguments.of("SynchronizationOnNonFinalFieldsAuditRule",
				"Object lock = new Object();\nvoid m(){ synchronized (lock) { } }",
				"final Object lock = new Object();\nvoid m(){ synchronized (lock) { } }",
				List.of("4: " + ASSIST + "synchronizationOnNonFinalFields.nonFinal []")),
			Arguments.of("StartMethodInvokedInConstructorAuditRule",
				"%s(){ new Thread().start(); }",
				"%s(){ }\nvoid go(){ new Thread().start(); }",
				List.of("3: " + ASSIST + "startMethodInvokedInConstructor.start []")),
			Arguments.of("UnatomicFileOperationsAuditRule",
				"void m(java.io.File f){ if (f.exists()) { } }",
				"boolean m(java.io.File f){ return f.exists(); }",
				List.of("3: " + ASSIST + "audit.unatomicFileOperations.found []")),
			Arguments.of("CallLockWithoutUnLockAuditRule",
				"void m(" + LOCK + " l){ l.lock(); }",
				"void m(" + LOCK + " l){ l.lock(); try { } finally { l.unlock(); } }",
				List.of("3: " + ASSIST + "callLockWithoutUnlock.call []")),
			Arguments.of("CallLockWithoutUnLockAuditRule",
				"static abstract class L implements " + LOCK + " {\nvoid n(){ lock(); try { } finally { unlock(); } }\nvoid m(){ lock(); }\n}",
				"static abstract class L implements " + LOCK + " {\nvoid n(){ lock(); try { } finally { unlock(); } }\n}",
				List.of("5: " + ASSIST + "callLockWithoutUnlock.call []")),
			Arguments.of("CallLockWithoutUnLockAuditRule",
				"void m(" + LOCK + " l){ l.lock(); toString(); }\nvoid n(" + LOCK + " l){ l.lock(); try { } finally { toString(); } }\n"
					+ "void o(" + LOCK + " l){ l.lock(); try { } catch (RuntimeException e) { toString(); } }\nvoid p(" + LOCK + " l){ try { try { l.lock(); } finally { } } catch (RuntimeException e) { } }",
				"void m(" + LOCK + " l){ l.lock(); l.unlock(); }",
				List.of("3: " + ASSIST + "callLockWithoutUnlock.call []", "4: " + ASSIST + "callLockWithoutUnlock.call []",
					"5: " + ASSIST + "callLockWithoutUnlock.call []", "6: " + ASSIST + "callLockWithoutUnlock.call []")));
	}

	/** Each rule reports the faulty class A on the right line, and nothing for B with the fault removed. */
	@ParameterizedTest
	@MethodSource("jobs")
	void reportsFaultOnly(String rule, String faulty, String fixed, List<String> violations) throws Exception {
		// Both files go into one run, so B passes only if the rule stays silent on it; each report
		// comes back as "path:line: id [parameters]".
		List<String> lines = Audit.run(rule, "p/A.java", type("A", faulty), "p/B.java", type("B", fixed));
		assertEquals(violations.stream().map(v -> "p/A.java:" + v).toList(), lines);
	}

	/**
	 * A set method that does not assign its parameter is no setter (the rule's own isSetter), so a
	 * synchronized getter alone is not reported.
	 */
	@Test
	void setMethodWithoutAssignmentIsNoSetter() throws Exception {
		// The set method prints its argument instead of assigning it, so no getter and setter pair
		// exists and nothing may be reported.
		List<String> lines = Audit.run("AccessorsShouldBeSynchronizedAuditRule", "p/A.java", type("A",
			"private int value;\npublic synchronized int getValue(){return value;}\npublic void setValue(int v){System.out.println(v);}"));
		assertEquals(List.of(), lines);
	}

	/** An abstract get method is no getter either: its synchronized setter alone is not reported, the next pair is. */
	@Test
	void abstractGetMethodIsNoGetter() throws Exception {
		List<String> lines = Audit.run("AccessorsShouldBeSynchronizedAuditRule", "p/A.java", "package p;\npublic abstract class A {\n"
			+ "protected int value;\npublic abstract int getValue();\npublic synchronized void setValue(int value){this.value=value;}\n"
			+ "private int count;\npublic synchronized int getCount(){return count;}\npublic void setCount(int c){count=c;}\n}\n");
		assertEquals(List.of("p/A.java:7: " + ACCESSORS + "shouldNot []"), lines);
	}
}
