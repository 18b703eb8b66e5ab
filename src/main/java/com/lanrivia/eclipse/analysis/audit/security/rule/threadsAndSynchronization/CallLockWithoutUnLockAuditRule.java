/*
 * Reports java.util.concurrent.locks.Lock misuse: a lock() with no unlock() on the same receiver,
 * and, outside any try, a lock() or unlock() not directly followed by a try statement or another
 * such call. Per method, CallLockWithoutUnLockCodeAuditor points one reused MethodBodyAnalyser at
 * the body, which walks each block's statements in order and records Lock calls made directly in
 * that body into shared lists. Each try body gets a fresh MethodBodyAnalyser sharing those lists.
 * After that, unlocks anywhere in the finally block are matched against pending locks, and with no
 * finally every pending lock is reported. Receivers match by source text.
 */
package com.lanrivia.eclipse.analysis.audit.security.rule.threadsAndSynchronization;

import com.lanrivia.assist.eclipse.analysis.audit.core.AbstractAuditRule;
import com.lanrivia.assist.eclipse.analysis.audit.rule.CompilationUnitAuditRule;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisContext;
import com.lanrivia.assist.eclipse.analysis.engine.core.AnalysisItem;
import com.lanrivia.assist.eclipse.analysis.engine.core.Analyzer;
import com.lanrivia.eclipse.analysis.audit.security.rule.SimpleViolationCodeAuditor;
import com.lanrivia.eclipse.analysis.utilities.binding.ITypeBindingUtilities;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.Block;
import org.eclipse.jdt.core.dom.ExpressionStatement;
import org.eclipse.jdt.core.dom.IMethodBinding;
import org.eclipse.jdt.core.dom.ITypeBinding;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.MethodInvocation;
import org.eclipse.jdt.core.dom.TryStatement;

/**
 * The class CallLockWithoutUnLockAuditRule
 */
public class CallLockWithoutUnLockAuditRule extends CompilationUnitAuditRule {

    /**
     * Used for every report in this rule: unmatched locks as well as Lock calls not directly
     * followed by a try or another Lock call.
     */
    private static final String LOCK_VIOLATION_ID = "com.lanrivia.assist.eclipse.callLockWithoutUnlock.call";
    
    public Analyzer createAnalyzer(AnalysisContext context) {
        return new CallLockWithoutUnLockCodeAuditor(this, context, this);
    }

    /**
     * CallLockWithoutUnLockCodeAuditor
     */
    public static class CallLockWithoutUnLockCodeAuditor extends SimpleViolationCodeAuditor {
        
        /**
         * One analyser serves every method of the compilation unit; endVisit resets its lists so
         * locks from one method are never matched with unlocks of the next.
         */
        private MethodBodyAnalyser methodAnalyser;

        public CallLockWithoutUnLockCodeAuditor(CallLockWithoutUnLockAuditRule rule, AnalysisContext context,
                AnalysisItem item) {
            super(context, item);

            methodAnalyser = new MethodBodyAnalyser(rule, context, item);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public boolean visit(MethodDeclaration node) {
            Block body = node.getBody();
            if (body == null) {
                return true;
            }
            // Must be set before accept, since visit(Block) compares against it; Lock calls in
            // nested blocks other than try bodies are walked but not recorded.
            methodAnalyser.setParentNode(node.getBody());
            body.accept(methodAnalyser);
            // Returning true lets the walk reach methods of local or anonymous classes, which
            // re-point the shared analyser at their own bodies.
            return true;
        }
        
    	@SuppressWarnings("synthetic-access")
		public void endVisit(MethodDeclaration node)
    	{
    		methodAnalyser.clearLock();
    		methodAnalyser.clearUnLock();
    		methodAnalyser.setFinallyBlock(false);
    	}

    }

    /**
     * MethodBodyAnalyser
     */
    public static class MethodBodyAnalyser extends SimpleViolationCodeAuditor {

