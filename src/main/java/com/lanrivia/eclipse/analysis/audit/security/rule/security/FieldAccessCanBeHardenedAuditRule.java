/*
 * Reports non-private fields of a type whose declared access is wider than their references, as
 * found by the Java indexer, require. visit(TypeDeclaration) maps each resolved field fragment to
 * its IField and passes it, with the enclosing IType, to checkField. checkField ranks the declared
 * access and the access each reference needs on a 0 to 3 scale. It raises a violation naming the
 * narrower modifier when the needed rank is lower. Indexer and Java model failures are logged and
 * that field gets no violation; an interrupted search becomes an AnalysisCanceledException.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisCanceledException;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.indexer.exceptions.IndexTemporarilyNonOperational;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexer;
import com.lanrivia.eclipse.analysis.indexer.extensions.java.JavaIndexerResult;
import com.lanrivia.eclipse.analysis.indexer.locations.Location;
import com.lanrivia.eclipse.analysis.indexer.locations.java.MethodLocation;
import com.lanrivia.eclipse.analysis.indexer.locations.java.TypeLocation;
import com.lanrivia.eclipse.analysis.utils.ASTUtils;
import com.lanrivia.eclipse.debug.Logger;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Reports non-private fields whose declared access is wider than the access their references
 * actually need.
 *
 */
public class FieldAccessCanBeHardenedAuditRule extends AbstractAccessModifiersAuditRule {

  /**
   * Reported with two parameters: the field's name and the name of the access it could have.
   */
  protected static final String FIELD_ACCESS_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.fieldAccessCanBeHardened.found";

  public Analyzer createAnalyzer(AnalysisContext context) {
    return new FieldAccessCanBeHardenedAuditor(this, context);
  }

  public static class FieldAccessCanBeHardenedAuditor extends SimpleViolationCodeAuditor {

    final private FieldAccessCanBeHardenedAuditRule rule;

    public FieldAccessCanBeHardenedAuditor(FieldAccessCanBeHardenedAuditRule rule, AnalysisContext context) {
      super(context, rule);
      this.rule = rule;
    }

    public boolean visit(TypeDeclaration node) {
      // Types without a binding are skipped; nested type declarations are still visited because
      // the method returns true.
      ITypeBinding binding = node.resolveBinding();
      if (binding != null) {
        IType type = ASTUtils.computeITypeFromITypeBinding(getCompilationUnit(), binding);
        List bodyDeclarations = node.bodyDeclarations();
        for (Iterator i = bodyDeclarations.iterator(); i.hasNext();) {
          BodyDeclaration decl = (BodyDeclaration) i.next();
          if (decl instanceof FieldDeclaration) {
            FieldDeclaration fieldDecl = (FieldDeclaration) decl;
            // Private fields already have the narrowest access and are not checked.
            if (Modifier.isPrivate(fieldDecl.getModifiers())) {
              continue;
            }
            List fragments = fieldDecl.fragments();
            for (Iterator j = fragments.iterator(); j.hasNext();) {
              VariableDeclarationFragment varDecl = (VariableDeclarationFragment) j.next();
              IVariableBinding field = varDecl.resolveBinding();
              if (field != null) {
                // Only fragments that map to an IField in the Java model reach checkField.
                IJavaElement element = ASTNodeUtilities.getJavaElement(getCompilationUnit(), varDecl);
                if (element instanceof IField) {
                  try {
                    checkField((IField) element, type, varDecl);
                  } catch (InterruptedException exception) {
                    // An interrupted reference search cancels the whole analysis rather than
                    // skipping one field.
                    throw new AnalysisCanceledException(exception);
                  }
                }
              }
            }
          }
        }
      }

      return true;
    }

    /* Access codes: 0 private, 1 package, 2 protected, 3 public. */
    private void checkField(IField field, IType parentType, VariableDeclarationFragment toViolate) throws InterruptedException {
      try {
        int flags = field.getFlags();
        // Package access is assumed when none of the three modifiers is set.
        int declaredAccess = 1;
        if (Flags.isPublic(flags)) {
          declaredAccess = 3;
        } else if (Flags.isProtected(flags)) {
          declaredAccess = 2;
        } else if (Flags.isPrivate(flags)) {
          declaredAccess = 0;
        }

        // Raised to the widest access any reference needs; stays 0 when there are no references or
        // all lie inside the declaring type.
        int realAccess = 0;

        JavaIndexerResult result = JavaIndexer.getReferences(field, getAuditContext().getSafeProgressMonitor());
        Location[] fieldLocations = result.getResult();
        for (int i = 0; i < fieldLocations.length; i++) {
          // A reference inside a method counts for the method's declaring type; one outside any
          // method (a TypeLocation) for its type.
          if (fieldLocations[i] instanceof MethodLocation || fieldLocations[i] instanceof TypeLocation) {
            IType type = fieldLocations[i] instanceof TypeLocation ? ((TypeLocation) fieldLocations[i]).getType()
                : ((MethodLocation) fieldLocations[i]).getMethod().getDeclaringType();
            // References from the declaring type itself need no wider access; a nested type is a
            // different IType and is ranked by the tests below.
            if (!type.equals(parentType)) {
              // Packages are compared by name, and this test runs before the inheritance test, so
              // a subclass in the same package counts as package access (1).
              if (type.getPackageFragment().getElementName().equals(parentType.getPackageFragment().getElementName())) {
                /* Access at the package-scope level.*/
                realAccess = realAccess < 1 ? 1 : realAccess;
              } else if (checkInheritance(parentType, type)) {
                /* Inheritence scope.*/
                realAccess = realAccess < 2 ? 2 : realAccess;
              } else {
                /* General access.*/
                realAccess = 3;
                // Public is the maximum, so later references cannot change the result.
                break;
              }
            }
          }
        }
        // Example: a public field (3) referenced only from a subclass in another package gives
        // realAccess 2 and a violation suggesting protected; with no outside references it gives 0
        // and suggests private.
        if (realAccess < declaredAccess) {
          createViolation(toViolate, FIELD_ACCESS_VIOLATION_ID,
              new Object[] { toViolate.getName().getIdentifier(), ACCESS_MODIFIER_NAMES.get(new Integer(realAccess)) });
        }
      } catch (IndexTemporarilyNonOperational e) {
        // When the index cannot be queried, the field is skipped without a violation.
        Logger.log(e);
      } catch (JavaModelException e) {
        Logger.log(e);
      }
    }

    private boolean checkInheritance(IType parent, IType child) {
      try {
        // Builds the referencing type's supertype hierarchy with no progress monitor and asks
        // whether it contains the field's declaring type.
        return child.newSupertypeHierarchy(null).contains(parent);
      } catch (JavaModelException e) {
        Logger.log(e);
      }
      // On a model error the reference is treated as unrelated, which ranks it as general access
      // (3).
      return false;
    }
  }
}
