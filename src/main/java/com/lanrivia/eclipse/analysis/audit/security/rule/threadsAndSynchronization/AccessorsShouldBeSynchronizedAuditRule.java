/*
 * Audits each type declaration for getter and setter pairs of the same property where only one of
 * the two is synchronized, and reports how to make them agree. The analyzer matches accessors by
 * the shape of their names and bodies. A small visitor then counts references to the field and
 * parameter in each body. If either accessor is complex (it does more than a bare read or write,
 * or it handles a long or double), the unsynchronized one is flagged to gain the keyword; if both
 * are plain, the synchronized one is flagged to lose it. Each violation carries replacement start,
 * end and text for a source edit.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AuditViolationImpl;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.util.CharacterRange;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.assist.eclipse.analysis.util.ASTNodeUtilities;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.Assignment;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.IfStatement;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.SimpleName;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.Statement;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;

public class AccessorsShouldBeSynchronizedAuditRule extends CompilationUnitAuditRule {

	public Analyzer createAnalyzer(AnalysisContext context) {
		// The rule itself is passed as the analysis item, so each analyzer reports against the
		// rule that created it.
		return new AccessorsShouldBeSynchronizedCodeAuditor(this,context,this);
	}
	
	public static class AccessorsShouldBeSynchronizedCodeAuditor extends SimpleViolationCodeAuditor {
		/**
		 * Reported on the unsynchronized accessor, with a fix that inserts the keyword.
		 */
		private static final String VIOLATION_ID_ACCESSOR_SHOULD_BE_SYNCHRONIZED = "com.lanrivia.eclipse.analysis.audit.accessorsShouldBeSynchronized.should"; //$NON-NLS-1$
		/**
		 * Reported on the synchronized accessor, with a fix that deletes the keyword.
		 */
		private static final String VIOLATION_ID_ACCESSOR_SHOULD_NOT_BE_SYNCHRONIZED = "com.lanrivia.eclipse.analysis.audit.accessorsShouldBeSynchronized.shouldNot"; //$NON-NLS-1$
		
		final AccessorsShouldBeSynchronizedAuditRule rule;

		public AccessorsShouldBeSynchronizedCodeAuditor(
			AccessorsShouldBeSynchronizedAuditRule rule,
			AnalysisContext context, AnalysisItem item) {
			super(context,item);
			this.rule = rule;
		}
		
		/*
		 * @see ASTVisitor#visit(TypeDeclaration)
		 */
		public boolean visit(TypeDeclaration node) {
			MethodDeclaration[] methods = node.getMethods();
			// Holds the accessors already paired, so each pair is judged once; contains compares
			// against the same AST node objects taken from the methods array.
			List checked = new LinkedList();
			for (int i = 0; i < methods.length; i++) {
				MethodDeclaration tmp = methods[i];
				if (!checked.contains(tmp)) {
					String methodsName = tmp.getName().getIdentifier();
					MethodDeclaration getter = null, setter = null;
					String fieldsName = ""; // for example: Isbn, Name.. //$NON-NLS-1$
					boolean getterSynchronized = false;
					boolean setterSynchronized = false;
					if (isGetter(tmp)) {
						getter = tmp;
						// isX getters strip two letters and getX getters strip three, so isActive
						// gives Active and getIsbn gives Isbn.
						if (methodsName.startsWith("is")) { //$NON-NLS-1$
							fieldsName = methodsName.substring(2);
						} else {
							fieldsName = methodsName.substring(3);
						}
						setter = getGetterOrSetter(methods, false, fieldsName);
						getterSynchronized = Modifier.isSynchronized(getter.getModifiers());
						// With no partner the two flags are made equal, which lands in one of the
						// empty branches below, so a lone accessor is never flagged.
						if (setter == null) {
							setterSynchronized = getterSynchronized;
						} else {
							setterSynchronized = Modifier.isSynchronized(setter.getModifiers());
						}
					} else if (isSetter(tmp)) {
						setter = tmp;
						fieldsName = methodsName.substring(3);
						getter =
							getGetterOrSetter(
								methods,
								true,
								fieldsName);
						setterSynchronized = Modifier.isSynchronized(setter.getModifiers());
						if (getter == null) {
							getterSynchronized = setterSynchronized;
						} else {
							getterSynchronized = Modifier.isSynchronized(getter.getModifiers());
						}
					}
					// Both synchronized or both not means the pair agrees and nothing is reported.
					// Past this test both getter and setter are non-null, because a missing
					// partner would have made the flags equal.
					if (getterSynchronized && setterSynchronized) {
					} else if (!getterSynchronized && !setterSynchronized) {
					} else {
						boolean isComplexGetter = false, isComplexSetter = false;
						// work with getter.
						Type typeOfRetOfGetter = 
							ASTNodeUtilities.getReturnType(getter);
						// A long or double return makes the getter complex whatever its body does.
						isComplexGetter = isComplexGetter(getter, fieldsName) || 
							isLongOrDouble(typeOfRetOfGetter.resolveBinding());
						List settersParams = setter.parameters();
						// isSetter accepts only one parameter, so this test always passes for
						// setters that reach here.
						if (settersParams.size() == 1) {
							
							SingleVariableDeclaration elem =
								(SingleVariableDeclaration) settersParams.get(0);
							
							IVariableBinding varBind = elem.resolveBinding();
							
							// Without a binding the parameter type is unknown. The continue also
							// skips the checked.add lines, so the pair is evaluated again when the
							// loop reaches the partner.
							if (varBind == null)
								continue;
							
							ITypeBinding typeBind = varBind.getType();
							
							isComplexSetter = 
								isComplexSetter(
									setter, 
									fieldsName, 
									elem.getName().getIdentifier())
								|| isLongOrDouble(typeBind);
							
						}
						// Getter synchronized, setter not: complexity on either side asks for the
						// setter to be synchronized too, and when both are plain the getter's
						// keyword is flagged for removal instead.
						if (getterSynchronized) {
							if (isComplexGetter || isComplexSetter) {
								// Both branches build the same violation on the setter; the split
								// only records which side was complex.
								if (!isComplexGetter && isComplexSetter) {
									
									SimpleName nameOfNode = setter.getName();
									int startPosition = nameOfNode.getStartPosition();
									int endPosition = startPosition + nameOfNode.getLength();
									
									CharacterRange range = getRangeOfVisibilityModifier(setter);
									AuditViolationImpl violation = 
										new AuditViolationImpl(
											VIOLATION_ID_ACCESSOR_SHOULD_BE_SYNCHRONIZED,
											getContext(),
											startPosition,
											endPosition,
											EMPTY_PARAMETERS);
									
									// The fix is a pure insertion, with end one less than start in
									// the inclusive convention, so an end index of 40 gives start
									// 40 and end 39 and replaces nothing. After a visibility
									// modifier the text is " synchronized"; without one it is
									// "synchronized " with its own trailing space.
									startPosition = range.getEndIndex();
									violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
									violation.setResolutionParameter("replacementEnd",new Integer(startPosition - 1)); //$NON-NLS-1$
									String stringToInsert = ""; //$NON-NLS-1$
									if (range.isEmpty())
										stringToInsert = "synchronized "; //$NON-NLS-1$
									else
										stringToInsert = " synchronized"; //$NON-NLS-1$
									violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
									
									addViolation(violation);
								} else if (isComplexGetter) {

									SimpleName nameOfNode = setter.getName();
									int startPosition = nameOfNode.getStartPosition();
									int endPosition = startPosition + nameOfNode.getLength();
									
									CharacterRange range = getRangeOfVisibilityModifier(setter);
									AuditViolationImpl violation = 
										new AuditViolationImpl(
											VIOLATION_ID_ACCESSOR_SHOULD_BE_SYNCHRONIZED,
											getContext(),
											startPosition,
											endPosition,
											EMPTY_PARAMETERS);
									
									startPosition = range.getEndIndex();
									violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
									violation.setResolutionParameter("replacementEnd",new Integer(startPosition - 1)); //$NON-NLS-1$
									String stringToInsert = ""; //$NON-NLS-1$
									if (range.isEmpty())
										stringToInsert = "synchronized "; //$NON-NLS-1$
									else
										stringToInsert = " synchronized"; //$NON-NLS-1$
									violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
									
									addViolation(violation);
								}
							} else if (!isComplexGetter && !isComplexSetter) {
								// Both accessors are plain, so the getter's lock adds nothing and
								// the violation sits on the getter's name.
								SimpleName nameOfNode = getter.getName();
								int startPosition = nameOfNode.getStartPosition();
								int endPosition = startPosition + nameOfNode.getLength();
								
								CharacterRange range = getRangeOfVisibilityModifier(getter);
								AuditViolationImpl violation = 
									new AuditViolationImpl(
										VIOLATION_ID_ACCESSOR_SHOULD_NOT_BE_SYNCHRONIZED,
										getContext(),
										startPosition,
										endPosition,
										EMPTY_PARAMETERS);
								
								// getSynchronizedModifier cannot return null here because
								// getterSynchronized is true on this path.
								startPosition = getSynchronizedModifier(getter).getStartPosition();
								// The removal spans the keyword "synchronized" and the space after
								// it, the end inclusive, so a keyword at 7 gives the range 7 to 19.
								endPosition = startPosition + "synchronized".length(); //$NON-NLS-1$
								violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
								violation.setResolutionParameter("replacementEnd",new Integer(endPosition)); //$NON-NLS-1$
								String stringToInsert = ""; //$NON-NLS-1$
								if (!range.isEmpty())
									stringToInsert = "";   //$NON-NLS-1$
								violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
								addViolation(violation);
							}
						} else if (setterSynchronized) {
							if (isComplexSetter || isComplexGetter) {
								if (!isComplexSetter && isComplexGetter) {
													
									// The violation is placed on the getter's name, since the
									// getter is the method to change.
									SimpleName nameOfNode = getter.getName();
									int startPosition = nameOfNode.getStartPosition();
									int endPosition = startPosition + nameOfNode.getLength();
									
									CharacterRange range = getRangeOfVisibilityModifier(getter);
									AuditViolationImpl violation = 
										new AuditViolationImpl(
											VIOLATION_ID_ACCESSOR_SHOULD_BE_SYNCHRONIZED,
											getContext(),
											startPosition,
											endPosition,
											EMPTY_PARAMETERS);
									
									startPosition = range.getEndIndex();
									violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
									violation.setResolutionParameter("replacementEnd",new Integer(startPosition - 1)); //$NON-NLS-1$
									String stringToInsert = ""; //$NON-NLS-1$
									if (range.isEmpty())
										stringToInsert = "synchronized "; //$NON-NLS-1$
									else
										stringToInsert = " synchronized"; //$NON-NLS-1$
									violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
									
									addViolation(violation);
								} else if (isComplexSetter) {
									// Same violation as the branch above; only the reason for
									// reaching it differs.
									SimpleName nameOfNode = getter.getName();
									int startPosition = nameOfNode.getStartPosition();
									int endPosition = startPosition + nameOfNode.getLength();
									
									CharacterRange range = getRangeOfVisibilityModifier(getter);
									AuditViolationImpl violation = 
										new AuditViolationImpl(
											VIOLATION_ID_ACCESSOR_SHOULD_BE_SYNCHRONIZED,
											getContext(),
											startPosition,
											endPosition,
											EMPTY_PARAMETERS);
									
									startPosition = range.getEndIndex();
									violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
									violation.setResolutionParameter("replacementEnd",new Integer(startPosition - 1)); //$NON-NLS-1$
									String stringToInsert = ""; //$NON-NLS-1$
									if (range.isEmpty())
										stringToInsert = "synchronized "; //$NON-NLS-1$
									else
										stringToInsert = " synchronized"; //$NON-NLS-1$
									violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
									
									addViolation(violation);
								}
							} else if (!isComplexSetter && !isComplexGetter) {
								// Both are plain, so the setter is flagged and its keyword
								// removed.
								SimpleName nameOfNode = setter
									.getName();
								int startPosition = nameOfNode.getStartPosition();
								int endPosition = startPosition + nameOfNode.getLength();
								
								CharacterRange range = getRangeOfVisibilityModifier(setter);
								AuditViolationImpl violation = 
									new AuditViolationImpl(
										VIOLATION_ID_ACCESSOR_SHOULD_NOT_BE_SYNCHRONIZED,
										getContext(),
										startPosition,
										endPosition,
										EMPTY_PARAMETERS);
								
								// Same removal span as for the getter: the keyword plus the
								// following space.
								startPosition = getSynchronizedModifier(setter).getStartPosition();
								endPosition = startPosition + "synchronized".length(); //$NON-NLS-1$
								violation.setResolutionParameter("replacementStart",new Integer(startPosition)); //$NON-NLS-1$
								violation.setResolutionParameter("replacementEnd",new Integer(endPosition)); //$NON-NLS-1$
								String stringToInsert = ""; //$NON-NLS-1$
								if (!range.isEmpty())
									stringToInsert = ""; //$NON-NLS-1$
								violation.setResolutionParameter("replacementText",stringToInsert); //$NON-NLS-1$
								
								addViolation(violation);
							}
						}
					}
					// Records both halves so the partner is skipped when the loop reaches it; for
					// a method that is neither accessor both are null, which only adds null
					// entries to the list.
					checked.add(getter);
					checked.add(setter);
				}
			}
			checked.clear();
			// Returning true lets the visitor descend, so member types reach this method as their
			// own TypeDeclaration.
			return true;
		}
		/**
		 * A getter is a parameterless "getX" returning non-void, or "isX" returning boolean. The
		 * letter after the prefix must be upper case, so "getaway" and "issue" do not match.
		 * A method without a body never qualifies.
		 */
		private boolean isGetter(MethodDeclaration method) {
			String name = method.getName().getIdentifier();
			Type returnType =
				ASTNodeUtilities.getReturnType(method);
			
			if(name.startsWith("get")) { //$NON-NLS-1$
				
				// The length test comes before charAt, so a bare "get" returns false instead of
				// throwing.
				if(name.length() < 4 || 
					!Character.isUpperCase(name.charAt(3))) {
					return false;
				}
				
				if(ASTNodeUtilities.isVoid(returnType))
					return false;
			} else if(name.startsWith("is")) { //$NON-NLS-1$
				
				if(name.length() < 3 || 
					!Character.isUpperCase(name.charAt(2))) {
					return false;
				}
				
				if(!ASTNodeUtilities.isBoolean(returnType))
					return false;
			} else {
				return false;
			}
			
			if(!method.parameters().isEmpty() || method.getBody() == null)
				return false;
			
			return true;
		}
		
		/**
		 * A setter is setX with an upper-case X, a void return, one parameter, a body, and an
		 * assignment somewhere in that body whose right side is exactly the parameter name.
		 * "this.isbn = isbn;" qualifies, while "isbn = isbn.trim();" alone does not.
		 */
		private boolean isSetter(MethodDeclaration method) {
			String methodName = method.getName().getIdentifier();
			if(methodName.length() < 4 || 
				!methodName.startsWith("set") || //$NON-NLS-1$
				!Character.isUpperCase(methodName.charAt(3))) {
				return false;
			}
			
			if(!ASTNodeUtilities.isVoid(
				ASTNodeUtilities.getReturnType(method)))
				return false;
			
			if(method.parameters().size() != 1)
				return false;
			
			// The cast holds because the size test above guarantees exactly one parameter.
			String parameterName =
				((SingleVariableDeclaration) method.parameters().get(0)).getName().getIdentifier();
			
			org.eclipse.jdt.core.dom.Block body = method.getBody();
			if(body == null)
				return false;
			
			List statements = body.statements();
			int statementCount = statements.size();
			// Each top-level statement is handed to isContainAssignment, which recurses into if
			// statements and blocks.
			for(int i = 0; i < statementCount; i++) {
				if(isContainAssignment((Statement) statements.get(i), parameterName))
					return true;
			}
			
			return false;
		}
		
		/**
		 * Compound forms such as "x += p" also match, since they are Assignment nodes too. The
		 * right side is compared by its printed text, so "(p)" or a cast does not match. Loops,
		 * try and other statement kinds return false without looking inside.
		 */
		private boolean isContainAssignment(
			Statement statement,
			String parameterName) {
			
			if(statement instanceof ExpressionStatement) {
				Expression expression =
					((ExpressionStatement) statement).getExpression();
				if(expression instanceof Assignment) {
					if(((Assignment) expression).getRightHandSide().toString().equals(parameterName))
						return true;
				}
			} else if(statement instanceof IfStatement) {
				IfStatement ifStatement = (IfStatement) statement;
				Statement thenStatement = ifStatement.getThenStatement();
				// The else branch may be null; the recursive call then matches no instanceof test
				// and falls through to false.
				Statement elseStatement = ifStatement.getElseStatement();
				if(isContainAssignment(thenStatement, parameterName) ||
					isContainAssignment(elseStatement, parameterName)) {
					return true;
				}
			} else if(statement instanceof Block) {
				List statements = ((Block) statement).statements();
				if(statements != null) {
					for(int i = 0; i < statements.size(); i++) {
						if(isContainAssignment(
							(Statement) statements.get(i),parameterName))
							return true;
					}
				} else {
					return false;
				}
			}
				
			return false;
		}

		// returns null if no matching accessor exists
		private MethodDeclaration getGetterOrSetter(
			MethodDeclaration[] methods,
			boolean isSetter,
			String field) {
			// find the matching getter or setter
			for (int i = 0; i < methods.length; i++) {
				MethodDeclaration tmp = methods[i];
				// Only methods that pass the accessor tests are compared by name, so a getX with
				// parameters is never paired.
				if (isGetter(tmp) && isSetter) {
					String nameOfMethod = tmp.getName().getIdentifier();
					// The whole name after the prefix must match, so "Name" matches getName and
					// isName, but not getNameList.
					if (nameOfMethod.equals("get" + field) //$NON-NLS-1$
						|| nameOfMethod.equals("is" + field)) { //$NON-NLS-1$
						return tmp;
					}
				} else if (isSetter(tmp) && !isSetter) {
					String nameOfMethod = tmp.getName().getIdentifier();
					if (nameOfMethod.equals("set" + field)) { //$NON-NLS-1$
						return tmp;
					}
				}
			}
			return null;
		}

		/**
		 * The synchronized keyword among the modifiers of a method known to be synchronized,
		 * wherever it stands among them.
		 */
		private Modifier getSynchronizedModifier(MethodDeclaration method) {
			// The modifiers list also holds annotations, hence the instanceof test before the
			// cast.
			List modifiers = method.modifiers();
			for (int i = 0; i < modifiers.size(); i++) {
				Object modifier = modifiers.get(i);
				if (modifier instanceof Modifier && ((Modifier) modifier).isSynchronized())
					return (Modifier) modifier;
			}
			return null;
		}

		/**
		 * A getter is complex when the field name occurs more than once in its body. For Isbn the
		 * name sought is isbn: "return isbn;" counts 1 and is plain, while "return isbn == null ?
		 * "" : isbn;" counts 2 and is complex. Any identifier spelled the same, such as a local
		 * variable, counts too.
		 */
		private boolean isComplexGetter(
			MethodDeclaration node,
			String fieldsName) {
			// MethodDeclaration node - equivalent getter
			AccessorBodyAuditor visitor = new AccessorBodyAuditor(this, context, item);
			String nameOfField = formatFieldName(fieldsName);
			visitor.setSetter(false);
			visitor.setFieldName(nameOfField);
			visitor.charge();
			// isGetter rejects methods without a body, so body is non-null here.
			Block body = node.getBody(); // getter's body;
			body.accept(visitor);
			if (visitor.isComplex())
				return true;
			return false;
		}

		/**
		 * A setter is complex when field and parameter names together occur more than twice.
		 * "this.isbn = isbn;" and "isbn = value;" each count 2 and are plain, while "if (value !=
		 * null) isbn = value;" counts 3. The parameter's declaration lies outside the body and is
		 * not counted.
		 */
		private boolean isComplexSetter(
			MethodDeclaration node,
			String fieldsName,
			String paramName) {
			// MethodDeclaration node - equivalent setter
			AccessorBodyAuditor visitor = new AccessorBodyAuditor(this, context, item);
			String nameOfField = formatFieldName(fieldsName);
			visitor.setSetter(true);
			visitor.setFieldName(nameOfField);
			visitor.setParameterName(paramName);
			visitor.charge();
			Block body = node.getBody(); // setter's body;
			body.accept(visitor);
			if (visitor.isComplex())
				return true;
			return false;
		}
		/**
		 * Lower-cases only the first letter, so Isbn gives isbn and URL gives uRL. The name is
		 * never empty here because both accessor tests demand a letter after the prefix.
		 */
		private String formatFieldName(String fieldsName) {
			return
				String.valueOf(fieldsName.substring(0, 1).toLowerCase())
				+ fieldsName.substring(1);
		}
		
		/**
		 * In the Java memory model, writes to non-volatile long and double values need not be
		 * atomic, so accessors of these types count as complex.
		 */
		private boolean isLongOrDouble(ITypeBinding typeBind) {
		
			if(!ITypeBindingUtilities.isLong(typeBind) &&
				!ITypeBindingUtilities.isDouble(typeBind)) {
				return false;
			}
			
			return true;
		}
		
	/*
	 * Counts references to the field (and, for setters, the parameter) to decide
	 * whether an accessor does more than a plain read or assignment.
	 */
		private static class AccessorBodyAuditor extends SimpleViolationCodeAuditor {

			private boolean isSetter;
			private String fieldName;
			private String parameterName;
			/**
			 * Number of matching identifiers seen since the last charge.
			 */
			private long counter;

			final AccessorsShouldBeSynchronizedCodeAuditor auditor;
			
			public AccessorBodyAuditor(
				AccessorsShouldBeSynchronizedCodeAuditor auditor,
				AnalysisContext context,
				AnalysisItem item) {
				
				super(context,item);
				
				this.auditor = auditor;
				
				// Defaults match nothing useful until the setters below are called; callers set
				// the mode and names before the walk.
				counter = 0;
				fieldName = ""; //$NON-NLS-1$
				parameterName = ""; //$NON-NLS-1$
				isSetter = false;
			}
			
			public void setFieldName(String fieldName) {
				this.fieldName = fieldName;
			}
			
			public void setParameterName(String parameterName) {
				this.parameterName = parameterName;
			}
			
			public void setSetter(boolean isSetter) {
				this.isSetter = isSetter;
			}
			
			/**
			 * Must run before each body is visited so counts from an earlier walk do not carry
			 * over.
			 */
			public void charge() {
				counter = 0;
			}
			
			/*
			 * @see ASTVisitor#visit(SimpleName)
			 */
			public boolean visit(SimpleName node) {
				// With one or condition, an identifier shared by the field and the parameter is
				// counted once per occurrence, not twice.
				if (isSetter) {
					if (node
						.getIdentifier()
						.equals(fieldName)
						|| node.getIdentifier().equals(parameterName)) {
						counter++;
					}
				}
				if (!isSetter) {
					if (node.getIdentifier().equals(fieldName)) {
						counter++;
					}
				}
				// Returning true keeps descending, so names nested deep in expressions are counted
				// too.
				return true;
			}
			
			/**
			 * A getter may mention the field once, to read it. A setter may mention names twice,
			 * once for the field written and once for the parameter read.
			 */
			public boolean isComplex() {
				if (!isSetter) {
					if (counter > 1) {
						return true;
					} else {
						return false;
					}
				} else {
					if (counter > 2) {
						return true;
					} else {
						return false;
					}
				}
			}
		}	
	}
}
