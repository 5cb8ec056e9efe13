/*
 * Answers a curriculum-components request: startElement records the curriculum id from an
 * LMS:Curriculum element's id attribute, then handleMessage loads that curriculum and all its
 * units inside one read transaction and wraps them in a GetCurriculumComponents_R. A failure
 * aborts the transaction and returns the error alongside whatever curriculum had been loaded so
 * far.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_TransactionFailure;
import cl.LMS.responses.GetCurriculumComponents_R;
import cl.LMS.responses.LMS_Response;
import cl.common.CL_Curriculum;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class GetCurriculumComponents extends LMS_MessageHandler {

    protected String toDebugString() {
	return toDebugString_Cur( true );
    } // end toDebugString




    protected LMS_Response handleMessage() {

        CL_Curriculum curriculum = null;
	ILMS_Transaction transaction = transaction_handler_d.getReadTransaction();

	try {
	    transaction.startTransaction();

	    curriculum = curriculum_manager_d.loadCurriculum( transaction, curriculum_id_d );

	    // Units are loaded into the curriculum object returned by the previous call, so the
	    // curriculum must be loaded first.
	    curriculum_manager_d.loadAllUnits( transaction, curriculum );
	    
	} catch (LMS_BadCurriculum ex) {
	    transaction.abortTransaction();
	    transaction = null;
	    Logger.log( "BadCurriculum Exception while loading curriculum " + curriculum_id_d + "  including units" );
	    Logger.log( ex );

	    // curriculum is still null here if loadCurriculum itself threw; it holds the loaded
	    // curriculum when only loadAllUnits failed.
	    return new GetCurriculumComponents_R( message_type_d, curriculum, ex );
	} catch (LMS_TransactionFailure ex2) {
	    transaction.abortTransaction();
	    transaction = null;
	    Logger.log( "Transaction could not be started" );
	    Logger.log( ex2 );
	    return new GetCurriculumComponents_R( message_type_d, curriculum, ex2 );
	}

	transaction.commitTransaction();
	transaction_handler_d.releaseTransaction( transaction );
	
	return new GetCurriculumComponents_R( message_type_d, curriculum, null );
    } // end handleMessage




    public void startElement(String uri, String local_name, 
			     String raw_name, Attributes atts) 
            throws SAXException {
	contents_d.reset();

	// Other elements are ignored without logging, leaving curriculum_id_d unchanged.
	if (raw_name.equals( "LMS:Curriculum" )) {
	    curriculum_id_d = atts.getValue( "id" );
	}

    } // end startElement


} // end class
