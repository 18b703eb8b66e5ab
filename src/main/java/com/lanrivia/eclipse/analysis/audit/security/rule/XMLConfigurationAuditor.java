package com.lanrivia.eclipse.analysis.audit.security.rule;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.XMLFileAuditor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.jlib.xml.XMLAttribute;
import com.lanrivia.jlib.xml.XMLCharData;
import com.lanrivia.jlib.xml.XMLDocument;
import com.lanrivia.jlib.xml.XMLElement;
import com.lanrivia.jlib.xml.XMLNode;

/**
 * Provides a framework for writing auditors of XML configuration files.
 *
 */
public abstract class XMLConfigurationAuditor extends XMLFileAuditor {
	
	/**
	 * Set per document by visit(XMLDocument) and read by every element visit that follows.
	 */
	private boolean isDescriptor = false;
	private final String doctypePattern;
	private final String[][] parentNodes;
	
	public XMLConfigurationAuditor(AnalysisContext context, AnalysisItem item, String doctypePattern, String[] parentNodes) {
		super(context, item);
		this.doctypePattern = doctypePattern;
		// A single path is wrapped so both constructors share the list-of-paths form.
		this.parentNodes = new String[][] { parentNodes };
	}
	
	public XMLConfigurationAuditor(AnalysisContext context, AnalysisItem item, String doctypePattern, String[][] parentNodes) {
		super(context, item);
		this.doctypePattern = doctypePattern;
		this.parentNodes = parentNodes;
	}
	
	public boolean visit(XMLDocument node) {
		// A null pattern accepts every document; otherwise the header must contain the pattern
		// text.
		isDescriptor = doctypePattern == null || node.getHeaderString().indexOf(doctypePattern)>-1;
		return true;
	}
	
	public boolean visit(XMLElement node) {
		// Returning false stops descent, so no element of a non-matching document reaches
		// visitConfigurationElement.
		if (!isDescriptor)
			return false;

		for (int i = 0; i < parentNodes.length; i++) {
			String[] nodes = parentNodes[i];
			// The first matching path wins; the break keeps an element from being visited twice
			// when it matches several paths.
			if (ASTUtils.checkPathToRoot(node, nodes)) {
				visitConfigurationElement(node);
				break;			
			}
		}

		return true;
	}
	
	/**
	 * Subclasses implement this to visit the configuration element.  This method is only called
	 * for elements that have a parent hierachy matching one of the parentNodes given when
	 * constructing this abstract class.
	 * @param node
	 */
	protected abstract void visitConfigurationElement(XMLElement node); 
	
	/**
	 * Create a Violation on this char data
	 * @param node
	 * @param violationId
	 * @param parameters
	 */
	protected void createViolation(XMLCharData node, String violationId, String[] parameters) {
		
		int startIndex = node.getSourcePosition();
		int endIndex = startIndex + node.getSource().length();
		
		createViolation(startIndex, endIndex, violationId, parameters);
	}
	
	/**
	 * Create a Violation on this opening element
	 * @param node
	 * @param violationId
	 * @param parameters
	 */
	protected void createViolation(XMLElement node, String violationId, String[] parameters) {
		
		// The source position appears to start after the opening bracket, so one is subtracted to
		// include it in the range.
		int startIndex = node.getSourcePosition() - 1;
		int endIndex = startIndex + node.getSource().length();	
		
		createViolation(startIndex, endIndex, violationId, parameters);
	}
	
	/**
	 * Create a Violation on this attribute value
	 * @param node
	 * @param violationId
	 * @param parameters
	 */
	protected void createViolation(XMLAttribute node, String violationId, String[] parameters) {

		// One is added to skip the opening quote, so the range covers only the value text.
		int startIndex = node.getValueSourcePosition() + 1;
		int endIndex = startIndex + node.getValue().length();
		
		createViolation(startIndex, endIndex, violationId, parameters);
	}
	
	/**
	 * low level violation creation method
	 * @param startIndex
	 * @param endIndex
	 * @param violationId
	 * @param parameters
	 */
	protected void createViolation(int startIndex, int endIndex, String violationId, String[] parameters) {
        // Offsets are passed as given; callers choose inclusive start and exclusive end.
        AuditViolationImpl violation = new AuditViolationImpl(violationId, getContext(), startIndex, endIndex, parameters);
        addViolation(violation);		
	}
	
	/**
	 * Convenience method to retrieve the trimmed string contents of a simple XML element,
	 * ie &lt;element&gt;value&lt;/element&gt;.
	 * Returns <code>null</code> if there are no text contents
	 * @param el
	 * @return
	 */
	static protected String getEnclosedString(XMLElement el) {
		// Only the first char-data child is read, so text split by nested elements is only partly
		// returned.
		XMLCharData data = getEnclosedCharData(el);
		if (data!=null) {
			String text = data.getData();
			if (text!=null)
				return text.trim();
		}
		return null;
	}

	/**
	 * Convenience method to retrieve the XMCharData of an XMLElement
	 * @return Enclosed XMLCharData node for this element, or <code>null</code> if empty
	 */
	static protected XMLCharData getEnclosedCharData(XMLElement el) {
		XMLNode[] children = el.getChildren();
		// Child order is kept; mixed content yields the first text run before any later ones.
		for (int i=0; i<children.length; i++)
			if (children[i] instanceof XMLCharData)
				return (XMLCharData) children[i];

		return null;
	}
}
