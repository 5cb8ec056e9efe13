package cl.LMS.server;

import cl.LMS.exception.LMS_TransactionFailure;

/**
 * Transaction
 *
 */

public
interface ILMS_Transaction
{
	//start a transaction
	public
	void startTransaction() throws LMS_TransactionFailure;
	
	//commit the current transaction
	public
	void commitTransaction();
	
	//abort the current transaction
	public
	void abortTransaction();
}
