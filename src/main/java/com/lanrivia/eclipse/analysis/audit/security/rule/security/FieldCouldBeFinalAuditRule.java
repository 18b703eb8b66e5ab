package com.lanrivia.eclipse.analysis.audit.security.rule.security;

import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTVisitor;
import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.BodyDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.PostfixExpression;
import org.eclipse.jdt.core.dom.PrefixExpression;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * Rule for fields that could be declared final: non-final fields assigned nowhere but in their
 * initializer or, for an instance field, in its class's constructors.
 *
 */
public class FieldCouldBeFinalAuditRule extends CompilationUnitAuditRule {

  protected static final String FIELD_FINAL_VIOLATION_ID = "com.lanrivia.assist.eclipse.audit.fieldCouldBeFinal.found";

  public Analyzer createAnalyzer(AnalysisContext context) {
    return new FieldCouldBeFinalAuditor(this, context);
  }

  /**
   * Reports each such field of a type on its name, with the name as parameter. Assignments are
   * looked for in the whole compilation unit.
   */
  public static class FieldCouldBeFinalAuditor extends SimpleViolationCodeAuditor {

    final private FieldCouldBeFinalAuditRule rule;

    public FieldCouldBeFinalAuditor(FieldCouldBeFinalAuditRule rule, AnalysisContext context) {
      super(context, rule);
      this.rule = rule;
    }

    /** The keys of the fields assigned outside their class's constructors (static fields: anywhere), in the whole unit. */
    private final Set assigned = new HashSet();

    public boolean visit(CompilationUnit node) {
      node.accept(new ASTVisitor() {
        public boolean visit(Assignment assignment) {
          return assigned(assignment.getLeftHandSide());
        }
        public boolean visit(PostfixExpression expression) {
          return assigned(expression.getOperand());
        }
        public boolean visit(PrefixExpression expression) {
          PrefixExpression.Operator operator = expression.getOperator();
          return operator != PrefixExpression.Operator.INCREMENT && operator != PrefixExpression.Operator.DECREMENT
              || assigned(expression.getOperand());
        }
        private boolean assigned(Expression target) {
          IVariableBinding field = ASTNodeUtilities.getVariableBinding(target);
          if (field != null && field.isField() && !inConstructorOf(target, field))
            assigned.add(field.getVariableDeclaration().getKey());
          return true;
        }
      });
      return true;
    }

    public boolean visit(TypeDeclaration node) {
      FieldDeclaration[] fields = node.getFields();
      for (int i = 0; i < fields.length; i++) {
        if (Modifier.isFinal(fields[i].getModifiers()) || node.isInterface())
          continue;
        for (Iterator j = fields[i].fragments().iterator(); j.hasNext();) {
          VariableDeclarationFragment fragment = (VariableDeclarationFragment) j.next();
          IVariableBinding field = fragment.resolveBinding();
          if (field != null && !assigned.contains(field.getKey()))
            createViolation(fragment.getName(), FIELD_FINAL_VIOLATION_ID, new String[] { field.getName() });
        }
      }
      return true;
    }

    /** True when the field is an instance field and the node lies in a constructor of the class that declares it. */
    private static boolean inConstructorOf(ASTNode node, IVariableBinding field) {
      while (node != null && !(node instanceof BodyDeclaration))
        node = node.getParent();
      return !Modifier.isStatic(field.getModifiers()) && node instanceof MethodDeclaration && ((MethodDeclaration) node).isConstructor()
          && field.getVariableDeclaration().getDeclaringClass() == ASTNodeUtilities.getEnclosingTypeBinding(node);
    }
  }
}
