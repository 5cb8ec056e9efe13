/*
 * Handles a request to create a class. SAX startElement callbacks store the school id, the period
 * and description, the curriculum settings and an instructor list from the request elements.
 * handleMessage then opens one write transaction and calls verifyClassData, which checks those
 * fields, loads the curriculum and fills class_state_d. roster_manager_d.saveNewClass then stores
 * that state. Any failure produces a PutNewClass_R with a null class and the exception. Success
 * commits the transaction and returns the saved class, so parsing must be complete before
 * handleMessage runs.
 */
package cl.LMS.server;

import cl.LMS.exception.LMS_BadCurriculum;
import cl.LMS.exception.LMS_Exception;
import cl.LMS.exception.LMS_InvalidParam;
import cl.LMS.responses.LMS_Response;
import cl.LMS.responses.PutNewClass_R;
import cl.common.CL_Class;
import cl.common.CL_Curriculum;
import cl.common.CL_CurriculumFlags;
import cl.common.CL_Instructor;
import cl.common.CL_School;
import cl.common.exception.ExceptionKeys;
import cl.utilities.Logging.Logger;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class  PutNewClass  extends  LMS_MessageHandler
{
    /**
     * This state stays empty until verifyClassData copies the parsed fields into it.
     */
    CL_Class.State  	class_state_d = new CL_Class.State();
    List       		instructor_list_d = new ArrayList();
    String     		period_d = null;
    String     		description_d = null;
    String		activation_status_d = null;
    /**
     * This stays null until a curriculum element is seen, and it is later copied as-is into the
     * curriculum flags.
     */
    Boolean		disable_cur_progress_d = null;




    protected  String toDebugString()
    {
	return(  toDebugString_SchoolClass( true ) );
    }     

    //++++++++++++++++++++++++++++++++++++++++++++++++
    protected  LMS_Response  handleMessage()
    {
        CL_Class  result_class = null;
        LMS_Exception exception = null;   
	ILMS_Transaction  transaction = null;

	transaction = transaction_handler_d.getWriteTransaction();
	try
	{
	   transaction.startTransaction();
	   exception = verifyClassData( transaction );
	   // A validation error aborts the transaction and returns at once, before anything is saved.
	   if( exception != null )
	   {   
	       transaction.abortTransaction();
	       Logger.log( "PutNewClass - Exception while validating class data" );
	       Logger.log( exception );
	       return( new PutNewClass_R( message_type_d, null, exception ) );
	   }
	   result_class = roster_manager_d.saveNewClass( transaction, 
						         class_state_d );
	}
	catch( LMS_Exception e )
	{
	       // A load or save failure lands here, so the response carries the exception and no
	       // class.
	       transaction.abortTransaction();
	       return( new PutNewClass_R( message_type_d, null, e ) );
	}

	//  commit the transaction 
        transaction.commitTransaction();
 	transaction_handler_d.releaseTransaction( transaction );

	//  build and return the response
	return( new PutNewClass_R( message_type_d, result_class, null ) );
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
		 school_id_d =  attributes.getValue ( "id" ) ;
	} 
	else if( qName.equals("LMS:Class") )
	{
		 period_d =  attributes.getValue ( "period" ) ;
		 description_d =  attributes.getValue ( "description" ) ; 
	}
	//%%% deprecated %%% 
	else if( qName.equals("LMS:Curriculum") )
	{
                 Logger.log( "*****  DEPRECATED  PutNewClass API with old syntax -- " +
                             "possibly an old client ???  *****" );

		 //  defaults
		 curriculum_id_d =  attributes.getValue ( "id" ) ;
		 // The old element has no flag attributes, so activation is fixed to ACTIVE and the
		 // progress setting to the class constant.
		 activation_status_d = "ACTIVE";
		 disable_cur_progress_d = CL_CurriculumFlags.DISABLE_PROGRESS_PANEL;
	}	
	else if( qName.equals("LMS:ClassCurriculumFlags") )
	{
		 curriculum_id_d =  attributes.getValue ( "curriculum_id" ) ;
		 activation_status_d =  attributes.getValue ( "cur_activation_status" ) ;
		 // new Boolean(String) is true only for "true" in any case. A missing attribute is null
		 // and yields false.
		 disable_cur_progress_d = new Boolean(attributes.getValue ( "disable_cur_progress" )) ;
	}	
	else if( qName.equals("LMS:Instructor") )
	{   
		CL_Instructor  instructor = null;
		// Each Instructor element appends one instructor, and repeated ids are not filtered out.
		instructor = CL_Instructor.create( attributes.getValue ( "id" )  );
		instructor_list_d.add(instructor);
	} 
	else
	{ 
            Logger.log( "PUT_NEW_CLASS ERROR!  ignoring unexpected element [" +
                         qName + "]" );  
	}


    }


    //++++++++++++++++++++++++++++++++++++++++++++++++
    protected  LMS_Exception  verifyClassData( ILMS_Transaction transaction )
    {
	// evaluate data that we have at this point.   
	// if any errors return an exception, else return NULL
	    CL_School    school = null;
	    CL_Curriculum    curriculum = null;
	    CL_CurriculumFlags curriculum_flags = null;


	    // The checks run in a fixed order: school and curriculum ids, then period, then at least
	    // one instructor, then loading the curriculum. The first one that fails is the error the
	    // client sees.
	    LMS_InvalidParam   invalid_param = checkSchoolCurriculum();
	    if( invalid_param != null ) 
		return( invalid_param );

	    if( period_d == null )
		return( new LMS_InvalidParam( "period" ) );

	    if( instructor_list_d.size() < 1 )
		return( new LMS_InvalidParam(ExceptionKeys.getString("Exception.NoInstructorData.message")) );


	    //  create pseudo objects
            school = CL_School.create( school_id_d );

	    try
	    {
	       curriculum = curriculum_manager_d.loadCurriculum( transaction,
		 			                 curriculum_id_d );
	    }
	    catch( LMS_BadCurriculum e)
	    {
	       // LMS_BadCurriculum is itself an LMS_Exception, so it is returned for handleMessage to
	       // abort on.
	       return( e );
	    }

	    //  add the objects to the state class data
	    class_state_d.setSchool( school );	
	    // The flags start from the loaded curriculum, then the parsed progress and activation
	    // values overwrite their fields.
	    curriculum_flags =  new CL_CurriculumFlags( curriculum );
            curriculum_flags.disableProgressBar =  disable_cur_progress_d ;
	    curriculum_flags.activationStatus =  activation_status_d ;
	    class_state_d.addCurriculumFlags( curriculum_flags );
	    class_state_d.setClassPeriod( period_d );
	    // The description is optional, and the setter is skipped when the attribute was absent.
	    if( description_d != null )
	       { class_state_d.setCourseDescription( description_d ); }
	    class_state_d.setInstructorList(  instructor_list_d ); 


	    return( null );
    }



} // end of message handler class
