/*
 * Flags fields of EJB session and entity bean classes that lack a matching accessor.
 * visit(TypeDeclaration) selects types that are or extend javax.ejb.SessionBean or
 * javax.ejb.EntityBean and passes every non-static, non-transient field to hasGetterAndSetter.
 * That method uses the shared FieldDeclarationAnalyser to get the field's variable binding, then
 * scans the type's methods by name. The first get, set or is method with a body that is named
 * after the field is walked by the shared MethodBodyAnalyzer, whose flag is the answer. Both
 * helpers are reset and reconfigured before each use, so the calls must stay sequential.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.ejb;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.ReturnStatement;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

/**
 * This audit rule examines session and entity beans for non-static, non-transient
 * members that do not have getter and setter methods.
 */
public class BeansMembersShouldBeSerializableAuditRule extends CompilationUnitAuditRule
{
  public Analyzer createAnalyzer(AnalysisContext context)
  {
    return new BeansMembersShouldBeSerializableCodeAuditor(this, context, this);
  }

  public static class BeansMembersShouldBeSerializableCodeAuditor extends SimpleViolationCodeAuditor
  {
    private static final String VIOLATION_ID = "com.lanrivia.eclipse.analysis.audit.security.rule.ejb.beansMembersShouldBeSerializable.should";
    /**
     * Reused for every field; hasGetterAndSetter clears it before each use.
     */
    FieldDeclarationAnalyser fieldAnalyzer;
    /**
     * Reused for every candidate method; charge, setMethod and setFieldBinding must all run before
     * it walks a body.
     */
    MethodBodyAnalyzer methodAnalyzer;
    private final String[] BEAN_CLASSES;

    public BeansMembersShouldBeSerializableCodeAuditor(BeansMembersShouldBeSerializableAuditRule r, AnalysisContext context, AnalysisItem snippet) {
      super(context, snippet);      
      // Index 0 and index 1 are both tested in visit, and a type matching either one is audited.
      BEAN_CLASSES = new String[]{"javax.ejb.SessionBean", "javax.ejb.EntityBean" };
      fieldAnalyzer = new FieldDeclarationAnalyser(this, context, snippet);
      methodAnalyzer = new MethodBodyAnalyzer(this, context, snippet);
    }

