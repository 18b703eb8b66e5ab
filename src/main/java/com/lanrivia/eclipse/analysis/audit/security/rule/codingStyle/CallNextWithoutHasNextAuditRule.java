package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import org.eclipse.jdt.core.dom.CompilationUnit;

/**
 * 
 * Detects cases where it is possible that <code>Iterator.next()</code> may be 
 * called without first checking that <code>Iterator.hasNext()</code> equals <code>true</code>.
 * 
 */
public class CallNextWithoutHasNextAuditRule extends CompilationUnitAuditRule {
    
    /**
     * @see Analyzer#createAnalyzer(AnalysisContext)
     */
    public Analyzer createAnalyzer(AnalysisContext context) {
        // The rule itself is passed as the analysis item.
        return new CallNextWithoutHasNextCodeAuditor(this, context, this);
    }
    
    public static class CallNextWithoutHasNextCodeAuditor extends SimpleViolationCodeAuditor {
        final CallNextWithoutHasNextAuditRule rule;
        private final String CALL_NEXT_WITHOUT_HASNEXT_VOILATION_ID;
        //delegate that analyses the loops of the compilation unit
        private LoopAnalyser loopAnalyser;
        
        public CallNextWithoutHasNextCodeAuditor(CallNextWithoutHasNextAuditRule rule, AnalysisContext context, AnalysisItem item) {
            super(context, item);
            this.rule = rule;
            this.CALL_NEXT_WITHOUT_HASNEXT_VOILATION_ID = "com.lanrivia.assist.eclipse.callNextWithoutHasNext.call";
            // One LoopAnalyser is reused for every compilation unit this auditor visits.
            this.loopAnalyser = new LoopAnalyser(context, item);
        }
        
        /**
         * Delegate visit to <code>LoopAnalyser</code> class, which checks
         * the loops of the compilation unit.
         */
        public boolean visit(CompilationUnit node) {
            loopAnalyser.setViolationId(CALL_NEXT_WITHOUT_HASNEXT_VOILATION_ID);
            loopAnalyser.setParams(AbstractAuditRule.EMPTY_PARAMETERS);
            // The settings above must be applied before accept, because the loop analyser copies
            // them into its body analyser on each loop.
            node.accept(loopAnalyser);
            return true;
        }
    }
}
