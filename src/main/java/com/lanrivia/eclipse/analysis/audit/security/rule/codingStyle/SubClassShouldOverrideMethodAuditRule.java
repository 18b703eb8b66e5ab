/*
 * Looks at each type declaration and compares, by simple name, the methods it declares with those
 * declared by its direct superclass. A name that appears exactly once in each class is reported on
 * the subclass method when ASTNodeUtilities.overridesMethod reports that this method does not
 * override. Names overloaded on either side are skipped. A boolean array indexed by superclass
 * method marks names already handled, and matchMethods supplies the index lists that drive each
 * choice.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.codingStyle;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class SubClassShouldOverrideMethodAuditRule extends CompilationUnitAuditRule
{
	private static final IMethodBinding[] EMPTY_METHOD_ARRAY = new IMethodBinding[0];

	public Analyzer createAnalyzer(AnalysisContext context)
	{
		return new SubClassShouldOverrideMethodCodeAuditor(this, context, this);
	}

	public static class SubClassShouldOverrideMethodCodeAuditor extends SimpleViolationCodeAuditor
	{
		private final String SUB_CLASS_SHOULD_OVERRIDE_METHOD_VOILATION_ID;
		final SubClassShouldOverrideMethodAuditRule rule;

		public SubClassShouldOverrideMethodCodeAuditor(SubClassShouldOverrideMethodAuditRule rule, AnalysisContext context,
				AnalysisItem item)
		{
			super(context, item);
			this.rule = rule;
			SUB_CLASS_SHOULD_OVERRIDE_METHOD_VOILATION_ID = "com.lanrivia.assist.eclipse.subClassShouldOverrideMethod" + "com.override";
		}

		public boolean visit(TypeDeclaration node)
		{
			ITypeBinding typeBinding = node.resolveBinding();
			IMethodBinding[] supClassMethods;
			if (typeBinding == null)
			{
				// With no binding nothing can be compared, so an incomplete-bindings violation is
				// recorded and traversal still goes on.
				addIncompleteBindingsViolation();
				return true;
			}

			IMethodBinding[] subClassMethods = typeBinding.getDeclaredMethods();
			// array of methods declared in the superclass
			ITypeBinding superclassBinding = typeBinding.getSuperclass();
			if (superclassBinding == null)
			{
				// getSuperclass gives null for interfaces and java.lang.Object, so an empty array
				// leaves the loop with nothing to check.
				supClassMethods = EMPTY_METHOD_ARRAY;
			}
			else
			{
				supClassMethods = superclassBinding.getDeclaredMethods();
			}

			boolean[] flags = new boolean[supClassMethods.length];
			// j is advanced inside each branch or at the end of the loop, and flags[j] being true
			// means the name at j was already decided.
			for (int j = 0; j < flags.length;)
			{
				// if j is in the pos of a matched method continue on (if both overloaded)
				// otherwise flag it and continue on
				if (flags[j])
				{
					j++;
					continue;
				}
				IMethodBinding tmpMeth = supClassMethods[j];
				// check for matching methods..
				Object[] parentMatches = matchMethods(tmpMeth, supClassMethods);
				Object[] childMatches = matchMethods(tmpMeth, subClassMethods);
				int childNum;
				if (childMatches == null)
				{
					flags[j] = true; // flag because child method not matched
					j++;
					continue;
				}
				else if ((parentMatches.length > 1) || (childMatches.length > 1))// look for parent overload..
				{
					// When the superclass overloads the name, every index sharing it is flagged so
					// later iterations skip it; if only the subclass overloads it, just j is
					// flagged, and neither case reports anything.
					if (parentMatches.length > 1)
					{
						for (int k = 0; k < parentMatches.length; k++) // flag the overloaded methods
						{
							int num = ((Integer) parentMatches[k]).intValue();
							flags[num] = true;
						}
					}
					else
					{
						flags[j] = true;
					}

				}
				else
				{
					// Exactly one method of this name exists on each side, such as a single
					// toString in both classes, so that subclass method is the one checked.
					childNum = ((Integer) childMatches[0]).intValue();
					IMethodBinding childMeth = subClassMethods[childNum];
					if (!ASTNodeUtilities.overridesMethod(childMeth))
					{
						MethodDeclaration[] md = node.getMethods();
						MethodDeclaration overRide = null;
						// The loop keeps the last declaration with the matching name as the node
						// the violation is attached to.
						for(int i = 0; i < md.length;i++)
						{
							if(md[i].getName().getIdentifier().equals(childMeth.getName()))
								overRide = md[i];
						}
						createViolation(overRide, SUB_CLASS_SHOULD_OVERRIDE_METHOD_VOILATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
					}
					flags[j] = true;
					j++;
					continue;
				}
				
				j++;
			}
			return true;
		}

		/**
		 * Returns the indices, as Integer objects, of every method in arrayOfMethods with the same
		 * simple name as meth, or null when there are none; parameter types are not compared, so
		 * foo() and foo(int) both match foo.
		 */
		private Object[] matchMethods(IMethodBinding meth, IMethodBinding[] arrayOfMethods)
		{
			List arrayListOfResults = new ArrayList();
			String simpleName = meth.getName();
			for (int i = 0; i < arrayOfMethods.length; i++)
			{
				String name = arrayOfMethods[i].getName();
				if (name.equals(simpleName))
				{
					arrayListOfResults.add(new Integer(i));
				}
			}
			if (arrayListOfResults.size() == 0)
				return null;

			return arrayListOfResults.toArray();

		}

	}
}
