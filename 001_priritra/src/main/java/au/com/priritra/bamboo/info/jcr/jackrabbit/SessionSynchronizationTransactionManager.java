package au.com.priritra.bamboo.info.jcr.jackrabbit;

import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.AbstractPlatformTransactionManager;
import org.springframework.transaction.support.DefaultTransactionStatus;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Transaction manager that only turns on transaction synchronization: the JcrTemplates then
 * keep one JCR session per session factory for the whole transactional call, and log it out at
 * its end. Changes are written by the session saves the code makes itself.
 */
public class SessionSynchronizationTransactionManager extends AbstractPlatformTransactionManager {

	private static final long serialVersionUID = 4203118634312570213L;

	@Override
	protected Object doGetTransaction() {
		return new Object();
	}

	@Override
	protected boolean isExistingTransaction(Object transaction) {
		return TransactionSynchronizationManager.isActualTransactionActive();
	}

	/**
	 * Nothing to hold: the bound sessions are suspended with their synchronizations.
	 */
	@Override
	protected Object doSuspend(Object transaction) {
		return null;
	}

	@Override
	protected void doResume(Object transaction, Object suspendedResources) {
	}

	@Override
	protected void doBegin(Object transaction, TransactionDefinition definition) {
	}

	@Override
	protected void doCommit(DefaultTransactionStatus status) {
	}

	@Override
	protected void doRollback(DefaultTransactionStatus status) {
	}

	/**
	 * Nothing to mark: unsaved changes go with the session at the end of the outer call.
	 */
	@Override
	protected void doSetRollbackOnly(DefaultTransactionStatus status) {
	}
}
