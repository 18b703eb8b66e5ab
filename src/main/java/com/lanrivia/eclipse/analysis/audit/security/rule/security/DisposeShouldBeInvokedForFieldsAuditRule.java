/*
 * Reports fields and locals of listed SWT resource types that receive a new instance but never
 * receive dispose(). For each type, one shared MethodsAnalyser walks each method in turn. It
 * gathers fields assigned a fresh instance and fields on which dispose() is called by simple name,
 * and at the end of each method it reports locals that still own an undisposed instance. After the
 * type's subtree has been visited, endVisit(TypeDeclaration) reports each gathered field that
 * received dispose() in none of those methods, placing the marker on its name in the type's field
 * declarations. Because the analyser is reused, visit(TypeDeclaration) copies its lists and clears
 * it after every method.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.Iterator;
import java.util.LinkedList;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.ClassInstanceCreation;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * A disposable SWT class field should have the dispose method invoked on it.
 *
 */

public class DisposeShouldBeInvokedForFieldsAuditRule extends CompilationUnitAuditRule {


  /**
   * A type is checked when isCheckedClass matches it against one of these eight names.
   */
  private final String[] CLASSES_SWT = { "org.eclipse.swt.graphics.Color",
  "org.eclipse.swt.graphics.Font",
  "org.eclipse.swt.graphics.Cursor",
  "org.eclipse.swt.graphics.GC",
  "org.eclipse.swt.widgets.Display",
  "org.eclipse.swt.graphics.Image",
  "org.eclipse.swt.printing.Printer",
  "org.eclipse.swt.graphics.Region" };

  /**
   * Compared with the invoked method's simple identifier only, so any method named dispose on a
   * simple-name receiver counts, whatever its parameters.
   */
  private final String DISPOSABLE_SIGNATURE = "dispose";

  /**
   * Single identifier under which every SimpleNameFinder reports, for fields and locals alike.
   */
  private final String VIOLATION_ID = "com.lanrivia.eclipse.analysis.audit.security.disposeShouldBeInvokedForFields.invoked";


  /**
   * The rule is passed both as rule and as analysis item; the auditor builds its MethodsAnalyser
   * from the same pair.
   */
  public Analyzer createAnalyzer(AnalysisContext context) {
    return new DisposeShouldBeInvokedForFieldsCodeAuditor(this, context, this);
  }

  /**
   * Linear scan over CLASSES_SWT that returns on the first match and false when no entry matches.
   */
  public boolean isCheckedClass(ITypeBinding classBinding) {

    for (int j = 0; j < CLASSES_SWT.length; j++) {
      if (ITypeBindingUtilities.isTypeOrSubtype(classBinding, CLASSES_SWT[j]))
        return true;
    }
    return false;
  }



  public static class DisposeShouldBeInvokedForFieldsCodeAuditor
  extends
    SimpleViolationCodeAuditor {

    /**
     * Fields assigned a fresh checked instance, appended from every analysed method; a field
     * assigned in several methods appears several times.
     */
    private LinkedList declaredFields;
    /**
     * Fields that received dispose() in some method, appended from the analyser after each method.
     */
    private LinkedList disposedFields;
    /**
     * One instance reused for every method; its per-method lists are reset in
     * visit(TypeDeclaration).
     */
    private MethodsAnalyser methodAnalyser;
    final private DisposeShouldBeInvokedForFieldsAuditRule rule;

    public DisposeShouldBeInvokedForFieldsCodeAuditor(DisposeShouldBeInvokedForFieldsAuditRule rule, AnalysisContext context, AnalysisItem item) {
      super(context, item);
      this.rule = rule;
      declaredFields = new LinkedList();
      disposedFields = new LinkedList();
      methodAnalyser = new MethodsAnalyser(rule, context, item);
    }

    public boolean visit(TypeDeclaration node) {
      // Only the type's own method declarations are analysed; field initializers and initializer
      // blocks are not walked by the analyser.
      MethodDeclaration[] methods = node.getMethods();
      for (int i = 0; i < methods.length; i++) {
        MethodDeclaration tmp = methods[i];
        // Accepting the method also runs the analyser's endVisit(MethodDeclaration), which reports
        // leftover locals before the lists are copied below.
        tmp.accept(methodAnalyser);
        declaredFields.addAll(methodAnalyser.getDeclaredFields());
        disposedFields.addAll(methodAnalyser.getDisposedFields());
        // Resets declared fields and tracked locals so the next method starts with nothing carried
        // over.
        methodAnalyser.clearAll();
      }
      return true;
    }

    public void endVisit(TypeDeclaration node) {
      // Reporting is done here, after visit(TypeDeclaration) has gathered both lists from every
      // method.
      FieldDeclaration[] fields = node.getFields();

      for (int i = 0; i < declaredFields.size(); i++) {
        IVariableBinding tmp = (IVariableBinding) declaredFields.get(i);
        // A field disposed in any method of the type suppresses the report, even if it is assigned
        // in another method. A field assigned in several methods is reported once.
        if (!disposedFields.contains(tmp) && declaredFields.indexOf(tmp) == i) {
          // A fresh finder per field declaration reports the field's name in the declaration that
          // names it, e.g. `Color c;` gets the marker on c.
          for (int j = 0; j < fields.length; j++) {
            FieldDeclaration tmpDecl = fields[j];
            SimpleNameFinder finder = new SimpleNameFinder(rule, context, item);
            finder.setVariable(tmp);
            tmpDecl.accept(finder);
            finder.resetSearch();
          }
        }
      }
    }

  }


