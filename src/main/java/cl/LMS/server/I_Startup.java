/*
 * Runnable startup routine that takes a parameter string and an initialize step, reports when it
 * has finished, and supplies the roster, curriculum and transaction managers.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;

/**
 * I_Startup
 *
 * 
 */

public
interface I_Startup extends Runnable
{
	public
	void setStartParameters(String params);
	
	public
	void initialize() throws LMS_Exception;
	
	public
	boolean isFinished();

        IRosterData getRosterManager();
	ICurriculumData getCurriculumManager();
	ITransactionHandler getTransactionHandler();
}
