/*
 * Handles a request to create an instructor. startElement builds instr_state_d directly as
 * elements arrive. LMS:School sets the school, and LMS:Instructor sets the names, login, an
 * encrypted password and the privilege. handleMessage checks the school id first, then saves the
 * state through roster_manager_d inside a write transaction. It commits only when no exception was
 * caught. The response carries either the saved instructor or the exception.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutNewInstructor_R;
import cl.common.CL_Encryption;
import cl.common.CL_Instructor;
import cl.common.CL_School;
import cl.utilities.Logging.Logger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class  PutNewInstructor  extends  LMS_MessageHandler
{
    CL_Instructor.State	   	instr_state_d = new CL_Instructor.State();


    /**
     * Builds the school part without its closing text, then adds the instructor id and closes the
     * parenthesis.
     */
    protected  String toDebugString()
    {
	StringBuffer  sb = new StringBuffer();

	sb.append( toDebugString_School( false) );
	sb.append( ", inst_id=" );
	sb.append( instructor_id_d );
	sb.append(")");
	return( sb.toString() );
    }     


    //++++++++++++++++++++++++++++++++++++++++++++++++
    protected  LMS_Response  handleMessage()
    {
        CL_Instructor	result_instructor = null;
        LMS_Exception	exception = null;

	// Checking before getWriteTransaction means an invalid request never opens a transaction.
	LMS_InvalidParam invalid_param = checkSchool();
	if( invalid_param != null ) 
	    return( new PutNewInstructor_R( message_type_d, null, invalid_param) );

	ILMS_Transaction  transaction = null;
        transaction = transaction_handler_d.getWriteTransaction();
	try
	{
	   transaction.startTransaction();

	   //  call roster manager to save the instructor data
	   result_instructor = roster_manager_d.saveNewInstructor( transaction,
							           instr_state_d );
	}
	catch( LMS_Exception e )
	{
	       transaction.abortTransaction();
               // Setting the transaction to null marks the failure, so the commit block below is
               // skipped.
               transaction = null;
	       exception = e;
	       result_instructor = null;
	}

	//  commit the transaction if no exception
	if( transaction != null )
	{
            transaction.commitTransaction();
 	    transaction_handler_d.releaseTransaction( transaction );
	}

	// Exactly one of result_instructor and exception is non-null here.
	return( new PutNewInstructor_R( message_type_d, 
					result_instructor, 
					exception) );
    }

    //+++++++++++++++++++++++++++++++++++++++++++++++
    public  void   startElement( String uri, 
				String localName, 
				String qName, 
				Attributes attributes ) throws SAXException 
    {
	// handle attributes for new elements
	
        contents_d.reset();

	if( qName.equals("LMS:School") )
	{   
		 school_id_d =        attributes.getValue ( "id" ) ;

		 // school_id_d is kept as well as the school object, because checkSchool reads it in
		 // handleMessage.
		 instr_state_d.setSchool(  CL_School.create( school_id_d )  );
	} 
	else if( qName.equals("LMS:Instructor") )
	{
		 instr_state_d.setFirstName(  
			attributes.getValue ( "first_name" ) );

		 instr_state_d.setLastName(
			attributes.getValue ( "last_name" ) ); 

		 instr_state_d.setLogin(
			attributes.getValue ( "login" ) ); 

		 //  get password, and encrypt it
		 String  password = attributes.getValue ( "password" );
		 CL_Encryption encrypter = new CL_Encryption( true );
		 String  encrypted_password = encrypter.encrypt( password );
		 instr_state_d.setPassword( encrypted_password );

		 instr_state_d.setPrivilege(
			attributes.getValue ( "privilege" ) ); 

	}
	else
	{ 
            // Unknown elements are logged and ignored rather than failing the request.
            Logger.log( "PUT NEW INSTRUCTOR ERROR! " +
                         "ignoring unexpected element [" +
                         qName + "]" );  
	}


    }



} // end of message handler class