  /**
   * Analyses one method. assignmentVar holds locals that currently own an undisposed checked
   * instance. declaredFields holds fields assigned a fresh instance. disposedFields holds fields
   * that receive dispose().
   */
  private static class MethodsAnalyser extends SimpleViolationCodeAuditor {

    private LinkedList assignmentVar;
    private LinkedList declaredFields;
    private LinkedList disposedFields;
    final private DisposeShouldBeInvokedForFieldsAuditRule rule;

    public MethodsAnalyser(DisposeShouldBeInvokedForFieldsAuditRule rule, AnalysisContext context, AnalysisItem item) {
      super(context, item);
      this.rule = rule;
      assignmentVar = new LinkedList();
      declaredFields = new LinkedList();
      disposedFields = new LinkedList();
    }




    /**
     * Returns true so the body is walked and the other visit methods run.
     */
    public boolean visit(MethodDeclaration node) {

      return true;
    }

    /**
     * Locals still tracked here were neither disposed nor handed to another variable; each gets
     * one report at the first name in the method that resolves to it.
     */
    public void endVisit(MethodDeclaration node) {
      if (assignmentVar.size() == 0)
        return;

      Iterator i = assignmentVar.iterator();
      while (i.hasNext()) {
        IVariableBinding binding = (IVariableBinding) i.next();
        // A new finder per local, because a finder stops reporting after its first match.
        SimpleNameFinder finder = new SimpleNameFinder(rule, context, item);
        finder.setVariable(binding);
        node.accept(finder);
      }
    }

    public boolean visit(VariableDeclarationFragment node) {
      // Only local declarations are seen, since the analyser is accepted on methods; unresolved
      // bindings or types are skipped.
      IVariableBinding varBinding = node.resolveBinding();
      if (varBinding == null || varBinding.getType() == null)
        return true;
      else {
        if (rule.isCheckedClass(varBinding.getType())) {
          Expression initialiser = node.getInitializer();
          // Example: `Color a = new Color(d, 0, 0, 0);` tracks a; a later `Color b = a;` passes
          // because a is tracked, so b is added and a removed, leaving b as owner.
          boolean flag = checkInitializers(initialiser);
          if (flag) {
            assignmentVar.add(varBinding);
            if (initialiser instanceof SimpleName) {
              SimpleName sn = (SimpleName) initialiser;
              IBinding bind = sn.resolveBinding();
              if (bind instanceof IVariableBinding) {
                IVariableBinding asB = (IVariableBinding) bind;
                assignmentVar.remove(asB);
              }
            }
          }
        }
      }
      return true;
    }




