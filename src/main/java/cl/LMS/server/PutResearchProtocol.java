/*
 * Records research-protocol events for one student and curriculum. startElement first passes
 * school, student and curriculum elements to startSchoolStudentCurriculum. Each ProtocolEvent
 * element then creates a new LMS_ResearchProtocol and adds it to a list, and each AttValue element
 * adds a property to the latest event. handleMessage validates the ids and saves the whole list in
 * one write transaction. It releases the transaction on every path and returns a response whose
 * exception is null on success.
 */
package cl.LMS.server;

import cl.LMS.LMS_ResearchProtocol;
import cl.LMS.exception.LMS_DataWriteError;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_Internal;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutResearchProtocol_R;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class  PutResearchProtocol extends LMS_MessageHandler
{
    List     			protocol_events_d = new ArrayList();
    /**
     * This holds the most recent event so AttValue elements attach to it, which means a
     * ProtocolEvent must come before any AttValue.
     */
    LMS_ResearchProtocol    current_event_d;



    //+++++++++++++++++++++++++++++++++++++++++++++++++++

    protected  String toDebugString()
    {
	return(  toDebugString_SchoolStuCur( true ) );
    }     

    //+++++++++++++++++++++++++++++++++++++++++++++++++++
    protected  LMS_Response  handleMessage()
    {
	LMS_Exception	  exception = null;
	LMS_InvalidParam  invalid_param = null;

	// Validation runs before a transaction is taken, so a bad request returns without touching the
	// log.
	invalid_param = checkSchoolStudentCurriculum();
	if( invalid_param != null ) 
	    return( new PutResearchProtocol_R( message_type_d, invalid_param) );

	//  write the information to the research log
	ILMS_Transaction  transaction = transaction_handler_d.getWriteTransaction();
	try
	{
	   transaction.startTransaction();

	   //  create an entry in the log for each protocol event
	   roster_manager_d.saveResearchProtocol( transaction,
						  school_id_d,
						  student_id_d,
						  curriculum_id_d,
						  protocol_events_d );
	}
	catch( LMS_DataWriteError e )
	{
	    transaction.abortTransaction();
	    transaction_handler_d.releaseTransaction( transaction );
            transaction = null;
	    exception = e;
	}
	catch( Exception e)
	{
	    transaction.abortTransaction();
	    transaction_handler_d.releaseTransaction( transaction );
            transaction = null;
	    exception = new LMS_Internal( e.getMessage() );
	}

	//  commit the transaction 
	if( transaction != null )
	{
            transaction.commitTransaction();
 	    transaction_handler_d.releaseTransaction( transaction );
	}


	return( new PutResearchProtocol_R( message_type_d, exception) );
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++
    public  void   startElement( String uri, 
				 String localName, 
				 String qName, 
				 Attributes attributes ) throws SAXException 
    {
	String		attribute;
	String		value;
	
	contents_d.reset();

	//  parse out the school, student, chapter (curriculum)
	if( startSchoolStudentCurriculum( uri, localName, qName, attributes ) )
	    return;


	if( qName.equals("LMS:ProtocolEvent") )
	{   
	    current_event_d = new LMS_ResearchProtocol( 
		    	      attributes.getValue ( "type" ),
		    	      attributes.getValue ( "delta_time" ) );

	    // Events are appended in document order, and that list is the order passed to
	    // saveResearchProtocol.
	    protocol_events_d.add( current_event_d );
	} 
	else if( qName.equals("LMS:AttValue") )
	{

	    attribute = attributes.getValue ( "attribute" );
	    value     = attributes.getValue ( "value" );
	    current_event_d.addProperty( attribute, value );
	}
	else
	{ 
            Logger.log( "PutResearchProtocol ERROR! " +
                         "ignoring unexpected element [" +
                         qName + "]" );  
	}


    }




} // end of class
