/*
 * Flags methods of classes that are, or extend, a configured class (by default java.applet.Applet)
 * when they are not private, override nothing and are not overridden in any subtype. Methods
 * matching the rule's exclusion list are skipped. For each flagged method, the Java indexer finds
 * its references so the message can name the referring types. Each violation carries resolution
 * parameters for a quick fix that writes "private" over the method's visibility modifier. The
 * class list is kept in the preference store as one semicolon-separated string, and getClasses
 * rereads it on each call.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.AuditRuleWithMethodList;
import com.lanrivia.assist.eclipse.analysis.audit.util.CharacterRange;
import com.lanrivia.assist.eclipse.analysis.audit.util.MethodDescriptor;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisCanceledException;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.assist.eclipse.analysis.util.TypeHierarchyCache;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.indexer.exceptions.IndexTemporarilyNonOperational;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexer;
import com.lanrivia.eclipse.analysis.indexer.locations.Location;
import com.lanrivia.eclipse.analysis.indexer.locations.java.MethodLocation;
import com.lanrivia.eclipse.analysis.indexer.locations.java.TypeLocation;
import com.lanrivia.eclipse.analysis.utilities.StringUtilities;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.debug.Logger;

import java.util.Arrays;

import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.ITypeHierarchy;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class MethodShouldBePrivateAuditRule extends AuditRuleWithMethodList {
  
    /**
     * Empty, so unless the user configures methods, no method is excluded.
     */
    private final        MethodDescriptor[]     DEFAULT_METHODS = new MethodDescriptor[0];
    private static final String                           CLASS_LIST            = ".classList";
    /**
     * The set of class names used before the user changes the preference; getClasses stores it as
     * the preference default.
     */
    private final String[] DEFAULT_CLASSES         = new String[]{"java.applet.Applet"};
    /**
     * Filled by getClasses and setClasses; addClassSignature builds on it, so one of those must
     * run first or it is still null.
     */
    private String[] classList;


    /**
     * The rule is passed twice, once as the rule the auditor queries and once as the analysis item
     * handed to the superclass.
     */
    public Analyzer createAnalyzer(AnalysisContext context) {
        return new MethodShouldBePrivateCodeAuditor(this, context, this);
    }

    public MethodDescriptor[] getDefaultMethods() {
        return DEFAULT_METHODS;
    }
    
    @SuppressWarnings("restriction")
    public static class MethodShouldBePrivateCodeAuditor extends SimpleViolationCodeAuditor {
        
        private final String METHOD_SHOULD_BE_PRIVATE_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.methodShouldBePrivate.notPrivate";
        final MethodShouldBePrivateAuditRule   rule;        
        
        public MethodShouldBePrivateCodeAuditor(MethodShouldBePrivateAuditRule rule, AnalysisContext context, MethodShouldBePrivateAuditRule methodShouldBePrivateAuditRule) {
            super(context, methodShouldBePrivateAuditRule);
            this.rule = rule;
        }
        
        @SuppressWarnings("unchecked")
        public boolean visit(TypeDeclaration node) {    
            // Read once per visited type, because every method of the type is tested against the
            // same exclusions.
            MethodDescriptor[] excludedMethods = rule.getMethods(); 
            // Interfaces are skipped, as are classes that are neither a listed class nor a subtype
            // of one.
            if( !node.isInterface() && rule.isClassInTheList(node.resolveBinding(), rule.getClasses())) {
                IType type = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), node.resolveBinding());
                // A new cache is built for each visited type, so no hierarchy is reused between
                // types.
                TypeHierarchyCache typeHierarchyCache = new TypeHierarchyCache();
                IJavaProject javaProject = getCompilationUnit().getJavaProject();
                ITypeHierarchy firstHierarchy = typeHierarchyCache.getTypeHierarchy(type, javaProject);
                // Subtypes from the whole project hierarchy, which isOverriden searches for
                // methods with the same name and signature.
                IType[] subTypes = firstHierarchy.getAllSubtypes(type); 
                MethodDeclaration[] methods = node.getMethods(); 
                for(int i = 0; i < methods.length; i ++) {
                    final MethodDeclaration current = methods[i];
                    if( !rule.isExcluded(excludedMethods, current) ){
                        boolean isOverrides = ASTNodeUtilities.overridesMethod( current.resolveBinding());
                        boolean isOverriden = isOverriden(current, subTypes, type);
                        boolean isPrivate = Modifier.isPrivate(current.getModifiers());
                        // Only a method that is neither an override, nor overridden below, nor
                        // already private can safely be narrowed, so only such a method is
                        // reported.
                        if(!isOverrides && !isOverriden && !isPrivate) {
                            final IMethod method = ASTNodeUtilities.findMethod(type,current);
                            // The "NONE" placeholders remain when the method has no IMethod, has
                            // no references, or the index is unavailable.
                            Object[] paramsForViolation = {node.resolveBinding().getQualifiedName(), "NONE", "NONE"};
                            try {
                                Location[] methodLocations;
                                if (method == null) {
                                    methodLocations = new Location[0];
                                } else {
                                    methodLocations = JavaIndexer.getReferences(method, getAuditContext().getSafeProgressMonitor()).getResult();
                                }
                                // Each reference location that is neither a method nor a type
                                // location is skipped in the join.
                                if(methodLocations.length != 0) {
                                    String tmpStr = "";
                                    // Joins the types holding the references, in a method or not, with ",
                                    // ". For example, references from a.B and c.D give "a.B, c.D".
                                    for(int j = 0; j < methodLocations.length; j ++) {
                                        Location loc = methodLocations[j];
                                        if( loc instanceof MethodLocation || loc instanceof TypeLocation ) {
                                            IType referrer = loc instanceof TypeLocation ? ((TypeLocation)loc).getType() : ((MethodLocation)loc).getMethod().getDeclaringType();
                                            tmpStr = tmpStr + referrer.getFullyQualifiedName();
                                            if(j != methodLocations.length - 1) {
                                                tmpStr = tmpStr + ", ";
                                            }
                                        } 
                                       
                                    }
                                    // The message then carries the class name, the joined referrer
                                    // list and the method's name.
                                    paramsForViolation = new Object[]{node.resolveBinding().getQualifiedName(), tmpStr, current.resolveBinding().getName()}; 
                                } 
                            } catch (InterruptedException exception) {
                                // Interruption of the index query cancels the whole analysis, not
                                // only this method.
                                throw new AnalysisCanceledException(exception);
                            } catch (IndexTemporarilyNonOperational e) {
                                // With the index temporarily unusable, the violation is still
                                // reported, with the placeholder parameters.
                                e.printStackTrace();
                            }
                            SimpleName nameOfMethod = current.getName();   
                            int startIndex = nameOfMethod.getStartPosition();
                            // The violation marks only the method's name; for example, a name
                            // starting at offset 200 with length 3 gives the span 200 to 203.
                            int endIndex = startIndex + nameOfMethod.getLength();
                            final AuditViolationImpl violation = new AuditViolationImpl(METHOD_SHOULD_BE_PRIVATE_VIOLATION_ID, 
                                             getContext(), 
                                             startIndex,  
                                             endIndex,
                                             paramsForViolation);
                            // From here the start and end describe the visibility modifier, not
                            // the name, for use by the quick fix.
                            CharacterRange range = getRangeOfVisibilityModifier(current);
                            startIndex = range.getStartIndex();
                            endIndex = range.getEndIndex();
                            violation.setResolutionParameter("replacementStart", new Integer(startIndex)); 
                            violation.setResolutionParameter("replacementEnd",   new Integer(endIndex - 1)); 
                            // With no modifier present the range is empty and the text is
                            // inserted, so a trailing space keeps it apart from the next token;
                            // otherwise the existing modifier is replaced.
                            violation.setResolutionParameter("replacementText",  range.isEmpty() ? "private " : "private"); 
                                                    
                            this.addViolation(violation);
                        }    
                    }    
                }           
            }
            // Returning true lets the visitor reach member types, which are checked in their own
            // visit.
            return true;
        }
        
        @SuppressWarnings("unchecked")
        private boolean isOverriden(MethodDeclaration method, IType[] subTypes, IType parentClass) {
            boolean flag = false;
            String methodDefiniton = null;
            final IMethod imethod = ASTNodeUtilities.findMethod(parentClass, method);
            try {
                // With no IMethod for the declaration, no subtype method can match it.
                if (imethod != null)
                    methodDefiniton = imethod.getElementName()+imethod.getSignature();
            } catch (JavaModelException e1) {
               // The key then stays null and no subtype method counts as a match.
               Logger.log(e1);
            }
            for(int i = 0; i < subTypes.length; i ++) {
                IType current = subTypes[i];
                IMethod[] methods;
                try {
                    methods = current.getMethods();
                    for (int j = 0; j < methods.length; j++) {
                        IMethod currentMethod = methods[j];
                        final String chMethod = currentMethod.getElementName() + currentMethod.getSignature();
                        if(methodDefiniton != null && chMethod.equals(methodDefiniton)) {
                            flag = true;
                        }
                    }
                } catch (JavaModelException e) {
                    // A subtype whose methods cannot be read is logged and skipped, and the search
                    // goes on with the rest.
                    Logger.log(e);
                }
            }
            return flag;
        }
        
    }
    
    
    /**
     * True when any descriptor in the list matches the method's binding; an empty list excludes
     * nothing.
     */
    private boolean isExcluded(MethodDescriptor[] excludedMethods, MethodDeclaration current) {        
        boolean flag = false;
        for (int i = 0; i < excludedMethods.length; i++) {
            MethodDescriptor tmp = excludedMethods[i];
            if(tmp.isIncluded(current.resolveBinding())) {
                flag = true;
            }        
        }
        return flag;
    }        
    
    /**
     * Returns the classes to be checked.
     * 
     * @return the names of the classes
     */
    public String[] getClasses() {
        String preferenceName = getPreferenceIdentifier() + MethodShouldBePrivateAuditRule.CLASS_LIST;
        // The default is registered on every call, so an unset preference yields the default
        // classes joined with ";".
        getPreferenceStore().setDefault(preferenceName, toString(getDefaultClass()));
        String value = getPreferenceStore().getString(preferenceName);
        // An empty stored value yields an empty list, which means no class is checked.
        if (value.length() == 0) {
            classList = new String[0];
        } else {
            // Split string on semi-colon
            String[] info = StringUtilities.splitString(value, ";", true);
            // For example, "java.applet.Applet;a.B" gives two class names.
            classList = info.clone();
        }
        return classList;
    }
    
    public String[] getDefaultClass() {        
        return DEFAULT_CLASSES;
    }
    
    /**
     * Sets the classes to be checked.
     * 
     * @param classes the names of the classes
     */
    public void setClasses(String[] classes) {
        // Both the preference and the cached list are updated, so the next getClasses sees the
        // same names.
        String preferenceName = getPreferenceIdentifier() + CLASS_LIST;
        getPreferenceStore().setValue(preferenceName, toString(classes));
        classList = classes;
    }    
    
    /**
     * Converts the specified list of class names to a semicolon-separated string
     */
    private String toString(String[] classes) {
        // For example, {"a.B", "c.D"} gives "a.B;c.D" and an empty array gives "".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < classes.length; i++) {
            if (i > 0) {
                buffer.append(';');
            }
            buffer.append(classes[i]);
        }
        return buffer.toString();
    }    
    
    /**
     * Adds a class signature to the list
     * 
     * @param signature the signature to add
     */
    public void addClassSignature(String signature) {
        // The new name is appended and the list is sorted ignoring case before it is stored; a
        // name already present is added again.
        int count = classList.length;
        String[] newClassList = new String[count + 1];
        System.arraycopy(classList, 0, newClassList, 0, count);    
        newClassList[count] = signature;
        Arrays.sort(newClassList, String.CASE_INSENSITIVE_ORDER);
        setClasses(newClassList);
    }
    
    /**
     * True when the type is any listed class or a subtype of one; an empty list matches nothing.
     */
    private boolean isClassInTheList(ITypeBinding binding, String[] classes ) {
        boolean flag = false;
        for(int i = 0; i < classes.length; i ++) {
            if(ITypeBindingUtilities.isTypeOrSubtype(binding, classes[i])) {
                flag = true;
            }   
        }
        return flag;
    }    
}
