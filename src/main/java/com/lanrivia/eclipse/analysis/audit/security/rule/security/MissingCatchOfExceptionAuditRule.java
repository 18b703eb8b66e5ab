/*
 * Reports servlet instance methods whose bodies call any method outside a try that has a catch
 * clause for java.lang.Exception. A method qualifies when the type that
 * ASTUtils.findFirstDeclarator gives for its binding is HttpServlet, or is Servlet and the method
 * is named service. A ServletMethodAuditor then walks that method's body, and the whole method
 * declaration is reported when it finds an uncaught call.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.CatchClause;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TryStatement;

public class MissingCatchOfExceptionAuditRule extends CompilationUnitAuditRule 
{
    protected static final String MISSING_CATCH_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.missingCatchOfException.missing";

    public MissingCatchOfExceptionAuditRule()
    {
    	/* Do nothing */
    }
    
    public Analyzer createAnalyzer(AnalysisContext context) 
    {
        return new MissingCatchOfExceptionCodeAuditor(this, context, this);
    }

    public static class MissingCatchOfExceptionCodeAuditor extends SimpleViolationCodeAuditor 
    {
        final MissingCatchOfExceptionAuditRule rule;
        
        public MissingCatchOfExceptionCodeAuditor(MissingCatchOfExceptionAuditRule rule, AnalysisContext context, AnalysisItem item) 
        {
            super(context, item);
            this.rule = rule;
        }

        public boolean visit(MethodDeclaration node) 
        {
        	IMethodBinding bind;
        	
            // Unresolved methods, constructors and static methods are left out, and returning
            // false also skips their bodies.
            if ((bind = node.resolveBinding()) == null || bind.isConstructor() || 
                    Modifier.isStatic(bind.getModifiers())) 
            {
                return false;
            }

            ITypeBinding declarator = ASTUtils.findFirstDeclarator(bind); 
            if (declarator == null) 
            {
                return false;
            }
            else if (ITypeBindingUtilities.isType(declarator, "javax.servlet.http.HttpServlet")) 
            {
               visitServletMethod(node);
            }
            else if (ITypeBindingUtilities.isType(declarator, "javax.servlet.Servlet") && 
                    "service".equals(bind.getName())) 
            {
                visitServletMethod(node);
            }
            
            // Returning true keeps visiting inside the method, so declarations of nested types are
            // reached as well.
            return true;
        }

        private void visitServletMethod(MethodDeclaration node) 
        {
            // Abstract and native methods have no body and are never reported.
            if (node.getBody() != null) 
            {
                ServletMethodAuditor auditor = new ServletMethodAuditor(this);
                node.getBody().accept(auditor);

                if (auditor.containsUncatched()) 
                {
                     createViolation(node, MISSING_CATCH_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
                }
            }
        }
        /**
         * Walks a method body and records whether any method invocation lies outside a try
         * statement that catches java.lang.Exception.
         */
        private static class ServletMethodAuditor extends MethodDeclarationVisitor
        {
            private boolean containsUncatched;

            final MissingCatchOfExceptionCodeAuditor auditor;
            private ServletMethodAuditor(MissingCatchOfExceptionCodeAuditor auditor) 
            {
            	this.auditor = auditor;
                containsUncatched = false;
            }

            public boolean containsUncatched() 
            {
                return containsUncatched;
            }

            /**
             * Methods declared in nested or anonymous classes belong to another method, so their
             * bodies are not searched.
             */
            public boolean visit(MethodDeclaration node) 
            {
                return false;
            }

            public boolean visit(MethodInvocation node) 
            {
                // The first call found settles the result, so the arguments of the call are not
                // examined.
                containsUncatched = true;
                return false;
            }

            public boolean visit(TryStatement node) 
            {
                // Once a call has been found, later try statements cannot change the result, so
                // they are skipped.
                if (containsUncatched) 
                {
                    return false;
                }

                List clses = node.catchClauses();
                for (Iterator i = clses.iterator(); i.hasNext();) 
                {
                    CatchClause clause = (CatchClause)i.next();
                    IVariableBinding binding = clause.getException().resolveBinding();
                    // A catch of java.lang.Exception covers every call in the try block, so its
                    // body and catches are skipped. The finally block still runs outside that
                    // catch, so it is searched.
                    if (binding != null && ITypeBindingUtilities.isType(binding.getType(), "java.lang.Exception")) 
                    {
                        Block finallyBlock = node.getFinally();
                        if (finallyBlock != null) 
                        {
                            finallyBlock.accept(this);
                        }
                        return false;
                    }
                }
                // With no such catch clause, the try block and its catch blocks are searched like
                // ordinary code.
                return true;
            }
        }
    }
}
