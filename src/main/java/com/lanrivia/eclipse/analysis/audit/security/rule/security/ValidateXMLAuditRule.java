package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.ast.ExpressionUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.QualifiedName;
import org.eclipse.jdt.core.dom.SimpleName;

/**
 * An audit rule that checks that XML parsed by DOM and SAX parsers in Java code
 * is validated before it is used.
 */
public class ValidateXMLAuditRule extends CompilationUnitAuditRule {

	/**
	 * Violation id for unvalidated XML
	 */
	protected static final String UNVALIDATED_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.validateXML.unvalidated"; //$NON-NLS-1$
	/**
	 * A reference to the FQN of the SAXParserFactory class.
	 */
	private static final String SAXPARSER_FACTORY_CLASS = "javax.xml.parsers.SAXParserFactory"; //$NON-NLS-1$
	/**
	 * A reference to the FQN of the DocumentBuilderFactory class
	 */
	private static final String DOCUMENT_BUILDER_FACTORY_CLASS = "javax.xml.parsers.DocumentBuilderFactory"; //$NON-NLS-1$
	
	/**
	 * @see com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem#createAnalyzer(com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext)
	 */
	public Analyzer createAnalyzer(AnalysisContext context) {
		// Each analyzer gets its own dirty-state sets, so tracking never leaks between analyses.
		return new ValidateXMLCodeAuditor(this, context, this);
	}
	
