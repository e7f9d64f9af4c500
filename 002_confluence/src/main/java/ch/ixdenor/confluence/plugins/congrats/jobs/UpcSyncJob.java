/*
 * Quartz job that runs the injected FieldSyncService's syncFields inside one SAL transaction, and
 * skips the run while Confluence is in read-only access mode.
 */
package ch.ixdenor.confluence.plugins.congrats.jobs;

import ch.ixdenor.confluence.plugins.congrats.services.FieldSyncService;

import com.atlassian.confluence.compat.api.service.accessmode.AccessModeCompatService;
import com.atlassian.quartz.jobs.AbstractJob;
import com.atlassian.sal.api.transaction.TransactionTemplate;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.springframework.beans.factory.annotation.Qualifier;

public class UpcSyncJob extends AbstractJob {

	private final FieldSyncService fieldSyncService;
	private final TransactionTemplate transactionTemplate;

	private AccessModeCompatService accessModeCompatService;

	/**
	 * The Qualifier picks the FieldSyncService bean registered as upcFieldSyncService.
	 */
	public UpcSyncJob(
			@Qualifier("upcFieldSyncService") final FieldSyncService fieldSyncService,
			final TransactionTemplate transactionTemplate,
			final AccessModeCompatService accessModeCompatService) {
		this.fieldSyncService = fieldSyncService;
		this.transactionTemplate = transactionTemplate;
		this.accessModeCompatService = accessModeCompatService;
	}

	@Override
	public void doExecute(final JobExecutionContext jobExecutionContext) throws JobExecutionException {

		// In read-only mode the job returns without syncing, and nothing runs until the scheduler
		// next fires it.
		if (accessModeCompatService.isReadOnlyAccessModeEnabled()) {
			return;
		}

		// The callback's return value is discarded. The template wraps syncFields so that its work
		// runs inside one transaction.
		transactionTemplate.execute(() -> {
			fieldSyncService.syncFields();
			return true;
		});
	}
}
