/*
 * Stand-in for the analysis engine's ASTNodeUtilities (the engine cannot be had): the AST and
 * binding look-ups that the rules call, written over the real JDT DOM and Java model.
 */
package com.lanrivia.assist.eclipse.analysis.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.Flags;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.AbstractTypeDeclaration;
import org.eclipse.jdt.core.dom.AnonymousClassDeclaration;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Expression;
import org.eclipse.jdt.core.dom.FieldAccess;
import org.eclipse.jdt.core.dom.FieldDeclaration;
import org.eclipse.jdt.core.dom.IBinding;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.IVariableBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.Modifier;
import org.eclipse.jdt.core.dom.Name;
import org.eclipse.jdt.core.dom.ParenthesizedExpression;
import org.eclipse.jdt.core.dom.PrimitiveType;
import org.eclipse.jdt.core.dom.SingleVariableDeclaration;
import org.eclipse.jdt.core.dom.SuperFieldAccess;
import org.eclipse.jdt.core.dom.Type;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.core.dom.VariableDeclarationFragment;

import com.lanrivia.eclipse.debug.Logger;

public class ASTNodeUtilities {

	/** The type declared in the unit (nested ones included) with this qualified or simple name. */
	public static AbstractTypeDeclaration findTypeDeclaration(CompilationUnit unit, String typeName) {
		List<AbstractTypeDeclaration> types = new ArrayList<AbstractTypeDeclaration>();
		for (Object type : unit.types())
			collectTypes((AbstractTypeDeclaration) type, types);
		for (AbstractTypeDeclaration type : types) {
			ITypeBinding binding = type.resolveBinding();
			if (binding != null ? typeName.equals(binding.getQualifiedName()) : typeName.equals(type.getName().getIdentifier()))
				return type;
		}
		return null;
	}

	private static void collectTypes(AbstractTypeDeclaration type, List<AbstractTypeDeclaration> types) {
		types.add(type);
		for (Object member : type.bodyDeclarations())
			if (member instanceof AbstractTypeDeclaration)
				collectTypes((AbstractTypeDeclaration) member, types);
	}

	/** The method of the nearest supertype (superclasses first, then interfaces) that this one overrides. */
	public static IMethodBinding findOverriddenMethod(IMethodBinding method) {
		if (method == null || method.isConstructor())
			return null;
		ITypeBinding declaring = method.getDeclaringClass();
		List<ITypeBinding> supertypes = new ArrayList<ITypeBinding>();
		for (ITypeBinding type = declaring.getSuperclass(); type != null; type = type.getSuperclass())
			supertypes.add(type);
		collectInterfaces(declaring, supertypes);
		for (ITypeBinding type : supertypes)
			for (IMethodBinding candidate : type.getDeclaredMethods())
				if (method.overrides(candidate))
					return candidate;
		return null;
	}

	private static void collectInterfaces(ITypeBinding type, List<ITypeBinding> result) {
		for (; type != null; type = type.getSuperclass())
			for (ITypeBinding inter : type.getInterfaces())
				if (!result.contains(inter)) {
					result.add(inter);
					collectInterfaces(inter, result);
				}
	}

	/** The method of a supertype of the method's type that the method overrides, from the Java model. */
	public static IMethod findOverriddenMethod(IMethod method) {
		try {
			IType type = method.getDeclaringType();
			if (method.isConstructor() || isStaticOrPrivate(method))
				return null;
			for (IType supertype : type.newSupertypeHierarchy(null).getAllSupertypes(type)) {
				IMethod[] found = supertype.findMethods(method);
				if (found != null)
					for (IMethod candidate : found)
						if (!isStaticOrPrivate(candidate))
							return candidate;
			}
		} catch (JavaModelException e) {
			Logger.log(e);
		}
		return null;
	}

	public static boolean overridesMethod(IMethodBinding method) {
		return findOverriddenMethod(method) != null;
	}

	public static IVariableBinding getVariableBinding(Expression expression) {
		IBinding binding = null;
		if (expression instanceof Name)
			binding = ((Name) expression).resolveBinding();
		else if (expression instanceof FieldAccess)
			binding = ((FieldAccess) expression).resolveFieldBinding();
		else if (expression instanceof SuperFieldAccess)
			binding = ((SuperFieldAccess) expression).resolveFieldBinding();
		else if (expression instanceof ParenthesizedExpression)
			return getVariableBinding(((ParenthesizedExpression) expression).getExpression());
		return binding instanceof IVariableBinding ? (IVariableBinding) binding : null;
	}

	public static ITypeBinding getEnclosingTypeBinding(ASTNode node) {
		for (; node != null; node = node.getParent()) {
			if (node instanceof AbstractTypeDeclaration)
				return ((AbstractTypeDeclaration) node).resolveBinding();
			if (node instanceof AnonymousClassDeclaration)
				return ((AnonymousClassDeclaration) node).resolveBinding();
		}
		return null;
	}

	public static TypeDeclaration getEnclosingTypeDeclaration(ASTNode node) {
		return (TypeDeclaration) getEnclosing(node, TypeDeclaration.class);
	}

	public static MethodDeclaration getEnclosingMethod(ASTNode node) {
		return (MethodDeclaration) getEnclosing(node, MethodDeclaration.class);
	}