    /**
     * Only simple-name targets count. `this.f = new Color(...)` has a FieldAccess on the left and
     * is ignored. Fields go to declaredFields; locals are tracked like declarations. A
     * copied-from local is dropped, its instance now owned by the field or local assigned.
     */
    public boolean visit(Assignment node) {
      Expression left = node.getLeftHandSide();
      Expression right = node.getRightHandSide();
      if (left instanceof SimpleName) {
        SimpleName variable = (SimpleName) left;
        IBinding binding = variable.resolveBinding();
        if (binding == null)
          return true;
        if (binding instanceof IVariableBinding) {
          IVariableBinding assignVarBinding = (IVariableBinding) binding;
          ITypeBinding typeLeft = assignVarBinding.getType();
          if (typeLeft == null) {
            return true;
          }
          if (rule.isCheckedClass(typeLeft)) {
            boolean flag = checkInitializers(right);
            if (flag) {
              if (assignVarBinding.isField()) {
                declaredFields.add(assignVarBinding);
              }
              else {
                assignmentVar.add(assignVarBinding);
              }
              if (right instanceof SimpleName) {
                SimpleName sn = (SimpleName) right;
                IBinding bind = sn.resolveBinding();
                if (bind instanceof IVariableBinding) {
                  IVariableBinding asB = (IVariableBinding) bind;
                  assignmentVar.remove(asB);
                }
              }
            }
          }
        }

      }
      return true;

    }


    public boolean visit(MethodInvocation node) {
      String nameOfMeth = node.getName().getIdentifier();
      if (rule.DISPOSABLE_SIGNATURE.equals(nameOfMeth)) {
        Expression exp = node.getExpression();
        // `this.c.dispose()` or `getC().dispose()` has a non-SimpleName receiver and is not
        // counted.
        if (exp instanceof SimpleName) {
          SimpleName sn = (SimpleName) exp;
          IBinding binding = sn.resolveBinding();
          if (binding instanceof IVariableBinding) {
            IVariableBinding assignVarBinding = (IVariableBinding) binding;
            // A disposed local no longer needs a report; a disposed field is remembered so
            // endVisit(TypeDeclaration) skips it.
            if (!assignVarBinding.isField())
              assignmentVar.remove(assignVarBinding);
            else
              disposedFields.add(assignVarBinding);
          }
        }
      }
      return true;
    }

    private boolean checkInitializers(Expression initialiser)
    {
      // Decides whether an expression yields an instance this method must account for; null, a
      // parameter or an ordinary method call result all give false.
      if (initialiser instanceof SimpleName) {
        SimpleName assignVar = (SimpleName) initialiser;
        IBinding binding = assignVar.resolveBinding();
        if (binding instanceof IVariableBinding) {
          IVariableBinding assignVarBinding = (IVariableBinding) binding;
          if (assignmentVar.contains(assignVarBinding))
            return true;
        }
      } else if (initialiser instanceof MethodInvocation) {
        MethodInvocation methInvoc = (MethodInvocation) initialiser;
        // The binding is null for unresolved code, so it is checked before isConstructor.
        if (methInvoc.resolveMethodBinding() != null && methInvoc.resolveMethodBinding().isConstructor()) {
          return true;
        }
      } else if (initialiser instanceof ClassInstanceCreation) {
        return true;
      }
      return false;
    }



    /**
     * Returns the live list; the caller copies it with addAll before clearAll empties it.
     */
    public LinkedList getDeclaredFields() {
      return declaredFields;
    }

    private void clearAll() {
      declaredFields.clear();
      assignmentVar.clear();
    }

    public LinkedList getDisposedFields() {
      return disposedFields;
    }

  }


  /**
   * Reports the first SimpleName that resolves to variable. After that, visit returns false, so no
   * later name is reported and no further subtree is entered.
   */
  private static class SimpleNameFinder extends SimpleViolationCodeAuditor {

    /**
     * The binding looked for; every resolved SimpleName is compared with it by equals.
     */
    private IVariableBinding variable;
    private boolean searching;
    final private DisposeShouldBeInvokedForFieldsAuditRule rule;

    public SimpleNameFinder(DisposeShouldBeInvokedForFieldsAuditRule rule, AnalysisContext context, AnalysisItem item) {
      super(context, item);
      this.rule = rule;
      searching = true;
    }

    public boolean visit(SimpleName node) {
      if (!searching)
        return false;

      // An unresolved name is skipped, but its children are still visited.
      IBinding binding = node.resolveBinding();
      if (binding == null)
        return true;
      if (binding instanceof IVariableBinding) {
        IVariableBinding currentBind = (IVariableBinding) binding;
        if (currentBind.equals(variable))
        {
          searching = false;
          // The marker is placed on the matched name node itself.
          createViolation(node,
              rule.VIOLATION_ID,
              AbstractAuditRule.EMPTY_PARAMETERS);
        }
      }
      return true;
    }



    public void setVariable(IVariableBinding variable) {
      this.variable = variable;
    }

    public void resetSearch() {
      searching = true;
    }
  }

}