    	/**
    	 * A call counts only if ITypeBindingUtilities.isType accepts its declaring class for this
    	 * name and its method name equals lock or unlock exactly, so tryLock and lockInterruptibly
    	 * are ignored.
    	 */
    	private static final String TYPE_NAME = "java.util.concurrent.locks.Lock";
    	private static final String LOCK_NAME = "lock";
    	private static final String UNLOCK_NAME = "unlock";
        /**
         * Lock calls still awaiting a matching unlock; a nested try analyser receives this same
         * list and changes it in place.
         */
        private LinkedList locks;
        private LinkedList unLocks;
        /**
         * Only the calls this instance recorded itself; after a try the parent analyser removes
         * them from its locks and unLocks.
         */
        private LinkedList locksOfCurrentTry;
        private LinkedList unLocksOfCurrentTry;
        private boolean finallyBlock;
        /**
         * The block whose direct statements are recorded; it is null until setParentNode is
         * called.
         */
        private ASTNode parentNode;
        private CatchClauseAnalyser catchAnalyser;
        private final CallLockWithoutUnLockAuditRule rule;
        
        public MethodBodyAnalyser(CallLockWithoutUnLockAuditRule rule, AnalysisContext context, AnalysisItem item)
        {
        	super(context, item);
        	this.rule = rule;
        	parentNode = null;
        	locks = new LinkedList();
            unLocks = new LinkedList();
            locksOfCurrentTry = new LinkedList();
            unLocksOfCurrentTry = new LinkedList();
            catchAnalyser = new CatchClauseAnalyser(this, context, item);
            finallyBlock = false;
        }
        
        public void clearLock()
        {
        	locks.clear();
        }
        
        public void clearUnLock()
        {
        	unLocks.clear();
        }
        
