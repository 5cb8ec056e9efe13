/*
 * Lists instructors as self-closing LMS:Instructor elements, one per list entry, each carrying id,
 * name, login, password and privilege attributes.
 */
package cl.LMS.responses;

import cl.LMS.exception.LMS_Exception;
import cl.common.CL_Instructor;

import java.util.Iterator;
import java.util.List;

/**
 * Class handles GetAllInstructors Operation.
 */
public class GetAllInstructors_R extends LMS_Response
{	
	private List insList_d = null;
	    
    /**
     * The constructor uses the input parameters to create a
     * GetAllInstructors response to a GetAllInstructors request.
     */
    public GetAllInstructors_R(String request_id,
				     			   List insList,
				     			   LMS_Exception msg)
    {
    	super(request_id, msg);
    	// A null list leaves insList_d null, which packResponseContents treats as nothing to pack.
    	if( insList != null )
    		insList_d = insList;
	}

    protected void packResponseContents(StringBuffer xml)
    {
    	CL_Instructor ins = null;
    	
    	// Null and empty lists both produce no output.
    	if( (insList_d == null) || (insList_d.isEmpty() == true) )
    		return;
    	
        Iterator itr = insList_d.iterator();
        
        while( itr.hasNext() )
        {     
        	ins = (CL_Instructor) itr.next();

        	packTagSpace(xml, "LMS:Instructor");        
        	// The id is cast to String, so an id of any other type throws ClassCastException.
        	packAttributeValuePair(xml, "id", (String) (ins.getId()) );
        	packAttributeValuePair(xml, "first_name", ins.getFirstName() );
        	packAttributeValuePair(xml, "last_name", ins.getLastName() );
        	packAttributeValuePair(xml, "login", ins.getLogin() );
        	packAttributeValuePair(xml, "password", ins.getPassword() );
        	packAttributeValuePair(xml, "privilege", ins.getPrivilege() );
        	xml.append(" />");
        }
    }
   
}