	/**
	 * Returns <code>true</code> iff the type is one of <javax.xml.parsers.DocumentBuilderFactory> 
	 * or <javax.xml.parsers.SAXParserFactory>
	 * @param type the type binding to be checked
	 * @return <code>true</code> if the specified type is a DocumentBuilderFactory or SAXParserFactory; <code>false</code> otherwise
	 */
	private static boolean isFactory(ITypeBinding type) {
		// Only exact matches on the two factory types count; subclasses of either factory are not
		// treated as factories.
		if (!ITypeBindingUtilities.isType(type, DOCUMENT_BUILDER_FACTORY_CLASS)
				&& !ITypeBindingUtilities.isType(type, SAXPARSER_FACTORY_CLASS)) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * An auditor that searches for the use of XML parsers that do not perform XML validation. 
	 *
	 */
	public static class ValidateXMLCodeAuditor extends SimpleViolationCodeAuditor {
		
		/**
		 * Set of variable bindings that represent factories whose newly-created
		 * parsers will be vulnerable.
		 */
		private final Set dirtyFactoriesSet;
		/**
		 * Set of variable bindings that represent parsers that are not setup to
		 * validate XML.
		 */
		private final Set dirtyParsersSet;
		/**
		 * Set of variable bindings that represent documents built by parsers that
		 * are not setup to validate XML. 
		 */
		private final Set dirtyDocumentsSet;

		/**
		 * @param context
		 * @param item
		 */
		public ValidateXMLCodeAuditor(ValidateXMLAuditRule rule, AnalysisContext context, AnalysisItem item) {
			super(context, item);
			// These sets hold variable bindings and rely on binding equality, so the same variable
			// is recognised across separate references to it.
			dirtyFactoriesSet = new HashSet();
			dirtyParsersSet = new HashSet();
			dirtyDocumentsSet = new HashSet();
		}
			
		/**
		 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.MethodInvocation)
		 */
		public boolean visit(MethodInvocation node) {
			
			// Calls are handled in source-visit order, so a factory configured after its parser
			// was created does not clean that parser.
			if (node == null) {
				return true;
			}
			
			IMethodBinding binding = null;
			
			// Calls whose binding cannot be resolved are ignored and leave all tracking state as
			// it is.
			if ((binding = node.resolveMethodBinding()) != null) {
				ITypeBinding type = binding.getDeclaringClass();
				String name = binding.getName();
				
				if ("newInstance".equals(name) && isFactory(type)) { //$NON-NLS-1$
					// Looks like we are creating a new factory
					
					// See if the factory is being assigned to a variable ...
					IVariableBinding variable = ASTUtils.getAssignedVariableBinding(node);
										
					// Factories created without assignment to a variable are not tracked here;
					// isDirtyFactory catches the inline newInstance case instead.
					if (variable != null) {
						// ... we are so lets track it
						dirtyFactoriesSet.add(variable);
					}
					
				} else if (("setSchema".equals(name) //$NON-NLS-1$
						|| "setValidating".equals(name)) //$NON-NLS-1$ 
						&& isFactory(type)) {
					// The invocation is made on a factory
					
					// We only care if they are choosing to set validating to true or if they are using a schema 
					// (a schema is assumed to mean that they're validating)
					if ("setValidating".equals(name)) { //$NON-NLS-1$
						List args = node.arguments();
						// With a constant argument that is not true (false or unresolvable) the
						// factory stays dirty; setSchema with any argument cleans it.
						if (args != null && args.size() > 0) {
							Object value = ExpressionUtilities.resolveConstantExpressionValue((Expression) node.arguments().get(0));
							if (!(value instanceof Boolean) || !((Boolean) value).booleanValue()) {
								return true;
							}
						}	
					}
					
					// ... then clear dirty factory status
					IVariableBinding variable = ASTNodeUtilities.getVariableBinding(node.getExpression());
					
					// Only a call made directly on a tracked factory variable clears it; a factory
					// reached through another expression stays dirty.
					if (variable != null && dirtyFactoriesSet.contains(variable)) {
						dirtyFactoriesSet.remove(variable);
					}		
					
				} else if (isParserRetrievalMethod(name, type)) {
					// Looks like we are creating a new parser
					
					// See if the parser is being assigned to a variable
					IVariableBinding parser = ASTUtils.getAssignedVariableBinding(node);
					
					// A parser not assigned to a variable is not tracked; inline chains are
					// handled by isDirtyParser.
					if (parser == null) {
						return true;
					}
					
					// A reassignment from a clean factory removes earlier dirty state, so the
					// variable's latest assignment wins.
					if (isDirtyFactory(node.getExpression())) {
						// The factory that creates the parser is dirty, so track this parser as dirty
						dirtyParsersSet.add(parser);
					} else {
						// The factory that creates the parser is clean, so this parser should be presumed clean
						dirtyParsersSet.remove(parser);
					}
					
				} else if ("parse".equals(name) //$NON-NLS-1$
						&& ITypeBindingUtilities.isType(type, "javax.xml.parsers.DocumentBuilder")) { //$NON-NLS-1$
					// Seems like they are building an XML document

					// See if the document is being assigned to a variable
					IVariableBinding document = ASTUtils.getAssignedVariableBinding(node);
					
					if (document == null) {
						return true;
					}
					
					// Document dirtiness follows the parser that produced it, which in turn
					// follows its factory.
					if (isDirtyParser(node.getExpression())) {
						// The parser that parses the document is dirty, so track this document as dirty
						dirtyDocumentsSet.add(document);
					} else {
						// The parser that parses the document is clean, so this document should be presumed clean
						dirtyDocumentsSet.remove(document);
					}
					
				} else if ("parse".equals(name)  //$NON-NLS-1$
						&& ITypeBindingUtilities.isType(type, "javax.xml.parsers.SAXParser")) { //$NON-NLS-1$
					// Looks like they are trying to parse an XML document
					
					if (isDirtyParser(node.getExpression())) {
						// The parser is dirty. Question is whether the arguments saves it or
						// not
						
						List args = node.arguments();
						// Every parse takes the input, then the handler; a SAX parse with no
						// handler argument is never reported.
						if (args != null && args.size() > 1) {
							Expression arg = (Expression) node.arguments().get(1);
							
							ITypeBinding argType = arg.resolveTypeBinding();
							// A ValidatorHandler used in place of the content handler
							// validates the XML itself; anything else leaves it unvalidated
							if (argType == null
									|| !ITypeBindingUtilities.isTypeOrSubtype(argType, "javax.xml.validation.ValidatorHandler")) { //$NON-NLS-1$
								// An unresolved argument type counts as non-validating, so such a
								// call is reported.
								createViolation(node, UNVALIDATED_VIOLATION_ID, EMPTY_PARAMETERS);
							}
						}	
					}
					
				} else if ("validate".equals(name) //$NON-NLS-1$
						&& ITypeBindingUtilities.isType(type, "javax.xml.validation.Validator")) { //$NON-NLS-1$
					// Looks like they are validating a Document
					
					// Clean up each document passed as arg
					List args = node.arguments();
					if (args != null && args.size() > 0) {
						Expression arg = (Expression) node.arguments().get(0);
						
						// Every dirty document name anywhere inside the first argument is cleaned,
						// not only a plain variable reference.
						arg.accept(new CheckForDocumentsVisitor(this));
					}
					
				} else if (node.getExpression() != null
						&& ITypeBindingUtilities.isType(node.getExpression().resolveTypeBinding(), "org.w3c.dom.Document")) { //$NON-NLS-1$
					// We are presumably doing something with the document, through its own or an
					// inherited Node method
					
					// Make sure that the document is not dirty
					if (isDirtyDocument(node.getExpression())) {
						// Any method called on a dirty Document is reported, so each later use
						// yields its own violation.
						createViolation(node, UNVALIDATED_VIOLATION_ID, EMPTY_PARAMETERS);
					}
				}
			}
				
			return true;
		}
		
		/**
		 * Returns <code>true</code> if the expression results in, represents, or is
		 * derived from a factory that is considered to be dirty; <code>false</code> otherwise
		 * @param node the code to be checked for dirty usage
		 * @return <code>true</code> if the expression is dirty; <code>false</code> otherwise
		 */
		private boolean isDirtyFactory(Expression node) {
			// A tracked variable takes priority; the method-call check below only applies when the
			// expression is not a variable.
			IVariableBinding variable = ASTNodeUtilities.getVariableBinding(node);
			
			// Case 1: Factory is reference by variable
			if (variable != null && dirtyFactoriesSet.contains(variable)) {
				return true;
			}
			
			// Inline chains like DocumentBuilderFactory.newInstance().newDocumentBuilder() are
			// judged without any tracked variable.
			if (variable == null && node instanceof MethodInvocation) {
				IMethodBinding binding = ((MethodInvocation) node).resolveMethodBinding();
				if (binding == null) {
					return false;
				}
				
				ITypeBinding type = binding.getDeclaringClass();
				String name = binding.getName();
				
				// Case 2: Factory is fetched from call to newInstance
				if ("newInstance".equals(name) && isFactory(type)) { //$NON-NLS-1$
					// A freshly created factory is not set up for validation
					
					return true;
				}
				
			}
			
			return false;
			
		}
		
		/**
		 * Returns <code>true</code> if the expression results in, represents, or is
		 * derived from a parser that is considered to be dirty; <code>false</code> otherwise
		 * @param node the code to be checked for dirty usage
		 * @return <code>true</code> if the expression is dirty; <code>false</code> otherwise
		 */
		private boolean isDirtyParser(Expression node) {
			
			IVariableBinding variable = ASTNodeUtilities.getVariableBinding(node);
			
			// Case 1: Parser is reference by variable
			if (variable != null && dirtyParsersSet.contains(variable)) {
				return true;
			}
			
			if (variable == null && node instanceof MethodInvocation) {
				MethodInvocation mi = (MethodInvocation) node;
				IMethodBinding binding = mi.resolveMethodBinding();
				if (binding == null) {
					return false;
				}
				
				ITypeBinding type = binding.getDeclaringClass();
				String name = binding.getName();
				
				// Case 2: Parser retrieved from a factory
				if (isParserRetrievalMethod(name, type)) {
					// A freshly created parser is dirty if its factory is
					
					return isDirtyFactory(mi.getExpression());
				}
				
				// TODO derivations aren't included

			}
			
			return false;
			
		}
		
		/**
		 * Returns <code>true</code> if the expression results in, represents, or is
		 * derived from a document that is considered to be dirty; <code>false</code> otherwise
		 * @param node the code to be checked for dirty usage
		 * @return <code>true</code> if the expression is dirty; <code>false</code> otherwise
		 */
		private boolean isDirtyDocument(Expression node) {
			
			IVariableBinding variable = ASTNodeUtilities.getVariableBinding(node);
			
			// Case 1: Document is reference by variable
			if (variable != null && dirtyDocumentsSet.contains(variable)) {
				return true;
			}
			
			if (variable == null && node instanceof MethodInvocation) {
				MethodInvocation mi = (MethodInvocation) node;
				IMethodBinding binding = mi.resolveMethodBinding();
				if (binding == null) {
					return false;
				}
				
				ITypeBinding type = binding.getDeclaringClass();
				String name = binding.getName();
				
				// Case 2: Document is built
				if ("parse".equals(name) //$NON-NLS-1$
						&& ITypeBindingUtilities.isType(type, "javax.xml.parsers.DocumentBuilder")) { //$NON-NLS-1$

					// Recurses from document to parser, which may recurse on to the factory, so a
					// fully inline chain is judged dirty.
					return isDirtyParser(mi.getExpression());
				}
				
				// TODO derivations aren't included
			}
			
			return false;
			
		}
		
		/**
		 * Returns <code>true</code> iff, given a method name and type binding, this method
		 * represents a method use to retrieve an XML parser from the DOM/SAX factories.
		 * @param name the name of the method
		 * @param type the type that the method resolves to
		 * @return <code>true</code> if the expression retrieves a parser from the factory; <code>false</code> otherwise
		 */
		private boolean isParserRetrievalMethod(String name, ITypeBinding type) {
			// Only DocumentBuilderFactory.newDocumentBuilder and SAXParserFactory.newSAXParser
			// count as creating a parser.
			if (("newDocumentBuilder".equals(name) //$NON-NLS-1$
					&& ITypeBindingUtilities.isType(type, DOCUMENT_BUILDER_FACTORY_CLASS)) ||
					("newSAXParser".equals(name) //$NON-NLS-1$
					&& ITypeBindingUtilities.isType(type, SAXPARSER_FACTORY_CLASS))) {
				return true;
			}	
			return false;		
		}
		
		/**
		 * An AST visitor that visits the names in a node and removes every one that
		 * refers to a dirty document from the auditor's dirty documents.
		 *
		 */
		private static class CheckForDocumentsVisitor extends ASTVisitor {
			
			/**
			 * @param auditor the auditor having its state updated.
			 */
			private CheckForDocumentsVisitor(ValidateXMLCodeAuditor auditor) {
				this.auditor = auditor;
			}
			
			/**
			 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.SimpleName)
			 */
			public boolean visit(SimpleName node) {
				// Returning true also visits the names nested inside a qualified name, so each
				// part is checked.
				visit0(node);
				return true;
			}
			
			/**
			 * @see org.eclipse.jdt.core.dom.ASTVisitor#visit(org.eclipse.jdt.core.dom.QualifiedName)
			 */
			public boolean visit(QualifiedName node) {
				visit0(node);
				return true;
			}
			
			/**
			 * Checks to see if the name given is the reference to a dirty document.
			 * If it is, the document is no longer considered dirty.
			 * @param node the name to be checked
			 */
			private void visit0(Name node) {
				
				IVariableBinding variable = null;
				
				if (node == null
						|| (variable = ASTNodeUtilities.getVariableBinding(node)) == null) {
					return;
				}
				
				if (auditor.dirtyDocumentsSet.contains(variable)) {
					// The document is passed to a Validator, so it is treated as validated
					auditor.dirtyDocumentsSet.remove(variable);
				}
			}
			
			private final ValidateXMLCodeAuditor auditor;
		}
	}
	
}