	private static ASTNode getEnclosing(ASTNode node, Class<? extends ASTNode> kind) {
		for (node = node == null ? null : node.getParent(); node != null; node = node.getParent())
			if (kind.isInstance(node))
				return node;
		return null;
	}

	/**
	 * The method declared in the type (not inherited) whose key is signature: its name and its
	 * parameter types in JDT's form, e.g. <code>saveState(Qjavax.faces.context.FacesContext;)</code>.
	 */
	public static IMethodBinding findLocalMethod(ITypeBinding type, String signature) {
		if (type == null)
			return null;
		for (IMethodBinding method : type.getDeclaredMethods()) {
			StringBuilder key = new StringBuilder(method.getName()).append('(');
			ITypeBinding[] parameters = method.getParameterTypes();
			for (int i = 0; i < parameters.length; i++) {
				if (i > 0)
					key.append(',');
				key.append(Signature.createTypeSignature(parameters[i].getErasure().getQualifiedName(), false));
			}
			if (key.append(')').toString().equals(signature))
				return method;
		}
		return null;
	}

	/** The Java-model method of the type that the declaration declares. */
	public static IMethod findMethod(IType type, MethodDeclaration declaration) {
		if (type == null)
			return null;
		IMethodBinding binding = declaration.resolveBinding();
		if (binding != null && binding.getJavaElement() instanceof IMethod)
			return (IMethod) binding.getJavaElement();
		String[] parameterTypes = new String[declaration.parameters().size()];
		for (int i = 0; i < parameterTypes.length; i++) {
			SingleVariableDeclaration parameter = (SingleVariableDeclaration) declaration.parameters().get(i);
			String typeName = parameter.getType().toString() + "[]".repeat(parameter.getExtraDimensions()) + (parameter.isVarargs() ? "[]" : "");
			parameterTypes[i] = Signature.createTypeSignature(typeName, false);
		}
		IMethod method = type.getMethod(declaration.getName().getIdentifier(), parameterTypes);
		return method.exists() ? method : null;
	}

	/** The Java element that the declaration (a method, a type or a field's fragment) declares. */
	public static IJavaElement getJavaElement(ICompilationUnit unit, ASTNode node) {
		IBinding binding = null;
		if (node instanceof MethodDeclaration)
			binding = ((MethodDeclaration) node).resolveBinding();
		else if (node instanceof VariableDeclarationFragment)
			binding = ((VariableDeclarationFragment) node).resolveBinding();
		else if (node instanceof AbstractTypeDeclaration)
			binding = ((AbstractTypeDeclaration) node).resolveBinding();
		if (binding != null && binding.getJavaElement() != null)
			return binding.getJavaElement();
		try {
			return unit.getElementAt(node.getStartPosition());
		} catch (JavaModelException e) {
			Logger.log(e);
			return null;
		}
	}

	/** The declaring type, name and parameter types, e.g. <code>java.lang.Object.wait(long)</code>. */
	public static String computeSignature(IMethodBinding method) {
		StringBuilder signature = new StringBuilder(method.getDeclaringClass().getErasure().getQualifiedName());
		signature.append('.').append(method.getName()).append('(');
		ITypeBinding[] parameters = method.getParameterTypes();
		for (int i = 0; i < parameters.length; i++) {
			if (i > 0)
				signature.append(',');
			signature.append(parameters[i].getErasure().getQualifiedName());
		}
		return signature.append(')').toString();
	}

	public static Type getReturnType(MethodDeclaration method) {
		return method.getReturnType2();
	}

	public static boolean isVoid(Type type) {
		return isPrimitive(type, PrimitiveType.VOID);
	}

	public static boolean isBoolean(Type type) {
		return isPrimitive(type, PrimitiveType.BOOLEAN);
	}

	private static boolean isPrimitive(Type type, PrimitiveType.Code code) {
		return type != null && type.isPrimitiveType() && ((PrimitiveType) type).getPrimitiveTypeCode() == code;
	}

	/** The qualified name of the declaration's superclass, or null when it names none. */
	public static String getSuperclassName(TypeDeclaration type) {
		if (type.getSuperclassType() == null)
			return null;
		ITypeBinding binding = type.getSuperclassType().resolveBinding();
		return binding != null ? binding.getErasure().getQualifiedName() : type.getSuperclassType().toString();
	}

	public static FieldDeclaration findFieldDeclaration(TypeDeclaration type, IVariableBinding field) {
		if (type == null || field == null)
			return null;
		for (FieldDeclaration declaration : type.getFields())
			for (Object fragment : declaration.fragments()) {
				IVariableBinding binding = ((VariableDeclarationFragment) fragment).resolveBinding();
				if (binding != null && binding.getVariableDeclaration().isEqualTo(field.getVariableDeclaration()))
					return declaration;
			}
		return null;
	}

	public static boolean isFinal(FieldDeclaration field) {
		return Modifier.isFinal(field.getModifiers());
	}

	private static boolean isStaticOrPrivate(IMethod method) throws JavaModelException {
		return Flags.isStatic(method.getFlags()) || Flags.isPrivate(method.getFlags());
	}
}