    public boolean visit(TypeDeclaration node){
      ITypeBinding typeBinding = node.resolveBinding();
      if ((ITypeBindingUtilities.isTypeOrSubtype(typeBinding, BEAN_CLASSES[0])) ||
          (ITypeBindingUtilities.isTypeOrSubtype(typeBinding, BEAN_CLASSES[1]))) {
        // iterate over fields
        FieldDeclaration[] fields = node.getFields();
        // The && order means the accessor search runs only for fields that pass both modifier
        // tests.
        for (int i = 0; i < fields.length; ++i) {
          // make sure we skip static and transient vars
          if (!(Modifier.isStatic(fields[i].getModifiers())) && 
              !(Modifier.isTransient(fields[i].getModifiers())) &&
              !(hasGetterAndSetter(fields[i], node))) {
            // for non-static and non-transient really check if they have getter and setter
            createViolation(fields[i], BeansMembersShouldBeSerializableCodeAuditor.VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
          }
        }
      }
      // Returning true lets traversal continue into the type's children.
      return true;
    }
    
    private boolean hasGetterAndSetter(FieldDeclaration field, TypeDeclaration type) 
    {
      // Clearing keeps the binding from the previously checked field out of this result.
      fieldAnalyzer.clear();
      field.accept(fieldAnalyzer);
      // For a declaration such as int a, b; the fragments are visited in turn, so this holds the
      // binding of b, the last one.
      IVariableBinding fieldBinding = fieldAnalyzer.getFieldsVarBinding();
      // A field whose type cannot be resolved has no binding to match its accessors with, and is
      // not reported.
      if (fieldBinding == null) return true;
      String fieldsName = fieldBinding.getName();
      // Capitalises the first letter to form the accessor suffix: count becomes Count, which is
      // then looked for in getCount, setCount or isCount.
      String fieldNameForMethod = fieldsName.substring(0,1).toUpperCase() + fieldsName.substring(1);
      MethodDeclaration[] methods = type.getMethods();
      for(int i = 0; i<methods.length;i++) {
         String name = methods[i].getName().getIdentifier();
         // The flags are reset for every method, even one that is skipped below because it has no
         // body.
         methodAnalyzer.charge();
         methodAnalyzer.setMethod(methods[i]);
         methodAnalyzer.setFieldBinding(fieldBinding);
         //Don't waste time in abstracts: skip them and look on
         Block body = methods[i].getBody();
         // Abstract and native methods have no body to inspect and cannot count as accessors.
         if (body==null) continue;
         // indexOf must return 3, the first occurrence straight after the prefix, so only the
         // start of the name is checked: for field count, getCount matches and so does getCountry,
         // while getTotalCount does not.
         if((name.startsWith("get"))&&(name.indexOf(fieldNameForMethod) == 3)) {
           methodAnalyzer.setSetter(false);
           body.accept(methodAnalyzer);
           // The first name match decides: its body verdict is returned at once and no later
           // method is examined, so a getter that returns the field is enough to pass.
           return methodAnalyzer.isContainField();
         }
         else if ((name.startsWith("set"))&&(name.indexOf(fieldNameForMethod) == 3)) {
             // In setter mode, an assignment to the field in the body counts.
             methodAnalyzer.setSetter(true);
             body.accept(methodAnalyzer);
             return methodAnalyzer.isContainField();
         }
         else if ((name.startsWith("is"))&&(name.indexOf(fieldNameForMethod) == 2)) {
             // Index 2 follows the two-letter is prefix, as in isActive for field active; the body
             // is read in getter mode.
             methodAnalyzer.setSetter(false);
             body.accept(methodAnalyzer);
             return methodAnalyzer.isContainField();
         }
      }
      // No method with a body has a matching name, so the field is reported.
      return false;
    }
    
    
    //Used for getting the field's IVariableBinding
    private static class FieldDeclarationAnalyser extends SimpleViolationCodeAuditor{
      /**
       * Binding of the last fragment visited; it is null after clear or when resolution gives
       * none.
       */
      private IVariableBinding fieldsVarBinding;
      public FieldDeclarationAnalyser (   BeansMembersShouldBeSerializableCodeAuditor auditor,
                                        AnalysisContext context, AnalysisItem snippet) {
        super(context, snippet);
      }
      
      public boolean visit(VariableDeclarationFragment node) {
        fieldsVarBinding = node.resolveBinding();
        return true;
      }
      
      public IVariableBinding getFieldsVarBinding() {
        return fieldsVarBinding;
      }
      
      public void clear() {
        fieldsVarBinding = null;
      }
    }
    //Used for analyzing the body of the getter or setter, to know if it takes that field.
    private static class MethodBodyAnalyzer extends SimpleViolationCodeAuditor {
      /**
       * The binding that assignment targets and returned expressions are compared against.
       */
      private IVariableBinding fieldBinding;
      /**
       * True while a setter body is walked, false for get and is methods.
       */
      private boolean setter;
      private boolean containField;
      /**
       * Supplies the return type checked in visit(ReturnStatement).
       */
      private MethodDeclaration method;
      public MethodBodyAnalyzer(  BeansMembersShouldBeSerializableCodeAuditor auditor,
                                  AnalysisContext context, AnalysisItem snippet) {
        super(context, snippet);
        setter = false;
        containField = false;
      }
      
      public boolean isSetter(){return setter;}
      public void setSetter(boolean setter){this.setter = setter;}
      public boolean isContainField(){return containField;}
      /**
       * Called before each method so that one method's flags never carry over into the next.
       */
      public void charge(){this.setter = false; this.containField = false;}

      /**
       * A left side naming the field, as in this.count = v or count = v, counts.
       */
      public boolean visit(Assignment node) {
        Expression left = node.getLeftHandSide();
        // fieldBinding must be set before any body is walked, because it is dereferenced here.
        // Compound forms such as count += v are also Assignment nodes and count too.
        if (fieldBinding.equals(ASTNodeUtilities.getVariableBinding(left))&&this.isSetter()) {
            containField = true;
        }
        return true;
      }
      
      public boolean visit(ReturnStatement node) {
        Expression ret = node.getExpression();
        if (ret==null) {
          return true;
        }
        // In setter mode, every return with a value in a method that returns something clears the
        // flag. In this.count = v; return this; the assignment sets the flag to true and the
        // return resets it, so that setter does not count.
        if (!ASTNodeUtilities.isVoid(ASTNodeUtilities.getReturnType(method)) &&
            this.isSetter()) {
          containField = false;
        }
        // In getter mode a returned field, as in return this.count or return count, counts.
        if ((!this.isSetter())&&(ret!=null)){
          if (fieldBinding.equals(ASTNodeUtilities.getVariableBinding(ret))) {
              containField = true;
          }
        }
        return true;
      }
      
      public void setFieldBinding (IVariableBinding fieldBinding) {
        this.fieldBinding = fieldBinding;
      }
      
      public void setMethod(MethodDeclaration method) {
        this.method = method;
      }
    }
  }
}
