/*
 * Hands out read or write transactions and takes each one back through releaseTransaction.
 */
package cl.LMS.server;

/**
 * ITransactionHandler
 *
 */

public
interface ITransactionHandler
{
	public ILMS_Transaction getWriteTransaction();
	public ILMS_Transaction getReadTransaction();

	public void releaseTransaction(ILMS_Transaction trans);
}