        @Override
		@SuppressWarnings("synthetic-access")
		public boolean visit(Block node)
        {
            // Runs for parentNode and, because it returns true, for every nested block but a try
            // body, which its own analyser checks.
            // addLockOrUnLock and isValidNext accept only statements whose block is parentNode.
            if(node != parentNode && node.getLocationInParent() == TryStatement.BODY_PROPERTY)
            	return false;
            // Every statement of this block is handled here before the walk descends into its
            // children, so nested blocks see the lists as this loop left them.
            List stats = node.statements();
            for(int i = 0; i < stats.size(); i++)
            {
				ASTNode tmp = (ASTNode)stats.get(i);
				if(tmp instanceof ExpressionStatement)
                {
			        ExpressionStatement exprStat = (ExpressionStatement)tmp;
					if(exprStat.getExpression() instanceof MethodInvocation)
			        {
			        	MethodInvocation invoc = (MethodInvocation)exprStat.getExpression(); 
			        	// With no predecessor the call itself is passed as prev, which isValidNext
			        	// rejects, so an unlock that opens a block is never recorded.
			        	if(i == 0)
			        		addLockOrUnLock(invoc, invoc);
			        	else
			        		addLockOrUnLock(invoc, (ASTNode)stats.get(i - 1));
			        	// At a block's last call each pending lock needs an unlock on the same
			        	// receiver, so work(); l.lock(); reports l.lock() here, unless parentNode
			        	// is a try body, whose locks wait for the finally check instead.
			        	if(!(i + 1 < stats.size()))
			        	{
			        		boolean compLists = compareLists(locks, unLocks);
			        		if(!(parentNode.getParent() instanceof TryStatement) && !compLists)
			        		{		
		            			createViolationInAnalyzer(locks, unLocks);
			        		}

                    	}
			        	else
			        	{
			        		ASTNode tmpNext = (ASTNode)stats.get(i + 1);
			        		// Outside any try, a Lock call in parentNode must be directly followed
			        		// by a try or another Lock call there, else it is reported and dropped
			        		// from locks. For l.lock(); work(); l.unlock(); the lock is reported
			        		// at i = 0, and the unlock is never recorded because work() precedes
			        		// it.
			        		if(!isTryBlock(exprStat) && (tmpNext == null || (!isValidNext(tmpNext))))
			        		{
			        			if(isValidNext(tmp))
			        			{
			        				createViolation(invoc, LOCK_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
			        				locks.remove(invoc);
			        			}
			        		}
                		}
     
			        }
				}
				else
				if(tmp instanceof TryStatement)
				{
					// analyse the try body separately, then check its locks against the unlocks in finally
					TryStatement trySt = (TryStatement)tmp;							
					Block body = trySt.getBody();
					if(body != null)
					{
						// The fresh analyser shares locks and unLocks, so locks taken before the
						// try can be matched by its finally; its own current-try lists show which
						// entries it added.
						MethodBodyAnalyser bodyAnalyser = new MethodBodyAnalyser(rule, context, item);
						bodyAnalyser.setLocks(locks);
						bodyAnalyser.setUnLocks(unLocks);
						bodyAnalyser.setParentNode(body);
						body.accept(bodyAnalyser);
						locks = bodyAnalyser.getLocks();
						unLocks = bodyAnalyser.getUnLocks();
						List cLocks = bodyAnalyser.getLocksOfCurrentTry();
						List cUnLocks = bodyAnalyser.getUnLocksOfCurrentTry();
						Block bl = trySt.getFinally();
						boolean compLists = false;
						if(bl != null)
						{
							finallyBlock = true;
							// catchAnalyser gets unLocks itself, not a copy: the finally unlocks
							// are appended to unLocks, getCatchUnlocks snapshots the result, and
							// clearList then empties unLocks.
							catchAnalyser.setCatchUnlocks(unLocks);
							// Collects every Lock.unlock under the finally block at any depth, not
							// only its direct statements.
							bl.accept(catchAnalyser);
							LinkedList catchUnlocks = catchAnalyser.getCatchUnlocks();
							catchAnalyser.clearList();
							// E.g. locks [l.lock(), m.lock()] against finally unlocks
							// [l.unlock()]: the lists differ, so m.lock() is reported and removed,
							// then deleteCheckedLocks removes l.lock().
							compLists = compareLists(locks, catchUnlocks);
							if(!compLists)
								createViolationInAnalyzer(locks, catchUnlocks);
							deleteCheckedLocks(locks, catchUnlocks);
						}
						else
						{
							// Without a finally, each pending lock is reported, including any
							// taken before this try, and the list is emptied.
							if(locks.size() != 0)
							{
								for(int j = 0; j < locks.size(); j++)
									createViolation((MethodInvocation)locks.get(j), LOCK_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
								locks.clear();
							}
						}
						// Whatever the try body recorded leaves the shared lists here, matched or
						// not, so the enclosing block does not check it again.
						locks.removeAll(cLocks);
						unLocks.removeAll(cUnLocks);
					}
				}
       		}	
        	
            return true;
        }
        
        /**
         * Removes from l each lock whose receiver text equals that of any unlock in u, with the
         * same receiver rule as isBelongsTo.
         */
        private void deleteCheckedLocks(LinkedList l, LinkedList u)
        {
        	for(int i = 0; i < u.size(); i++)
        	{        	
            	String label = String.valueOf(((MethodInvocation)u.get(i)).getExpression());
            	for(int j = 0; j < l.size(); j++)
            	{
            		MethodInvocation tmp = (MethodInvocation)l.get(j);
            		// remove(j--) steps back so the element shifted into slot j is examined next.
            		if(label.equals(String.valueOf(tmp.getExpression())))
            			l.remove(j--);
            	}
        	}
        }
        
        /**
         * True when any ancestor at any depth is a TryStatement, so statements in catch or finally
         * blocks, or in blocks nested inside a try, count too.
         */
        private boolean isTryBlock(ASTNode node)
        {
        	for(ASTNode tmp = node.getParent(); tmp != null; tmp = tmp.getParent())
        	{
	        	if(tmp instanceof TryStatement)
	        		return true; 
        	}	
        	return false;
        }
        
        /**
         * True for a try statement, or for a statement that is a resolved Lock.lock or Lock.unlock
         * call whose block is parentNode; false for anything else.
         */
        private boolean isValidNext(ASTNode node)
        {
        	if(node instanceof ExpressionStatement)
    		{
    			if(((ExpressionStatement)node).getExpression() instanceof MethodInvocation)
    			{
    				MethodInvocation invoc = (MethodInvocation)((ExpressionStatement)node).getExpression();
    				IMethodBinding methodBinding = invoc.resolveMethodBinding();
    				if(methodBinding == null)
    					return false;
    				ITypeBinding classType = invoc.resolveMethodBinding().getDeclaringClass();
    				if(classType == null)
    				{
    					return false;
    				}
    				else
    					if(ITypeBindingUtilities.isType(classType, TYPE_NAME))
    					{
    						if(methodBinding.getName().equals(LOCK_NAME))
    						{
    							if(node.getParent().equals(parentNode))
    								return true;
    						}
    						else
    						if(methodBinding.getName().equals(UNLOCK_NAME))
    						{
    							if(node.getParent().equals(parentNode))
    								return true;
    						}
    					}
    			}
    		}
    		if(node instanceof TryStatement)
    			return true;
    		
    		return false;	
        }
        
        /**
         * Records a Lock call made directly in parentNode: a lock always, an unlock only when prev
         * passes isValidNext; an unresolved binding is reported as incomplete and records nothing.
         */
        private void addLockOrUnLock(MethodInvocation node, ASTNode prev)
        {
        	IMethodBinding methodBinding = node.resolveMethodBinding();
			if(methodBinding == null)
			{
				addIncompleteBindingsViolation();
				return;
			}
			
			ITypeBinding classType = methodBinding.getDeclaringClass();
			if(ITypeBindingUtilities.isType(classType, TYPE_NAME))
			{	
				if(methodBinding.getName().equals(LOCK_NAME))
				{
					if(node.getParent().getParent().equals(parentNode))
					{
						locks.add(node);
						locksOfCurrentTry.add(node);
					}
			    }
			    else
			    if(methodBinding.getName().equals(UNLOCK_NAME))
			    {
			    	if(node.getParent().getParent().equals(parentNode))
			    		if(isValidNext(prev))
			    		{
			    			unLocks.add(node);
			    			unLocksOfCurrentTry.add(node);
			    		}
			    }
			}			
        }
        
        public void setParentNode(ASTNode parent)
        {
        	parentNode = parent;
        }
        
        /**
         * Matches by receiver source text. So l.unlock() pairs with any l.lock(), but
         * this.l.unlock() does not pair with l.lock(). A call without a receiver, on a class that is
         * itself a Lock, pairs only with another call without one.
         */
        private boolean isBelongsTo(MethodInvocation node, LinkedList nodes)
        {
        	for(int i = 0; i < nodes.size(); i++)
        	{
        		MethodInvocation tmp = (MethodInvocation)nodes.get(i);
        		if(String.valueOf(node.getExpression()).equals(String.valueOf(tmp.getExpression())))
        			return true;
        	}
        	return false;
        }
        
        /**
         * True when each call in a has one in b with the same receiver text; extras in b are
         * ignored and an empty a gives true. E.g. a [l.lock(), m.lock()] with b [l.unlock()] gives
         * false.
         */
        public boolean compareLists(LinkedList a, LinkedList b)
        {
        	Iterator ia = a.iterator();
        	while(ia.hasNext())
        	{
        		MethodInvocation tmpA = (MethodInvocation)ia.next();
        		boolean flag = false;
        		Iterator ib = b.iterator();
        		while(ib.hasNext())
        		{
        			MethodInvocation tmpB = (MethodInvocation)ib.next();
        			if(String.valueOf(tmpA.getExpression()).equals(String.valueOf(tmpB.getExpression())))
        				flag = true;
        		}
        		if(!flag)
        			return false;
        	}
        	return true;
        }
        
        /**
         * Reports only the locks whose receiver has no unlock in unLocks, and drops them from locks
         * so that no later check reports them again.
         */
        public void createViolationInAnalyzer(LinkedList locks, LinkedList unLocks)
        {
    		if(!compareLists(locks, unLocks))
    		{    			
    			for(int iter = 0; iter < locks.size(); iter++)
    			{
    				MethodInvocation nd = (MethodInvocation)locks.get(iter);
    				if(!isBelongsTo(nd, unLocks))
    				{
    					createViolation(nd, LOCK_VIOLATION_ID, AbstractAuditRule.EMPTY_PARAMETERS);
    					// iter-- keeps the loop on the element shifted into the removed slot.
    					locks.remove(iter--);
    				}
    			}
    		}
        }
        
        /**
         * Collects Lock.unlock calls anywhere under the visited node into catchUnlocks; calls
         * whose binding does not resolve are skipped without a report.
         */
        public static class CatchClauseAnalyser extends SimpleViolationCodeAuditor {

        	@SuppressWarnings("unchecked")
			private LinkedList catchUnlocks;
        	final MethodBodyAnalyser analyser;
            
            public CatchClauseAnalyser(MethodBodyAnalyser analyser, AnalysisContext context, AnalysisItem item)
            {
            	super(context, item);
            	this.analyser = analyser;
            	catchUnlocks = new LinkedList();
            }
            
            @Override
            @SuppressWarnings("synthetic-access")
            public boolean visit(Block node)
            {
            	return true;
            }
            
            @Override
            @SuppressWarnings("synthetic-access")
            public boolean visit(MethodInvocation node)
            {
    			IMethodBinding methodBinding = node.resolveMethodBinding();
    			if(methodBinding == null)
    				return true;
    			ITypeBinding classType = methodBinding.getDeclaringClass();
    			if(ITypeBindingUtilities.isType(classType, MethodBodyAnalyser.TYPE_NAME))
    			{	
					if(methodBinding.getName().equals(MethodBodyAnalyser.UNLOCK_NAME))
					{
						catchUnlocks.add(node);
					}
    			}
    			return true;
            }
        
			@SuppressWarnings("unchecked")
			public LinkedList getCatchUnlocks()
			{
			    // A shallow copy, so clearList does not empty the returned list.
			    return (LinkedList)catchUnlocks.clone();
			}
			
			@SuppressWarnings("unchecked")
			public void setCatchUnlocks(LinkedList catchUnlocks)
			{
			    // Keeps the caller's list itself, so later adds and clearList change the caller's
			    // list.
			    this.catchUnlocks = catchUnlocks;
			}
			
			public void clearList()
			{
				catchUnlocks.clear();
			}
        }
        
        public boolean isFinallyBlock() {
            return finallyBlock;
        }

	        public void setFinallyBlock(boolean finallyBlock) {
	            this.finallyBlock = finallyBlock;
	        }
	
	        @SuppressWarnings("unchecked")
			public LinkedList getLocks()
	        {
	        	// The live list, not a copy; a parent analyser reads it back after a try.
	        	return locks;
	        }
	        
	        @SuppressWarnings("unchecked")
			public LinkedList getUnLocks()
	        {
	        	return unLocks;
	        }
			
			@SuppressWarnings("unchecked")
			public void setLocks(LinkedList locks)
	        {
	        	this.locks = locks;
	        }
	        
			@SuppressWarnings("unchecked")
			public void setUnLocks(LinkedList unLocks)
	        {
	        	this.unLocks = unLocks;
	        }
			
			@SuppressWarnings("unchecked")
			public LinkedList getLocksOfCurrentTry() {
			    return locksOfCurrentTry;
			}
			
			@SuppressWarnings("unchecked")
			public void setLocksOfCurrentTry(LinkedList locksOfCurrentTry) {
			    this.locksOfCurrentTry = locksOfCurrentTry;
			}
			
			@SuppressWarnings("unchecked")
			public LinkedList getUnLocksOfCurrentTry() {
			    return unLocksOfCurrentTry;
			}
			
			@SuppressWarnings("unchecked")
			public void setUnLocksOfCurrentTry(LinkedList unLocksOfCurrentTry) {
			    this.unLocksOfCurrentTry = unLocksOfCurrentTry;
			}
    }
}
